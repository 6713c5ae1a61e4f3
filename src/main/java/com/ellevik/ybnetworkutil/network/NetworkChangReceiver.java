/*
 * Turns connectivity broadcasts into an availability flag plus a status string, and hands both to
 * the NetworkChangeManage singleton, which passes them on to its registered listeners.
 */
package com.ellevik.ybnetworkutil.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@Deprecated
class NetworkChangReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Broadcasts that carry no network info are dropped, so listeners get no call for
            // them.
            if(networkInfo == null) return;

            // Both checks must pass: a network that reports CONNECTED but not available counts as
            // unavailable.
            boolean isNetworkAvailable = networkInfo.getState() == NetworkInfo.State.CONNECTED
                                         && networkInfo.isAvailable();
            //更新状态
            doChange(networkInfo.getType(),isNetworkAvailable);
        }
    }

    private void doChange(int netWorkType,boolean available){
        String netWorkTypeToString;
        NetworkChangeManage n = NetworkChangeManage.get();
        switch(netWorkType){
            case ConnectivityManager.TYPE_WIFI:
                netWorkTypeToString = "WIFI";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                netWorkTypeToString = "MOBILE";
                break;
            default:
                netWorkTypeToString = "UNKNOWN";
                break;
        }
        // Unavailability overrides the type, so a disconnected mobile network reaches listeners as
        // (false, "NONE") rather than "MOBILE".
        if(!available) netWorkTypeToString = "NONE";
        n.callbackNetworkChange(available,netWorkTypeToString);
    }
}

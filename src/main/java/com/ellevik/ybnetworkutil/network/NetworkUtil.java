/*
 * Static helpers that answer connectivity questions from ConnectivityManager's per-type
 * NetworkInfo, looking only at the Wi-Fi and mobile types.
 */
package com.ellevik.ybnetworkutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

public class NetworkUtil {

    public static ConnectivityManager getConnectivityManager(@NonNull Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 判断当前是否是Wi-Fi连接
     * @param context   上下文，不能null
     * @return  true    => 是Wi-Fi连接
     *          false   => 当前没有网络或是其他网络
     */
    public static boolean isWifi(@NonNull Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        // If no ConnectivityManager is returned, the helpers report no connection instead of
        // throwing.
        if(cm == null) return false;

        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null && ni.isConnected();
    }

    /**
     * 判断当前是否是移动网络连接
     * @param context   上下文，不能null
     * @return  true    => 是移动网络连接
     *          false   => 当前没有网络或者是其他网络
     */
    public static boolean isMobile(@NonNull Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if(cm == null) return false;

        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni != null && ni.isConnected();
    }

    /**
     * 判断当前有无网络
     * @param context   上下文，不能null
     * @return  true    => 有网络，无论是那种网络
     */
    public static boolean isNetwork(@NonNull Context context) {
        // Only Wi-Fi and mobile are checked, so a connection of any other type gives false here.
        return isMobile(context) || isWifi(context);
    }

    /**
     * 获取网络状态
     * @param context   上下文，不能null
     * @return  WIFI、MOBILE、NONE(没有网络)
     */
    public static String getNetworkStatus(@NonNull Context context) {
        // Wi-Fi is tested first, so when both Wi-Fi and mobile are connected the result is "WIFI".
        return isWifi(context) ? "WIFI" : isMobile(context) ? "MOBILE" : "NONE";
    }
}

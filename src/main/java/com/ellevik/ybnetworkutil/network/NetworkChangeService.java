/*
 * Watches connectivity broadcasts for as long as the service runs and hands them to
 * NetworkChangeManage. onCreate registers the receiver and marks NetworkChangeManage as having a
 * running service; onDestroy undoes both, in reverse order. When NetworkConfig enables it on API
 * 26 and above, the service also shows a low-importance notification and runs in the foreground.
 */
package com.ellevik.ybnetworkutil.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Listens for connectivity broadcasts while it runs and hands them to NetworkChangeManage.
 */
@Deprecated
public class NetworkChangeService extends Service {
    /**
     * This is the ID of the notification channel created for the foreground notification.
     */
    private static final String CHANNEL_ID = "ybnetworkutil_network_change";
    private static final int NOTIFICATION_ID = 0x4e43;
    private NetworkChangReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new NetworkChangReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(mReceiver, filter);
        // The flag is set only after the receiver is in place; onDestroy clears it again.
        NetworkChangeManage.get().setRunningService(true);

        //前台服务通知，startForegroundService 启动的服务必须调用 startForeground
        if (NetworkConfig.get().isEnableForegroundNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Network", NotificationManager.IMPORTANCE_MIN));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // mReceiver is always set in onCreate, so it is registered here; it is unregistered before
        // super.onDestroy().
        unregisterReceiver(mReceiver);
        NetworkChangeManage.get().setRunningService(false);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}

/*
 * Process-wide singleton that starts and stops NetworkChangeService and keeps the listeners to
 * which network changes are delivered. init must be called first with the Application, because
 * registerService and unregisterService return silently without it. mRunningState is 1 after a
 * start request succeeds, 2 or 0 through setRunningService, and 0 after a stop or a failed start;
 * any positive value blocks another start. Listeners sit in a copy-on-write list, so
 * callbackNetworkChange walks a snapshot and listeners may be added or removed during delivery.
 */
package com.ellevik.ybnetworkutil.network;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.call.OnNetworkChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Deprecated
@SuppressWarnings("unused")
public class NetworkChangeManage {
    private NetworkChangeManage() { }
    public static NetworkChangeManage get() { return HANDLER.I; }
    /**
     * The holder class creates the instance on the first call to get(), relying on class
     * initialisation to build it once.
     */
    private static class HANDLER { private static final NetworkChangeManage I = new NetworkChangeManage(); }

    //==============================================================

    private Application mApp;
    /**
     * Kept so unregisterService can stop the same intent that was started; it stays null until a
     * start has been attempted.
     */
    private Intent mNetworkIntent;
    private int mRunningState = 0;
    private final List<OnNetworkChangeListener> mNetworkChangeList =
            new CopyOnWriteArrayList<>();

    //==============================================================

    public NetworkChangeManage init(@NonNull Application app) {
        mApp = app;
        return this;
    }

    public void registerService(@Nullable Handler handler, long delay) {
        if(mApp == null) return;

        Runnable runnable = () -> {
            // Checked inside the runnable rather than before posting, so the delayed path sees the
            // state at the moment it runs.
            if(isRunningService()) return;

            mNetworkIntent = new Intent(mApp,NetworkChangeService.class);
            try{
                boolean enable = NetworkConfig.get().isEnableForegroundNotification();
                //启动服务前台通知
                if(enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mApp.startForegroundService(mNetworkIntent);
                //启动普通服务
                else mApp.startService(mNetworkIntent);

                //修改当前运行状态
                mRunningState = 1;
            }catch(Exception e){
                e.printStackTrace();
                //启动失败
                mRunningState = 0;
            }
        };
        // With no handler, or a delay of zero or less, the start runs synchronously on the calling
        // thread.
        if(handler != null && delay > 0) handler.postDelayed(runnable,delay);
        else runnable.run();
    }

    public void registerService(@Nullable Handler handler) {
        registerService(handler, 5000);
    }

    public void registerServiceNoDelay(@Nullable Handler handler) {
        registerService(handler, 0);
    }

    /**
     * Passes a null handler, so the 5000 ms default of the one-argument overload has no effect and
     * the service starts at once.
     */
    public void registerService() {
        registerService(null);
    }

    public void unregisterService() {
        if(mApp == null || mNetworkIntent == null) return;
        try{
            mApp.stopService(mNetworkIntent);
        }catch(Exception e){
            e.printStackTrace();
        }
        mRunningState = 0;
    }

    public void registerNetworkChange(@NonNull OnNetworkChangeListener listener) {
        // A listener already in the list, judged by equals, is not added again, so it is notified
        // at most once per change.
        if(listener == null || mNetworkChangeList.contains(listener)) return;
        mNetworkChangeList.add(listener);
    }

    public void unregisterNetworkChange(@NonNull OnNetworkChangeListener listener) {
        mNetworkChangeList.remove(listener);
    }

    public void unregisterNetworkChangeAll() {
        mNetworkChangeList.clear();
    }

    /**
     * 是否正在运行服务
     * @return  true = 运行中
     */
    public boolean isRunningService() { return mRunningState > 0; }

    /**
     * 获取服务运行状态
     * @return  0   - 没有运行
     *          1   - 运行中
     *          2   - 完成运行
     */
    public int getRunningState() { return mRunningState; }

    void setRunningService(boolean isRun) { mRunningState = isRun ? 2 : 0; }

    void callbackNetworkChange(boolean isAvailable,String networkStatus) {
        for(OnNetworkChangeListener notify : mNetworkChangeList){
            if(notify != null) notify.change(isAvailable,networkStatus);
        }
    }
}

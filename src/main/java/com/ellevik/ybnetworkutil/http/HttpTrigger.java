/*
 * Decides when HttpReboot's retry pass runs. setReCountTrigger stores ReCountTrigger values;
 * start, called on each failure, turns them into a flag for success-driven retries and a network
 * mode, and on first use registers one listener with NetworkChangeManage. Network events then fire
 * the TriggerListener when the network is available, when its type changes, or in either case,
 * while doExistResponse fires it on a success if the flag is set. The listener, the triggers and
 * the mode stay in place until release clears them.
 */
package com.ellevik.ybnetworkutil.http;

import static com.ellevik.ybnetworkutil.annotations.ReCountTrigger.EXIST_RESPONSE;
import static com.ellevik.ybnetworkutil.annotations.ReCountTrigger.NETWORK_AVAILABLE;
import static com.ellevik.ybnetworkutil.annotations.ReCountTrigger.NETWORK_SWITCH;
import static com.ellevik.ybnetworkutil.annotations.TriggerNetworkType.ALL;
import static com.ellevik.ybnetworkutil.annotations.TriggerNetworkType.AVAILABLE;
import static com.ellevik.ybnetworkutil.annotations.TriggerNetworkType.NONE;
import static com.ellevik.ybnetworkutil.annotations.TriggerNetworkType.SWITCH;

import android.app.Application;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.call.OnNetworkChangeListener;
import com.ellevik.ybnetworkutil.network.NetworkChangeManage;

class HttpTrigger {
    private Application mApp;
    private NetworkChangeManage ncm;
    /**
     * Null until setReCountTrigger is called; start throws while it is null or empty.
     */
    private String[] triggers = null;
    /**
     * The last network type seen, used to detect a switch; null until the first event.
     */
    private String currentNetworkType = null;
    private TriggerListener mTriggerListener = null;
    private OnNetworkChangeListener mChangeListener;
    /**
     * Set by start when EXIST_RESPONSE is configured; only release clears it.
     */
    private boolean isStartResponse = false;

    private HttpTrigger() {}

    public static HttpTrigger get() {
        return HANDLER.I;
    }

    private static class HANDLER {
        private static final HttpTrigger I = new HttpTrigger();
    }

    public interface TriggerListener {
        void trigger();
    }

    /**
     * Only stores the Application; nothing is registered until start runs.
     */
    public HttpTrigger init(Application context) {
        mApp = context;
        return this;
    }

    /**
     * Resets every field except mApp, so the shared instance can be set up again with new triggers
     * and a new listener.
     */
    public void release() {
        if (ncm != null) {
            if(mChangeListener != null) {
                ncm.unregisterNetworkChange(mChangeListener);
            }
            ncm.unregisterService();
            ncm = null;
        }
        triggers = null;
        currentNetworkType = null;
        mTriggerListener = null;
        mChangeListener = null;
        isStartResponse = false;
    }

    /**
     * 开始操作
     * @see Req
     */
    public void start() {
        if (triggers == null || triggers.length == 0) {
            throw new NullPointerException("Not set any triggers.");
        }
        // Example: {NETWORK_SWITCH, EXIST_RESPONSE} gives one network trigger, mode SWITCH, and
        // sets the queue flag; {NETWORK_AVAILABLE, NETWORK_SWITCH} gives a count of 2 and mode
        // ALL. A value listed twice counts twice, and unknown strings are ignored.
        int networkCount = 0;
        String networkType = NONE;
        for (String triggerType : triggers) {
            switch (triggerType) {
                case NETWORK_AVAILABLE:
                    networkCount++;
                    networkType = AVAILABLE;
                    break;
                case NETWORK_SWITCH:
                    networkCount++;
                    networkType = SWITCH;
                    break;
                case EXIST_RESPONSE:
                    triggerExistResponse();
                    break;
                default:
                    break;
            }
        }
        triggerNetwork(networkCount >= 2 ? ALL : networkType);
    }

    private void triggerNetwork(String networkType) {
        //已开启且没有网络触发类型时不再继续
        if(ncm != null && NONE.equals(networkType)) return;

        // Reached on the first start even in mode NONE, so NetworkChangeManage is set up then;
        // later calls run init again but register nothing new.
        ncm = NetworkChangeManage.get().init(mApp);
        // The mode is captured when the listener is first created; a later start with other
        // triggers does not change it until release clears the listener.
        if (mChangeListener == null) {
            mChangeListener = (isAvailable, type) -> {
                if(mTriggerListener == null) return;
                switch(networkType) {
                    case SWITCH -> doNetworkSwitch(type);
                    case AVAILABLE -> doNetworkAvailable(isAvailable);
                    // An available network fires once and skips the switch check, so
                    // currentNetworkType is not updated on that event; an unavailable network goes
                    // through the switch check instead.
                    case ALL -> {
                        if (!doNetworkAvailable(isAvailable)) {
                            doNetworkSwitch(type);
                        }
                    }
                    default -> {}
                }
            };
            ncm.registerNetworkChange(mChangeListener);
            ncm.registerService();
        }
    }

    private void triggerExistResponse() {
        isStartResponse = true;
    }

    public HttpTrigger setTriggerListener(TriggerListener triggerListener) {
        mTriggerListener  = triggerListener;
        return this;
    }

    /**
     * 当网络有变化时触发重装
     * @see com.ellevik.ybnetworkutil.annotations.ReCountTrigger
     * @param type NETWORK_SWITCH=网络切换，NETWORK_AVAILABLE=网络连通时，EXIST_RESPONSE=队列存在时
     * @return  HttpTrigger
     */
    public HttpTrigger setReCountTrigger(@NonNull String... type) {
        // Keeps the given array itself; start reads it again on each failure.
        triggers = type;
        return this;
    }

    /**
     * 网络切换触发
     * @param nowNetType    当前连接的网络类型
     */
    private boolean doNetworkSwitch(String nowNetType) {
        // The first type seen is only recorded; a switch fires when a different type arrives, and
        // that type is recorded for the next comparison.
        if(currentNetworkType == null || currentNetworkType.equals(nowNetType)) {
            // Example: events of types A, A, B fire once, on B, and B becomes the type that the
            // next event is compared with.
            currentNetworkType = nowNetType;
            return false;
        }
        currentNetworkType = nowNetType;
        mTriggerListener.trigger();
        return true;
    }

    /**
     * 网络连接时触发
     * @param isNetAvailable    是否可用
     */
    private boolean doNetworkAvailable(boolean isNetAvailable) {
        // Fires on every event that reports an available network, not only on a change from
        // unavailable.
        if(isNetAvailable) {
            mTriggerListener.trigger();
        }
        return isNetAvailable;
    }

    public HttpTrigger doExistResponse() {
        // Does nothing before setTriggerListener or when EXIST_RESPONSE was not configured; for
        // HttpReboot the trigger only queues a pass on its pool.
        if(mTriggerListener != null && isStartResponse) {
            mTriggerListener.trigger();
        }
        return this;
    }
}

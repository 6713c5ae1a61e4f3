/*
 * Holds the service settings in a lazily created singleton. The volatile flag is read in
 * NetworkChangeService.onCreate, so a change only affects a service created afterwards.
 */
package com.ellevik.ybnetworkutil.network;

/**
 * Settings of NetworkChangeService; the foreground notification is off by default.
 */
public class NetworkConfig {
    private NetworkConfig() { }
    public static NetworkConfig get() { return HANDLER.I; }
    /**
     * The holder class is initialised on the first call to get(), and the JVM runs that
     * initialisation only once.
     */
    private static class HANDLER { private static final NetworkConfig I = new NetworkConfig(); }

    private volatile boolean mEnableForegroundNotification = false;

    public boolean isEnableForegroundNotification() { return mEnableForegroundNotification; }

    /**
     * 是否以前台服务运行(显示通知)，需在 registerService 之前设置
     */
    public NetworkConfig setEnableForegroundNotification(boolean enable) {
        mEnableForegroundNotification = enable;
        return this;
    }
}

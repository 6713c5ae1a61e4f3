package com.ellevik.ybnetworkutil.call;

/**
 * The type argument is compared by equality to detect a network switch.
 */
public interface OnNetworkChangeListener {
    /**
     * 当前网络状态
     * @param isAvailable   是否可使用网络
     * @param type          网络类型
     */
    void change(boolean isAvailable, String type);
}

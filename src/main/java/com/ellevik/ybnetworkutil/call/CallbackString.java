package com.ellevik.ybnetworkutil.call;

import androidx.annotation.Nullable;

/**
 * Called with null and false on failure, or with the body text and true on response.
 */
public interface CallbackString {
    /**
     * 底层相应的数据
     * @param result    响应的数据
     * @param isSuccess 是否成功获取到数据
     */
    void onRequestString(@Nullable String result, boolean isSuccess);
}

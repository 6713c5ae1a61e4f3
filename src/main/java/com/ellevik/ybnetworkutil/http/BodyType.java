package com.ellevik.ybnetworkutil.http;

import androidx.annotation.Nullable;

import okhttp3.RequestBody;

/**
 * Keeps the chosen media type and the body made from it, so a replay of the request reuses both.
 */
public class BodyType {
    private String mMediaType;          //选择的数据类型，null = 表单
    private RequestBody mRequestBody;   //生成的body

    private BodyType() { }

    public static BodyType create() {
        return new BodyType();
    }

    /**
     * @return  已生成的body，未生成时为null
     */
    @Nullable
    public RequestBody build() {
        // Null until Body.requestBody has run; each later run replaces it.
        return mRequestBody;
    }

    @Nullable
    String getMediaType() {
        return mMediaType;
    }

    /**
     * Package-private: only classes in this package set the type and the body.
     */
    void setMediaType(@Nullable String mediaType) {
        mMediaType = mediaType;
    }

    void setRequestBody(@Nullable RequestBody requestBody) {
        mRequestBody = requestBody;
    }
}

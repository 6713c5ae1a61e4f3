/*
 * Global listener that ClientBuilder calls around each request outside download mode: onRequest
 * before sending, then onResponse with a buffered copy, or onFailure, followed or preceded by
 * onResult with the URL and the body text, which is null on failure.
 */
package com.ellevik.ybnetworkutil.call;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.request.Request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求相关回调
 */
public interface CallReqListener {
    /**
     * 发出请求回调
     * @param req   请求参数
     */
    void onRequest(@NonNull Request req);

    /**
     * 回调服务器的响应信息
     * @param url                 请求地址
     * @param requestResultString 响应的字符串
     */
    void onResult(String url, String requestResultString);

    void onFailure(@NonNull Call call, @NonNull IOException e);

    void onResponse(@NonNull Call call, @NonNull Response response) throws IOException;
}

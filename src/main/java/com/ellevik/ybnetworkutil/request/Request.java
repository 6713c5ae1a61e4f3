/*
 * Describes one HTTP call: host and API path, ordered parameters, optional body text and method,
 * the BodyType, three kinds of callback, and a queue ID with retry counters. Most setters return
 * this so a request can be built in one chain; setId and setCurrentReCount do not. toFullUrl puts
 * the parameters into the query string, while Body uses the same map for form bodies.
 */
package com.ellevik.ybnetworkutil.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.call.CallDownloadListener;
import com.ellevik.ybnetworkutil.call.Callback;
import com.ellevik.ybnetworkutil.call.CallbackString;
import com.ellevik.ybnetworkutil.http.BodyType;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 请求信息：主机地址、接口地址、参数、body，以及回调和重试计数
 */
public class Request implements IRequest {
    private final String mUrl;                                      //主机地址
    private final String mApi;                                      //接口地址
    /**
     * A LinkedHashMap keeps parameters in the order they were added. Adding an existing key
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();   //请求参数
    private String mBody;                                           //body文本
    private String mMethod;                                         //请求方式
    private BodyType mBodyType;
    private Callback mCallback;
    private CallbackString mCallbackString;
    private CallDownloadListener mCallDownloadListener;
    private long mId = -1;                                          //队列ID，-1 = 没有ID
    private int mCurrentReCount = 0;                                //当前重试次数
    /**
     * With the default of 3, a request can be counted three times before the maximum is reached.
     */
    private int mMaxReCount = 3;                                    //最大重试次数

    public Request(@NonNull String url, @NonNull String api) {
        mUrl = url;
        mApi = api;
    }

    @Override
    public String url() {
        return mUrl;
    }

    @Override
    public String api() {
        return mApi;
    }

    public Request addParam(@NonNull String key, @NonNull String value) {
        mParams.put(key, value);
        return this;
    }

    @NonNull
    public Map<String, String> getParams() {
        // This returns the live map, not a copy, so changes made through it change the request.
        return mParams;
    }

    public Request setBody(@Nullable String body) {
        mBody = body;
        return this;
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    /**
     * 主机地址 + 接口地址
     * @return  请求地址
     */
    public String toUrl() {
        return mUrl + mApi;
    }

    /**
     * 带参数的请求地址，参数经过编码
     * @return  请求地址?key=value&...
     */
    public String toFullUrl() {
        if (mParams.isEmpty()) return toUrl();
        // The throwaway scheme and host are there only so HttpUrl can build and encode the query;
        // only encodedQuery() is used.
        HttpUrl.Builder query = new HttpUrl.Builder().scheme("http").host("localhost");
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            query.addQueryParameter(param.getKey(), param.getValue());
        }
        String url = toUrl();
        return url + (url.contains("?") ? "&" : "?") + query.build().encodedQuery();
    }

    @NonNull
    public String getMethod() {
        // A null method reads as GET, so auto() on a request with no method sends GET.
        return mMethod == null ? "GET" : mMethod;
    }

    public Request setMethod(@Nullable String method) {
        mMethod = method;
        return this;
    }

    @Nullable
    public BodyType getBodyType() {
        return mBodyType;
    }

    public Request setBodyType(@Nullable BodyType bodyType) {
        mBodyType = bodyType;
        return this;
    }

    @Nullable
    public Callback getCallback() {
        return mCallback;
    }

    public Request setCallback(@Nullable Callback callback) {
        mCallback = callback;
        return this;
    }

    @Nullable
    public CallbackString getCallbackString() {
        return mCallbackString;
    }

    public Request setCallbackString(@Nullable CallbackString callbackString) {
        mCallbackString = callbackString;
        return this;
    }

    @Nullable
    public CallDownloadListener getCallDownloadListener() {
        return mCallDownloadListener;
    }

    public Request setCallDownloadListener(@Nullable CallDownloadListener callDownloadListener) {
        mCallDownloadListener = callDownloadListener;
        return this;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getCurrentReCount() {
        return mCurrentReCount;
    }

    public void setCurrentReCount(int currentReCount) {
        mCurrentReCount = currentReCount;
    }

    /**
     * 自增重试计数
     * @return  自增后的计数
     */
    public synchronized int incrementCurrentReCount() {
        // Increment and decrement share the object lock, so counts from callbacks on different
        // threads are not lost when both update at once.
        return ++mCurrentReCount;
    }

    public synchronized int decrementCurrentReCount() {
        return --mCurrentReCount;
    }

    public int getMaxReCount() {
        return mMaxReCount;
    }

    public Request setMaxReCount(int maxReCount) {
        mMaxReCount = maxReCount;
        return this;
    }
}

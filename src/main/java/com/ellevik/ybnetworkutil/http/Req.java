/*
 * Creates a ClientBuilder for each request, all sharing one OkHttpClient. Every builder gets the
 * same relay listener, which passes each request event on to the listeners registered here.
 * Because the list is read anew for each event, a listener added after a builder was made still
 * hears that builder's later events. enableReboot registers this Req with the HttpReboot
 * singleton.
 */
package com.ellevik.ybnetworkutil.http;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.call.CallReqListener;
import com.ellevik.ybnetworkutil.request.Request;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 请求入口：每个请求的事件都会转发给所有已添加的CallReqListener
 */
public class Req {
    private final OkHttpClient mClient;
    /**
     * The copy-on-write list lets a callback add or remove listeners while the loop runs; the
     * change takes effect from the next event. Adding one listener twice makes it called twice,
     * and remove drops only its first occurrence.
     */
    private final List<CallReqListener> mReqDataListeners = new CopyOnWriteArrayList<>();
    /**
     * The relay is the one object handed to builders, so builders never see the list itself.
     */
    private final CallReqListener mCallReqListener = new CallReqListener() {
        @Override
        public void onRequest(@NonNull Request req) {
            for (CallReqListener listener : mReqDataListeners) listener.onRequest(req);
        }

        @Override
        public void onResult(String url, String requestResultString) {
            for (CallReqListener listener : mReqDataListeners) listener.onResult(url, requestResultString);
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            for (CallReqListener listener : mReqDataListeners) listener.onFailure(call, e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // If a listener throws IOException, the loop stops there and later listeners do not
            // get that response.
            for (CallReqListener listener : mReqDataListeners) listener.onResponse(call, response);
        }
    };

    public Req(@NonNull OkHttpClient client) {
        mClient = client;
    }

    public ClientBuilder req(@NonNull Request request) {
        // A new OkHttp Request.Builder for each call keeps headers of one request from carrying
        // over into another.
        return ClientBuilder.newBuilder(mClient, new okhttp3.Request.Builder(), request, mCallReqListener);
    }

    public void addReqDataListener(@NonNull CallReqListener listener) {
        mReqDataListeners.add(listener);
    }

    public void removeReqDataListener(@NonNull CallReqListener listener) {
        mReqDataListeners.remove(listener);
    }

    /**
     * 失败的请求交给HttpReboot重试，需先调用 HttpReboot.get().init(app).setTriggers(...)
     * @return  Req
     */
    public Req enableReboot() {
        HttpReboot.get().initReq(this);
        return this;
    }
}

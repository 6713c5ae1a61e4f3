/*
 * Retries failed requests through one shared instance. After init and initReq, a listener on Req
 * sees every call: a failure puts the tagged Request into HttpQueue and starts HttpTrigger, and a
 * success takes it out and may fire the queue trigger. When HttpTrigger fires, trigger() gives one
 * pass over the queue to a single-thread pool, which resends each queued request whose retry count
 * is still below its maximum. init must come before setTriggers, and triggers must be set before
 * any failure arrives, or HttpTrigger.start throws.
 */
package com.ellevik.ybnetworkutil.http;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.call.CallReqAdapter;
import com.ellevik.ybnetworkutil.queue.HttpQueue;
import com.ellevik.ybnetworkutil.queue.Queue;
import com.ellevik.ybnetworkutil.request.Request;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.Call;
import okhttp3.Response;

public class HttpReboot implements HttpTrigger.TriggerListener {
    /**
     * A single thread, so retry passes run one after another and never overlap; a trigger that
     * arrives during a pass waits in the pool's queue.
     */
    private ExecutorService mPool
            = Executors.newFixedThreadPool(1);          //重试线程池
    private final HttpQueue mQueue = new HttpQueue();   //存放使用过的请求信息
    private HttpTrigger mTrigger;
    private Req mReq;
    private CallReqAdapter mCallReqAdapter;

    private HttpReboot() {}

    public static HttpReboot get() {
        return HANDLER.I;
    }

    private static class HANDLER {
        private static final HttpReboot I = new HttpReboot();
    }

    /**
     * Recreates the pool if release shut it down and registers this object as the trigger's
     * listener; setTriggers relies on mTrigger being set here.
     */
    public HttpReboot init(Application context) {
        if(mPool == null || mPool.isShutdown()) {
            mPool = Executors.newFixedThreadPool(1);
        }
        mTrigger = HttpTrigger.get().init(context);
        mTrigger.setTriggerListener(this);
        return this;
    }

    /**
     * Hooks into Req so that every call's outcome passes through the queue; release removes this
     * listener again.
     */
    void initReq(@NonNull Req req) {
        mReq = req;
        mCallReqAdapter = new CallReqAdapter() {
            // Each call carries its own request as a tag, so overlapping requests stay apart.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                super.onFailure(call, e);
                // tag(Request.class) returns the library Request that ClientBuilder attached, or
                // null for a call sent without that tag.
                HttpReboot.this.addDoQueue(call.request().tag(Request.class));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                super.onResponse(call, response);
                HttpReboot.this.removeDoQueue(call.request().tag(Request.class));
            }
        };
        mReq.addReqDataListener(mCallReqAdapter);
    }

    /**
     * Stops network listening, empties the queue, detaches from Req and shuts the pool down with
     * shutdownNow, which interrupts a pass in progress. The singleton itself survives, so init and
     * initReq must run again before retries resume.
     */
    public void release() {
        if(mTrigger != null) {
            mTrigger.release();
            mTrigger = null;
        }
        mQueue.getQueue().clear();
        if(mReq != null) {
            mReq.removeReqDataListener(mCallReqAdapter);
            mReq = null;
            mCallReqAdapter = null;
        }
        if(mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
    }

    /**
     * 对请求失败的内容进行重试请求
     * @see ClientBuilder
     * @param request 请求信息
     */
    private void reAsync(@NonNull Request request) {
        //重试次数用完了
        if (request.getCurrentReCount() >= request.getMaxReCount()) {
            // Reset to zero at the limit, so the request starts with a full allowance if it fails
            // and is queued again.
            request.setCurrentReCount(0);
            return;
        }
        Log.d("MAIN_TAG", "size:" + request.getCurrentReCount());
        // mReq.req gives a ClientBuilder for this same Request, which carries the method and body
        // type stored on it. DOWNLOAD and unknown methods fall to the empty default and are not
        // resent.
        ClientBuilder clientBuilder = mReq.req(request);
        switch (request.getMethod()) {
            case "GET"      -> clientBuilder.get();
            case "POST"     -> clientBuilder.post();
            case "HEAD"     -> clientBuilder.head();
            case "PUT"      -> clientBuilder.put();
            case "PATCH"    -> clientBuilder.patch();
            case "DELETE"   -> clientBuilder.delete();
            default -> {}
        }
    }

    /**
     * 添加到重试请求队列中
     * @param request   请求信息
     */
    private void addDoQueue(@NonNull Request request) {
        Log.d("MAIN_TAG", "addDoQueue -> " + request);
        // start throws NullPointerException when setTriggers has supplied no triggers, and the
        // request is then not queued.
        mTrigger.start();
        // The queue counts the failure and drops the request once its maximum is reached.
        mQueue.addDoQueue(request);
    }

    /**
     * 从重试请求队列中删除
     * @param request   请求信息
     */
    private void removeDoQueue(@NonNull Request request) {
        // A success lowers the request's retry count by one, but never below zero.
        request = mQueue.removeDoQueue(request);
        int currentReCount = request.getCurrentReCount();
        if (currentReCount > 0) {
            request.decrementCurrentReCount();
        }
        // Fires a pass only when EXIST_RESPONSE was configured, so the other queued requests are
        // resent once one request succeeds.
        mTrigger.doExistResponse();
    }

    /**
     * 开始进行重试请求
     */
    @Override
    public void trigger() {
        // Read once into a local, because release may set the field to null from another thread.
        ExecutorService pool = mPool;
        if(pool == null || pool.isShutdown()) return;
        // A pool shut down between the check and execute throws RejectedExecutionException, which
        // simply drops this pass.
        try {
            pool.execute(() -> {
                // The pass runs on the pool thread and reads the queue when the task starts, not
                // when the trigger fired.
                for(Request request : mQueue.values()) {
                    if(request != null) {
                        reAsync(request);
                    }
                }
            });
        }catch (RejectedExecutionException ignored){}
    }

    public Queue getQueue() {
        return mQueue.getQueue();
    }

    /**
     * Needs init first, since mTrigger is null until then.
     */
    public HttpReboot setTriggers(String... triggers) {
        mTrigger.setReCountTrigger(triggers);
        return this;
    }
}

/*
 * Tracks in-flight requests by id on top of a ConcurrentQueue and decides whether a request may be
 * tried again. Each attempt goes through addDoQueue, which assigns an id on first use, counts the
 * attempt, and either stores the request or drops it once the retry limit is reached;
 * removeDoQueue takes it out when done. release clears and drops the backing queue, after which
 * the other methods have no queue to use.
 */
package com.ellevik.ybnetworkutil.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.request.Request;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings({"unused","ReplaceNullCheck"})
public class HttpQueue implements IQueue {
    private ConcurrentQueue mQueue;
    // Ids start at 1000000 and rise by one per new request; an id of -1 on a request means none
    // has been assigned yet.
    private final AtomicLong mIdCounter = new AtomicLong(1000000);

    public HttpQueue() {
        mQueue = new ConcurrentQueue();
    }

    public void release() {
        if(mQueue != null){
            mQueue.clear();
            mQueue = null;
        }
    }

    @NonNull
    @Override
    public Queue getQueue() {
        return mQueue;
    }

    @NonNull
    @Override
    public Set<Long> keySet() {
        return mQueue.keySet();
    }

    @NonNull
    @Override
    public Collection<Request> values() {
        return mQueue.values();
    }

    /**
     * 添加RequestID对应请求信息
     * @param request   队列请求体
     * @return  队列请求体，超过最大重试次数时为null
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public Request addDoQueue(@NonNull Request request) {
        long id = request.getId();
        //没有则创建ID
        if(id == -1) request.setId(id = createID());
        //自增重试计数
        final int currentReCount = request.incrementCurrentReCount();
        //从队列中删除
        if(currentReCount >= request.getMaxReCount()){
            removeToQueue(id);
            request = null;
        }

        //添加到队列
        if(request != null) addToQueue(id,request);

        return request;
    }

    /**
     * 将RequestID从队列中移除
     *
     * @param request 队列请求体
     * @return  传入的队列请求体
     */
    @NonNull
    @Override
    public Request removeDoQueue(@NonNull Request request) {
        long id = request.getId();
        removeToQueue(id);

        return request;
    }

    /**
     * 将RequestID和队列请求体添加到队列中，请使用addDoQueue，不要直接使用该方法
     * @param key   RequestID
     * @param val   队列请求体
     * @return  旧值
     */
    @Nullable
    @Override
    public Request addToQueue(long key, Request val) {
        if(key == -1) return null;

        //如果旧值存在，指定释放才能并重建新值
        if(mQueue.containsKey(key)) removeToQueue(key);

        return mQueue.put(key,val);
    }

    /**
     * 从队列中移除RequestID和队列请求体，请使用removeDoQueue，不要说接使用该方法
     * @param key   RequestID
     * @return  被移除的值
     */
    @Nullable
    @Override
    public Request removeToQueue(long key) {
        //为什么是值是-1还要进入判断？为了防止某些操作意外添加无效的RequestID
        if(key == -1 && !mQueue.containsKey(key)) return null;

        return mQueue.remove(key);
    }

    /**
     * 创建ID，自增实现
     * @return  自增ID
     */
    private long createID() {
        return mIdCounter.getAndIncrement();
    }
}

/*
 * Implements the Queue contract by handing each call straight to a ConcurrentHashMap keyed by
 * request id, so it holds at most one request per id and keeps no insertion order.
 */
package com.ellevik.ybnetworkutil.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.request.Request;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 并发队列，使用的是ConcurrentHashMap，它本身是并发安全的
 */
@SuppressWarnings("unused")
public final class ConcurrentQueue implements Queue {
    private Map<Long,Request> mQueueMap = new ConcurrentHashMap<>();

    /**
     * Package-private constructor: instances are created only from this package, as HttpQueue
     * does.
     */
    ConcurrentQueue() { }

    @Override
    public int size() {
        return mQueueMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mQueueMap.isEmpty();
    }

    @Override
    public boolean containsKey(long key) {
        return mQueueMap.containsKey(key);
    }

    @Override
    public boolean containsValue(@Nullable Request request) {
        // A null argument makes ConcurrentHashMap throw NullPointerException.
        return mQueueMap.containsValue(request);
    }

    @Nullable
    @Override
    public Request get(long key) {
        return mQueueMap.get(key);
    }

    @Nullable
    @Override
    public Request put(long key,@NonNull Request val) {
        //直接将旧值将移除，无需调用remove、clear
        return mQueueMap.put(key,val);
    }

    @Nullable
    @Override
    public Request remove(long key) {
        return mQueueMap.remove(key);
    }

    @Override
    public void clear() {
        mQueueMap.clear();
    }

    @NonNull
    @Override
    public Set<Long> keySet() {
        // keySet and values return live views of the map, so later puts and removes show through
        // them, and removing from a view removes from the queue.
        return mQueueMap.keySet();
    }

    @NonNull
    @Override
    public Collection<Request> values() {
        return mQueueMap.values();
    }
}

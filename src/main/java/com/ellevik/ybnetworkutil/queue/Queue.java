/*
 * Map-like contract for storing requests by long id, mirroring java.util.Map methods with
 * nullability annotations; ConcurrentQueue implements it and HttpQueue uses it as its backing
 * store.
 */
package com.ellevik.ybnetworkutil.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.request.Request;

import java.util.Collection;
import java.util.Set;

@SuppressWarnings("unused")
public interface Queue {
    int size();
    boolean isEmpty();
    boolean containsKey(long key);
    boolean containsValue(@Nullable Request request);
    @Nullable Request get(long key);
    @Nullable Request put(long key,@NonNull Request val);
    @Nullable Request remove(long key);
    void clear();
    @NonNull Set<Long> keySet();
    @NonNull Collection<Request> values();
}

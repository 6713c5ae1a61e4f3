/*
 * Describes a queue of Requests keyed by long IDs. Requests can be added and removed either by the
 * Request object or by an explicit key, and the keys and values can be read as collections.
 */
package com.ellevik.ybnetworkutil.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.request.Request;

import java.util.Collection;
import java.util.Set;

public interface IQueue {
    @NonNull Queue getQueue();
    @NonNull Set<Long> keySet();
    @NonNull Collection<Request> values();
    @Nullable Request addDoQueue(@NonNull Request request);
    @NonNull Request removeDoQueue(@NonNull Request request);
    @Nullable Request addToQueue(long key, Request val);
    @Nullable Request removeToQueue(long key);
}

package com.ellevik.ybnetworkutil.call;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.request.Request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * CallReqListener whose methods do nothing, for subclasses that override only what they need.
 */
public class CallReqAdapter implements CallReqListener {
    /**
     * Each empty method keeps the listener contract, so a subclass that overrides one event gets
     * no-ops for the other three.
     */
    @Override
    public void onRequest(@NonNull Request req) { }

    @Override
    public void onResult(String url, String requestResultString) { }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) { }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException { }
}

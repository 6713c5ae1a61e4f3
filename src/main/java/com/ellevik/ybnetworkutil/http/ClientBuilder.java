/*
 * Builds and sends one OkHttp request from the library's Request object, then passes the outcome
 * to several listeners. Each send method, such as get, post or download, goes through req, which
 * fixes the URL, chooses between parameters in the URL and a body, tags the OkHttp request with
 * the library Request, and then queues it or runs it on the calling thread. A response body is
 * read once into a byte array, so separate copies can go to the global CallReqListener, the
 * request's own Callback, a string callback and the caller of a sync method. When the request
 * carries a download listener, the body is instead streamed to a file with progress callbacks.
 * mCurrentCall holds the latest call so that cancelCurrent can stop it.
 */
package com.ellevik.ybnetworkutil.http;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.call.CallDownloadListener;
import com.ellevik.ybnetworkutil.call.CallReqListener;
import com.ellevik.ybnetworkutil.call.CallbackString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ClientBuilder {
    private final OkHttpClient mClient;       //客户端对象
    private final Request.Builder mReqBuild;  //底层请求对象
    private final com.ellevik.ybnetworkutil.request.Request mRequest;    //请求对象
    @Nullable
    private final CallReqListener mCallReqListener;
    private boolean mEnableAutoFillHttp = true;                     //自动填充http
    private boolean mEnableAutoReplaceHttps = false;                //自动替换https
    private final Body mBody;                                       //body
    private final BodyType mBodyType;                               //body数据类型
    /**
     * Written by each send and read by cancelCurrent, possibly from another thread, hence
     * volatile; it only ever holds the latest call.
     */
    @Nullable
    private volatile Call mCurrentCall;                             //当前请求的Call对象
    /**
     * Set by download and set back to null once a failure is reported, so a later download must
     * pass its file again.
     */
    private File mTmpDownloadFile;                                  //文件下载专用
    /**
     * Read-buffer size in bytes for streaming a download; download without a size reuses the last
     * value, which starts at 4096.
     */
    private int mDownloadBuffSize = 4096;

    /**
     * Takes the body type already stored on the request when there is one, so a request that req
     * has sent before keeps the body built for it; otherwise a fresh BodyType is created.
     */
    private ClientBuilder(@NonNull OkHttpClient client,
                          @NonNull Request.Builder reqBuild,
                          @NonNull com.ellevik.ybnetworkutil.request.Request request,
                          @Nullable CallReqListener callReqListener
    ) {
        //初始化参数数据类型
        mBodyType = request.getBodyType() != null ? //如果外部有则使用外部的
                request.getBodyType() : BodyType.create();
        //初始化构建器
        mBody = new Body(this, request, mBodyType);

        mClient = client;
        mReqBuild = reqBuild;
        mRequest = request;
        mCallReqListener = callReqListener;
    }

    public static ClientBuilder newBuilder(@NonNull OkHttpClient client,
                                           @NonNull Request.Builder reqBuild,
                                           @NonNull com.ellevik.ybnetworkutil.request.Request request,
                                           @Nullable CallReqListener callReqListener
    ) {
        return new ClientBuilder(client, reqBuild, request, callReqListener);
    }

    /**
     * These delegates only choose the content type on the shared Body and return that Body, so
     * set-up can continue on it.
     */
    public Body mediaTypeForm() {
        return mBody.mediaTypeForm();
    }

    public Body mediaTypeJson() {
        return mBody.mediaTypeJson();
    }

    public Body mediaTypeJs() {
        return mBody.mediaTypeJs();
    }

    public Body mediaTypeXml() {
        return mBody.mediaTypeXml();
    }

    public Body mediaTypeTextPlain() {
        return mBody.mediaTypeTextPlain();
    }

    public Body mediaTypeTextXml() {
        return mBody.mediaTypeTextXml();
    }

    public Body mediaTypeTextHtml() {
        return mBody.mediaTypeTextHtml();
    }

    /**
     * 是否自动填充http
     * @param is true = 如果没有http则会先帮你添加上(例：www.xxx.com,则会自动填充为http://www.xxx.com)
     * @return  Body
     */
    public Body setEnableAutoFillHttp(boolean is) {
        mEnableAutoFillHttp = is;
        return mBody;
    }

    /**
     * 是否自动替换https，默认关闭
     * @param is true = 如果是http则会替换为https(例：http://www.xxx.com,则会自动替换为https://www.xxx.com)
     * @return  Body
     */
    public Body setAutoReplaceHttps(boolean is) {
        mEnableAutoReplaceHttps = is;
        return mBody;
    }

    public void get() {
        req("GET", false);
    }

    /**
     * 取消当前请求
     * @return  true -> 取消成功
     */
    public boolean cancelCurrent() {
        // The field is copied to a local, so the null check and the cancel act on the same call
        // even if another send replaces it meanwhile. Returns false when nothing was sent or the
        // call was already cancelled.
        final Call call = mCurrentCall;
        if (call != null && !call.isCanceled()) {
            call.cancel();
            return true;
        }
        return false;
    }

    /**
     * 同步请求(请注意不可在主线程中进行同步请求)
     * @return  Response
     */
    @Nullable
    public Response getSync() {
        // Returns null when the call throws, and throws IllegalStateException if it is called on
        // the main thread.
        return req("GET", true);
    }

    public void post() {
        req("POST", false);
    }

    @Nullable
    public Response postSync() {
        return req("POST", true);
    }

    public void put(){
        req("PUT", false);
    }

    @Nullable
    public Response putSync(){
        return req("PUT", true);
    }

    public void delete() {
        req("DELETE", false);
    }

    @Nullable
    public Response deleteSync() {
        return req("DELETE", true);
    }

    public void head() {
        req("HEAD", false);
    }

    @Nullable
    public Response headSync() {
        return req("HEAD", true);
    }

    public void patch() {
        req("PATCH", false);
    }

    @Nullable
    public Response patchSync() {
        return req("PATCH", true);
    }

    /**
     * Stores the target file and buffer size on the builder, then sends asynchronously, so the
     * return value is always null. The file is written only when the request has a download
     * listener; otherwise the response goes to the normal callbacks.
     */
    public Response download(@NonNull File file, int buff) {
        mTmpDownloadFile = file;
        mDownloadBuffSize = buff;
        return req("DOWNLOAD", false);
    }

    public Response download(@NonNull File file) {
        return download(file, mDownloadBuffSize);
    }

    public Response download(@NonNull String path, int buff) {
        return download(new File(path), buff);
    }

    public Response download(@NonNull String path) {
        return download(path, mDownloadBuffSize);
    }

    /**
     * Sends with the method already stored on the request, for example one set by an earlier send
     * of the same request.
     */
    public void auto() {
        req(mRequest.getMethod(), false);
    }

    public Response autoSync() {
        return req(mRequest.getMethod(), true);
    }

    private String checkReqUrl(@NonNull String url) {
        if(mEnableAutoFillHttp && !url.toLowerCase(Locale.ROOT).trim().startsWith("http")) {
            url = "http://" + url;
        }
        if(mEnableAutoReplaceHttps && !url.startsWith("https")) {
            url = url.replaceFirst("http", "https");
        }
        return url;
    }

    /**
     * Does the shared preparation for every send and then branches on the method name. The same
     * OkHttp builder and library request are reused, so each send overwrites their URL, method and
     * tag.
     */
    private Response req(String method, boolean isSync) {
        // GET, HEAD and DOWNLOAD put parameters into the URL and send Content-Type as a header; the
        // other methods send a body.
        final boolean isMediaType = "HEAD".equals(method) || "GET".equals(method)
                || "DOWNLOAD".equals(method);
        String url = checkReqUrl(isMediaType ? mRequest.toFullUrl() : mRequest.toUrl());

        Request.Builder reqBuild = isMediaType ? createMediaType(mReqBuild).url(url) : mReqBuild.url(url);

        RequestBody body = null;
        if (!isMediaType) {//不是GET/HEAD请求则使用mBodyType
            // The body is built once and kept in mBodyType, so later sends reuse it. Storing the
            // type on the request lets a later builder for the same request pick it up in its
            // constructor.
            if (mBodyType.build() == null) {
                mBody.requestBody();
            }
            body = mBodyType.build();
            mRequest.setBodyType(mBodyType);
        }
        // Recorded so that a later replay of this request knows which method to use.
        mRequest.setMethod(method);
        // Tagged so listeners can tell which request a call belongs to.
        reqBuild.tag(com.ellevik.ybnetworkutil.request.Request.class, mRequest);
        // Fires before the OkHttp call is created, so the listener sees the request before it is
        // dispatched.
        onRequest(mRequest);

        // DOWNLOAD sets no method and leaves whatever the builder already has, which is GET for a
        // fresh OkHttp builder; any method not listed falls to GET.
        switch (method) {
            case "POST" -> reqBuild.post(body);
            case "HEAD" -> reqBuild.head();
            case "PUT" -> reqBuild.put(body);
            case "PATCH" -> reqBuild.patch(body);
            case "DELETE" -> reqBuild.delete(body);
            case "DOWNLOAD" -> {}
            default -> reqBuild.get();
        }
        return isSync ? execute(reqBuild) : enqueue(reqBuild);
    }

    /**
     * Hands the call to OkHttp's dispatcher and returns null at once; the results reach the
     * listeners on OkHttp's callback thread, not on the caller's thread.
     */
    private Response enqueue(Request.Builder reqBuild) {
        Call call = mClient.newCall(reqBuild.build());
        mCurrentCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                doOnFailure(call.request().url(), call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                doOnResponse(call.request().url(), call, response);
            }
        });
        return null;
    }

    /**
     * Blocks the calling thread. The main-thread check compares Loopers, so a thread without a
     * Looper passes it. A response without a body is reported as a failure but is still returned;
     * an IOException from the call is reported and gives null.
     */
    private Response execute(Request.Builder reqBuild) {
        //判断当前线程是否为主线程
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Sync request can not be executed on " +
                    "main thread.");
        }
        Call call = mClient.newCall(reqBuild.build());
        mCurrentCall = call;
        try {
            //调用同步请求
            Response response = call.execute();
            ResponseBody body = response.body();
            HttpUrl url = response.request().url();
            if (body == null){
                IOException e = new IOException("Body is null.");
                doOnFailure(url, call, e);
            }else {
                // Replaced by a copy with a buffered body, because doOnResponse has already
                // consumed the original body.
                response = doOnResponse(url, call, response);
            }
            return response;
        } catch (IOException e) { doOnFailure(call.request().url(), call, e); }
        return null;
    }

    /**
     * In download mode only the download listener hears of the failure. Otherwise the request
     * callback, the global listener with a null result string, and the string callback are told,
     * in that order.
     */
    private void doOnFailure(@NonNull HttpUrl url,
                             @NonNull Call call,
                             @NonNull IOException e
    ) {
        if (mRequest != null && mRequest.getCallDownloadListener() != null) {//文件下载模式
            doOnDownload(null, call, e);
            return;
        }
        com.ellevik.ybnetworkutil.call.Callback callback = mRequest != null ? mRequest.getCallback() : null;
        if(callback != null) {
            callback.onFailure(call, e);
        }
        if(mCallReqListener != null) {
            mCallReqListener.onResult(url.toString(), null);
            mCallReqListener.onFailure(call, e);
        }
        CallbackString callbackString = mRequest != null ? mRequest.getCallbackString() : null;
        if (callbackString != null) {
            callbackString.onRequestString(null, false);
        }
    }

    /**
     * Outside download mode, every HTTP status, including error codes, goes to the normal
     * listeners as a response, and the string callback receives isSuccess true.
     */
    private Response doOnResponse(HttpUrl url,
                                  @NonNull Call call,
                                  @NonNull Response response
    ) throws IOException {
        ResponseBody responseBody = response.body();
        if (mRequest != null && mRequest.getCallDownloadListener() != null) {//文件下载模式
            // An error status is a failed download; the body is closed whatever the outcome.
            if (response.isSuccessful()) {
                doOnDownload(responseBody, call, null);
            } else {
                doOnDownload(null, call, new IOException("Download failed, HTTP " + response.code()));
            }
            if (responseBody != null) responseBody.close();
            return response;
        }
        // The content type is taken before bytes() consumes and closes the body, so each copy can
        // be rebuilt with the same type.
        okhttp3.MediaType mediaType = responseBody == null ? null : responseBody.contentType();
        //由于response和body都只能用一次，这里先在内存中保存好，避免后续无法再次读取
        byte[] bytes = responseBody == null ? null : responseBody.bytes();

        //监听当前请求
        if(mCallReqListener != null) {
            // Each consumer gets its own copy built from the same bytes, so one consumer reading
            // its body does not empty it for the next.
            mCallReqListener.onResponse(call, copyResponse(response, mediaType, bytes));
        }
        //监听底层请求相关事宜
        com.ellevik.ybnetworkutil.call.Callback callback = mRequest != null ? mRequest.getCallback() : null;
        if (callback != null) {
            callback.onResponse(call, copyResponse(response, mediaType, bytes));
        }
        //将返回数据转成字符串
        String responseStr = bytes == null ?
                null : ResponseBody.create(mediaType, bytes).string();

        //监听底层请求返回数据相关事宜
        if(mCallReqListener != null) {
            // The text is null when the response had no body. Otherwise the bytes are decoded with
            // the content type's charset, which OkHttp takes as UTF-8 when none is given.
            mCallReqListener.onResult(url.toString(), responseStr);
        }
        CallbackString callbackString = mRequest != null ? mRequest.getCallbackString() : null;
        if (callbackString != null) {
            callbackString.onRequestString(responseStr, true);
        }
        return copyResponse(response, mediaType, bytes);
    }

    /**
     * Builds a response with the original's status, headers and request but a new in-memory body,
     * or no body when bytes is null.
     */
    private Response copyResponse(Response response,
                                  @Nullable okhttp3.MediaType mediaType,
                                  @Nullable byte[] bytes) {
        ResponseBody body = bytes == null ? null :
                ResponseBody.create(mediaType, bytes);
        return new Response.Builder(response).body(body).build();
    }

    /**
     * Writes the body to mTmpDownloadFile, creating the parent folders and the file when they are
     * missing, and reports progress after each chunk and completion at the end. A null body
     * together with an exception reports a failed request instead.
     */
    private void doOnDownload(ResponseBody responseBody,
                              Call call,
                              Exception e
    ) {
        if(mRequest == null) return;
        CallDownloadListener callDownloadListener = mRequest.getCallDownloadListener();
        if (mTmpDownloadFile == null) {
            onDownloadFailure(callDownloadListener, call, new NullPointerException(
                    "Empty save file location"
            ));
            return;
        }
        // Unlike the other failure paths, this one clears the file even when no listener is set.
        if (responseBody == null) {//请求失败，没有可保存的数据
            if (callDownloadListener != null) {
                callDownloadListener.onDownloadFailure(call, mTmpDownloadFile, e);
            }
            mTmpDownloadFile = null;
            return;
        }

        byte[] buf = new byte[mDownloadBuffSize];

        // A file that already exists is not an error: the stream below opens it without append,
        // which overwrites it.
        if (!mTmpDownloadFile.exists()) {
            String absPath = mTmpDownloadFile.getAbsolutePath();
            int index = absPath.lastIndexOf(File.separator);
            if (index > -1) {
                absPath = absPath.substring(0, index);
                File file = new File(absPath);
                try {
                    // mkdirs returns false for a folder that already exists, so the exists check
                    // must come first.
                    if (!file.exists() && !file.mkdirs()) {
                        onDownloadFailure(callDownloadListener, call, new IOException(
                                "Directory creation failed"
                        ));
                        return;
                    }
                    if (!mTmpDownloadFile.createNewFile()) {
                        onDownloadFailure(callDownloadListener, call, new IOException(
                                "File creation failed"
                        ));
                        return;
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    onDownloadFailure(callDownloadListener, call, ioException);//失败
                    return;
                }
            }
        }

        try (InputStream is = responseBody.byteStream();
             FileOutputStream fos = new FileOutputStream(mTmpDownloadFile)
        ){
            // contentLength is -1 when the server sends no length; progress then stays 0 while the
            // byte counts still grow. Example: 2048 of 8192 bytes gives (2048 / 8192) * 100 = 25.
            long totalNum = responseBody.contentLength(), downloadNum = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                downloadNum += len;
                //计算当前下载进度
                int progress = (int) (totalNum <= 0 ?
                        0 : ((downloadNum * 1.0f / totalNum) * 100));
                if (callDownloadListener != null) {
                    callDownloadListener.onDownloadProgress(call, progress, downloadNum, totalNum);
                }
            }
            fos.flush();

            // The listener gets a new File built from the absolute path, so a relative target
            // comes back as an absolute one.
            if (callDownloadListener != null) {
                callDownloadListener.onDownloadComplete(call, new File(
                        mTmpDownloadFile.getAbsolutePath() //绝对路径
                ));
            }
        }catch (Exception e1){
            // Any exception while reading or writing, including the IOException of a cancelled
            // call, ends up here, and the partly written file stays on disk.
            onDownloadFailure(callDownloadListener, call, e1);
        }
    }

    /**
     * Reports the failure and clears the file only when a listener exists; without one, nothing is
     * reported and the file stays set.
     */
    private void onDownloadFailure(CallDownloadListener callDownloadListener,
                                   Call call,
                                   Exception e) {
        if (callDownloadListener == null) return;
        callDownloadListener.onDownloadFailure(call, mTmpDownloadFile, e);
        mTmpDownloadFile = null;
    }

    private void onRequest(com.ellevik.ybnetworkutil.request.Request req) {
        if(mCallReqListener == null) return;
        mCallReqListener.onRequest(req);
    }

    private Request.Builder createMediaType(@NonNull Request.Builder reqBuild) {
        // Content-Type is set, not added, so reusing the same builder keeps a single header.
        return reqBuild.header("Content-Type", mBody.toMediaType());
    }
}

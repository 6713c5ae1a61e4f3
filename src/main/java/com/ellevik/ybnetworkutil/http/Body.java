/*
 * Builds the body of one request and forwards each send call to the ClientBuilder it was made for.
 * The media-type methods do not keep the choice in Body itself; they write it into the BodyType
 * passed in, and each returns this so they can be chained before a send call. requestBody reads
 * that choice back through toMediaType. It then builds an OkHttp RequestBody from the Request's
 * parameters or its body text, and stores the result in the same BodyType, where BodyType.build()
 * returns it. The media type must therefore be chosen before requestBody runs, or the body is
 * built as a form.
 */
package com.ellevik.ybnetworkutil.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybnetworkutil.request.Request;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Chooses the media type of a request and makes its body; the send calls go to its ClientBuilder.
 */
public class Body {
    /**
     * This constant is both the fallback type when nothing was chosen and the exact string
     * requestBody compares against to pick form encoding.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    private final ClientBuilder mClientBuilder;
    private final Request mRequest;
    private final BodyType mBodyType;

    /**
     * The constructor is package-private, so only code in the http package creates a Body; the
     * caller supplies the BodyType that both Body and later readers share.
     */
    Body(@NonNull ClientBuilder clientBuilder, @NonNull Request request, @NonNull BodyType bodyType) {
        mClientBuilder = clientBuilder;
        mRequest = request;
        mBodyType = bodyType;
    }

    /**
     * Writing into the shared BodyType means any holder of that BodyType sees the new type, not
     * just this Body.
     */
    private Body mediaType(String mediaType) {
        mBodyType.setMediaType(mediaType);
        return this;
    }

    public Body mediaTypeForm() {
        return mediaType(FORM);
    }

    public Body mediaTypeJson() {
        return mediaType("application/json");
    }

    public Body mediaTypeJs() {
        return mediaType("application/javascript");
    }

    public Body mediaTypeXml() {
        return mediaType("application/xml");
    }

    public Body mediaTypeTextPlain() {
        return mediaType("text/plain");
    }

    public Body mediaTypeTextXml() {
        return mediaType("text/xml");
    }

    public Body mediaTypeTextHtml() {
        return mediaType("text/html");
    }

    /**
     * @return  Content-Type，未选择时为表单
     */
    public String toMediaType() {
        String mediaType = mBodyType.getMediaType();
        // Null, meaning nothing was chosen, maps to form, so a GET or HEAD with no choice still
        // reports a form Content-Type.
        return mediaType == null ? FORM : mediaType;
    }

    /**
     * 生成body：表单 = 请求参数，其他类型 = 请求的body文本
     */
    public void requestBody() {
        String mediaType = toMediaType();
        RequestBody body;
        // Only the exact form string selects form encoding; every other type takes the text
        // branch. For example, params {q: "a b"} become the form body "q=a%20b".
        if (FORM.equals(mediaType)) {
            FormBody.Builder form = new FormBody.Builder();
            // Entries are added in the Request's map order, which is insertion order.
            for (Map.Entry<String, String> param : mRequest.getParams().entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        } else {
            String text = mRequest.getBody();
            // In this branch the parameters are not used at all, and a null body text becomes an
            // empty body. OkHttp's String form of create appends the charset, so "text/xml" is
            // sent as "text/xml; charset=utf-8".
            body = RequestBody.create(text == null ? "" : text, MediaType.parse(mediaType));
        }
        // The body is kept on the BodyType rather than returned, so it can be read again later
        // through BodyType.build().
        mBodyType.setRequestBody(body);
    }

    /**
     * Every send method below passes straight through to the ClientBuilder; the Sync variants
     * return its Response, which may be null.
     */
    public void get() {
        mClientBuilder.get();
    }

    @Nullable
    public Response getSync() {
        return mClientBuilder.getSync();
    }

    public void post() {
        mClientBuilder.post();
    }

    @Nullable
    public Response postSync() {
        return mClientBuilder.postSync();
    }

    public void put() {
        mClientBuilder.put();
    }

    @Nullable
    public Response putSync() {
        return mClientBuilder.putSync();
    }

    public void patch() {
        mClientBuilder.patch();
    }

    @Nullable
    public Response patchSync() {
        return mClientBuilder.patchSync();
    }

    public void delete() {
        mClientBuilder.delete();
    }

    @Nullable
    public Response deleteSync() {
        return mClientBuilder.deleteSync();
    }

    public void head() {
        mClientBuilder.head();
    }

    @Nullable
    public Response headSync() {
        return mClientBuilder.headSync();
    }

    /**
     * The download overloads take either a File or a path string, with or without a buffer size,
     * and return whatever ClientBuilder returns.
     */
    public Response download(@NonNull File file, int buff) {
        return mClientBuilder.download(file, buff);
    }

    public Response download(@NonNull File file) {
        return mClientBuilder.download(file);
    }

    public Response download(@NonNull String path, int buff) {
        return mClientBuilder.download(path, buff);
    }

    public Response download(@NonNull String path) {
        return mClientBuilder.download(path);
    }

    /**
     * auto sends with the Request's own method, which is GET when none was set.
     */
    public void auto() {
        mClientBuilder.auto();
    }

    public Response autoSync() {
        return mClientBuilder.autoSync();
    }
}

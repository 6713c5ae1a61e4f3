/*
 * Tests Req and ClientBuilder against a mock server. Each request's Callback and CallbackString,
 * as well as a Req listener, record into one events list, so the order of every callback can be
 * checked. The tests cover async and sync verbs, form versus text bodies, sync calls refused on
 * the main thread, failure order and downloads. They also cover cancelling a call, filling and
 * replacing the URL scheme, and auto sending with the request's own method.
 */
package com.ellevik.ybnetworkutil.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.call.CallDownloadListener;
import com.ellevik.ybnetworkutil.call.CallReqListener;
import com.ellevik.ybnetworkutil.call.Callback;
import com.ellevik.ybnetworkutil.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReqTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final Req req = new Req(new OkHttpClient());
    /** Every callback of the request and of the Req's listener, in the order they came. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * done is released by the CallbackString, which comes last on both the success and the failure
     * path. Once await returns, every event for that call has been recorded.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        req.addReqDataListener(new CallReqListener() {
            @Override public void onRequest(@NonNull Request r) { events.add("onRequest " + r.getMethod()); }
            @Override public void onResult(String url, String text) { events.add("onResult " + url + " " + text); }
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) { events.add("listener.onFailure"); }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Both this listener and the request's Callback read the body, and both expect the
                // full text, so each of them gets a body that can still be read.
                events.add("listener.onResponse " + response.body().string());
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String host() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Every request built here reports through both Callback and CallbackString, so one call
     * produces the full set of events.
     */
    private Request request(String host) {
        return new Request(host, "/api")
                .setCallback(new Callback() {
                    @Override public void onFailure(@NonNull Call call, @NonNull IOException e) { events.add("callback.onFailure"); }
                    @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        events.add("callback.onResponse " + response.body().string());
                    }
                })
                .setCallbackString((result, ok) -> {
                    events.add("string " + result + " " + ok);
                    done.countDown();
                });
    }

    private void await() throws InterruptedException {
        assertTrue("no result", done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void asyncGetPutsParametersInUrlAndReachesEveryCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // On a GET the parameters go into the query with percent-encoding, e.g. "a b&c" becomes
        // "a%20b%26c". The chosen JSON type is still sent as the Content-Type header.
        req.req(request(host()).addParam("q", "a b&c")).mediaTypeJson().get();
        await();

        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals("/api?q=a%20b%26c", recorded.getPath());
        assertEquals("application/json", recorded.getHeader("Content-Type"));
        // On success the order is: onRequest, listener response, callback response, onResult with
        // the full URL and text, then the string callback with true.
        assertEquals(List.of("onRequest GET", "listener.onResponse hello", "callback.onResponse hello",
                "onResult " + host() + "/api?q=a%20b%26c hello", "string hello true"), events);
    }

    @Test
    public void repeatedGetOnOneBuilderSendsOneContentType() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        ClientBuilder builder = req.req(new Request(host(), "/api"));
        // Sync calls must run off the test's main thread; deleteSync in the sync test below shows
        // that calling on it throws.
        runOffMainThread(() -> {
            builder.getSync();
            builder.headSync();
        });
        server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("HEAD", second.getMethod());
        // The reused builder sends exactly one Content-Type value on its second call. HEAD with no
        // chosen type reports form.
        assertEquals(List.of("application/x-www-form-urlencoded"), second.getHeaders().values("Content-Type"));
    }

    @Test
    public void bodyVerbsSendFormParametersOrTextInTheChosenMediaType() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // With no media type chosen, POST encodes the parameters as the form body, and the path
        // carries no query.
        req.req(request(host()).addParam("q", "a b")).post();
        await();
        RecordedRequest form = server.takeRequest();
        assertEquals("POST", form.getMethod());
        assertEquals("/api", form.getPath());
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"));
        assertEquals("q=a%20b", form.getBody().readUtf8());

        // With a text media type the parameter q is not sent at all: the path stays "/api" and the
        // body is only the text.
        Request xml = new Request(host(), "/api").addParam("q", "1").setBody("<a/>");
        runOffMainThread(() -> req.req(xml).mediaTypeTextXml().patchSync());
        RecordedRequest text = server.takeRequest();
        assertEquals("PATCH", text.getMethod());
        assertEquals("/api", text.getPath());
        assertEquals("text/xml; charset=utf-8", text.getHeader("Content-Type"));
        assertEquals("<a/>", text.getBody().readUtf8());
    }

    @Test
    public void syncCallReturnsReadableCopyOffTheMainThreadOnly() throws Exception {
        server.enqueue(new MockResponse().setBody("sync"));
        Response[] response = new Response[1];
        // The caller reads the body after the Callback has already read it, so the Response
        // returned is still readable.
        runOffMainThread(() -> response[0] = req.req(request(host())).mediaTypeJson().putSync());

        assertEquals("sync", response[0].body().string());
        assertEquals("PUT", server.takeRequest().getMethod());
        assertTrue(events.contains("callback.onResponse sync"));
        assertTrue(events.contains("string sync true"));
        // Called from the test's main thread, a sync send throws IllegalStateException instead of
        // blocking.
        assertThrows(IllegalStateException.class, () -> req.req(request(host())).deleteSync());
    }

    @Test
    public void failureReachesCallbacksInOrder() throws Exception {
        // The address is saved before shutdown, so the request goes to a port that refuses
        // connections.
        String down = host();
        server.shutdown();
        req.req(request(down)).get();
        await();
        // On failure the order differs from success: the callback comes before onResult, which
        // carries null text, then the listener, then the string callback with null and false.
        assertEquals(List.of("onRequest GET", "callback.onFailure", "onResult " + down + "/api null",
                "listener.onFailure", "string null false"), events);
    }

    @Test
    public void downloadCreatesFoldersReportsProgressAndFailure() throws Exception {
        byte[] content = new byte[10000];
        // Setting the last byte to 7 makes a file that is short or all zeros fail the content
        // check.
        content[9999] = 7;
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(content)));
        // Neither folder a nor folder b exists, so the download has to create both.
        File file = new File(tmp.getRoot(), "a/b/file.bin");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        File[] result = new File[2];
        CountDownLatch completed = new CountDownLatch(1);
        Request request = new Request(host(), "/file").setCallDownloadListener(new CallDownloadListener() {
            @Override public void onDownloadFailure(@NonNull Call call, File f, @NonNull Exception e) {
                result[1] = f;
                done.countDown();
            }
            @Override public void onDownloadProgress(@NonNull Call call, int p, long n, long total) { progress.add(p); }
            @Override public void onDownloadComplete(@NonNull Call call, @NonNull File f) {
                result[0] = f;
                completed.countDown();
            }
        });
        // A 1024-byte buffer over 10000 bytes gives several progress reports, and the last one
        // must be 100.
        req.req(request).download(file.getPath(), 1024);
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        File failed = new File(tmp.getRoot(), "failed.bin");
        server.shutdown();
        // The File overload is used after shutdown, and the failure callback receives that same
        // File.
        req.req(request).download(failed);
        await();

        // A relative-looking path string is reported as its absolute File.
        assertEquals(file.getAbsoluteFile(), result[0]);
        assertTrue(result[0].isAbsolute());
        assertEquals(java.util.Arrays.toString(content), java.util.Arrays.toString(Files.readAllBytes(file.toPath())));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(progress.size() > 1);
        assertEquals(failed, result[1]);
    }

    @Test
    public void downloadSendsParametersInTheUrlAndAnErrorStatusIsAFailure() throws Exception {
        // A 404 status is reported as a download failure, not completion, and no file is written.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        File file = new File(tmp.getRoot(), "missing.bin");
        List<String> results = new CopyOnWriteArrayList<>();
        Request request = new Request(host(), "/file").addParam("v", "1").setCallDownloadListener(new CallDownloadListener() {
            @Override public void onDownloadFailure(@NonNull Call call, File f, @NonNull Exception e) { results.add("failure"); done.countDown(); }
            @Override public void onDownloadProgress(@NonNull Call call, int p, long n, long total) { }
            @Override public void onDownloadComplete(@NonNull Call call, @NonNull File f) { results.add("complete"); done.countDown(); }
        });
        req.req(request).download(file);
        await();
        // A download sends the parameters in the URL, just like a GET.
        assertEquals("/file?v=1", server.takeRequest().getPath());
        assertEquals(List.of("failure"), results);
        assertFalse(file.exists());
    }

    @Test
    public void cancelCurrentCancelsTheCallOnce() throws Exception {
        // A 5-second header delay keeps the call pending long enough to cancel it.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS));
        ClientBuilder builder = req.req(request(host()));
        // cancelCurrent returns false with no call yet, true for the first cancel of a running
        // call, and false again after that. The cancel then reaches the Callback as a failure.
        assertFalse(builder.cancelCurrent());
        builder.get();
        assertTrue(builder.cancelCurrent());
        assertFalse(builder.cancelCurrent());
        await();
        assertTrue(events.contains("callback.onFailure"));
    }

    @Test
    public void addressGetsHttpFilledAndHttpsReplaced() throws Exception {
        server.enqueue(new MockResponse().setBody("filled"));
        // The address has no scheme, and the call still succeeds, so http is filled in.
        req.req(request("127.0.0.1:" + server.getPort())).get();
        await();
        assertTrue(events.contains("string filled true"));

        events.clear();
        server.shutdown();
        ClientBuilder builder = req.req(request(host()));
        CountDownLatch failed = new CountDownLatch(1);
        // This listener is added after the builder exists and still hears its failure, because Req
        // reads its listener list on every event.
        req.addReqDataListener(new com.ellevik.ybnetworkutil.call.CallReqAdapter() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) { failed.countDown(); }
        });
        // The server is down, so the call fails; onResult then shows the URL rewritten from http
        // to https, with null text.
        builder.setAutoReplaceHttps(true).get();
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertTrue(events.toString(), events.contains("onResult https://127.0.0.1:" + server.getPort() + "/api null"));
    }

    @Test
    public void autoSendsWithTheRequestsOwnMethod() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // auto picks DELETE from the request. autoSync below, with no method set, sends GET.
        req.req(request(host()).setMethod("DELETE")).auto();
        await();
        assertEquals("DELETE", server.takeRequest().getMethod());
        Request plain = new Request(host(), "/api");
        runOffMainThread(() -> assertNotNull(req.req(plain).autoSync()));
        assertEquals("GET", server.takeRequest().getMethod());
    }

    /**
     * Runs the body on a new single-thread executor and waits up to 10 seconds. A thrown exception
     * comes back wrapped in an ExecutionException, and the executor is shut down either way.
     */
    private static void runOffMainThread(ThrowingRunnable r) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            worker.submit(() -> { r.run(); return null; }).get(10, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    /**
     * This is a Runnable that may throw checked exceptions; it is used through submit's Callable
     * form.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}

/*
 * Tests HttpManager's base-URL switching with two mock servers on one port at different loopback
 * addresses. The config treats 5xx statuses other than 503, and a body whose "code" is E1, as
 * errors. The tests check the starting URL chosen per environment and a switch plus resend on an
 * error status or a listed body code. They also check the switch callbacks and log line, and that
 * a 503 or an unlisted or non-JSON body leaves the URL alone.
 */
package com.ellevik.ybnetworkutil.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    interface Api {
        @GET("api")
        Call<ResponseBody> api();
    }

    private final MockWebServer first = new MockWebServer();
    private final MockWebServer second = new MockWebServer();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> switches = new CopyOnWriteArrayList<>();
    private String firstUrl;
    private String secondUrl;

    @Before
    public void setUp() throws IOException {
        // Two servers on one port: a switch changes scheme and host and keeps the port.
        first.start(InetAddress.getByName("127.0.0.1"), 0);
        // The second server is bound to the first server's port, so a switch changes only the
        // host.
        second.start(InetAddress.getByName("127.0.0.2"), first.getPort());
        firstUrl = "http://127.0.0.1:" + first.getPort() + "/";
        secondUrl = "http://127.0.0.2:" + first.getPort() + "/";
    }

    @After
    public void tearDown() throws IOException {
        first.shutdown();
        second.shutdown();
    }

    private HttpManager.HttpServicesConfig.Builder config() {
        // With "5xx" and "!503", a status of 500 counts as an error and 503 does not. "E1" is
        // matched against the JSON field named by bodyCodeName. timeoutAll of 5 seconds shows up
        // later as a read timeout of 5000 ms.
        return new HttpManager.HttpServicesConfig.Builder()
                .initErrorHttpCode("5xx", "!503")
                .initErrorBodyCode("E1")
                .bodyCodeName("code")
                .timeoutAll(5, TimeUnit.SECONDS)
                .callPrintLog((level, tag, content) -> {
                    // Every printed log line is kept, so a test can look for the switch message.
                    log.add(content);
                    return Unit.INSTANCE;
                });
    }

    private HttpManager init(HttpManager.HttpServicesConfig config) throws InterruptedException {
        HttpManager manager = HttpManager.get();
        // runBlocking lets this Java code call the suspending initSuspend and wait for it to
        // finish.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> manager.initSuspend(config, () -> null, () -> null, continuation));
        // Each switch callback records a line, "retrofit <url>" or "http <scheme> <host>", for the
        // assertions.
        return manager.setOnSwitchRetrofitCall((retrofit, url) -> {
            switches.add("retrofit " + url);
            return Unit.INSTANCE;
        }).setOnSwitchHttpBuildCall((builder, scheme, host) -> {
            switches.add("http " + scheme + " " + host);
            return Unit.INSTANCE;
        });
    }

    private static String call(Api api) throws IOException {
        Response<ResponseBody> response = api.api().execute();
        // The body is read only on success, so an error status yields, for example, "503 ".
        return response.code() + " " + (response.isSuccessful() ? response.body().string() : "");
    }

    @Test
    public void initStartsOnThePriorityUrlOfTheChosenEnvironment() throws Exception {
        // The first argument picks which listed URL starts: index 0 here gives firstUrl, while
        // index 1 in the dev setup below gives secondUrl.
        HttpManager manager = init(config().initProduct(0, firstUrl, secondUrl).build());
        assertEquals(firstUrl, manager.currentBaseUrl());
        first.enqueue(new MockResponse().setBody("one"));
        assertEquals("200 one", call(manager.createRetrofit().create(Api.class)));
        assertEquals(5000, manager.createOkHttpClientBuilder().build().readTimeoutMillis());

        // Calling init again on the same singleton replaces the environment, here switching from
        // product to dev.
        init(config().initDefaultEnvProduct(false).initDev(1, firstUrl, secondUrl).build());
        assertEquals(secondUrl, manager.currentBaseUrl());
    }

    @Test
    public void errorStatusSwitchesToTheNextUrlAndSendsAgain() throws Exception {
        HttpManager manager = init(config().initProduct(0, firstUrl, secondUrl).build());
        Api api = manager.createRetrofit().create(Api.class);
        // Lines recorded during init are cleared, so only the switch caused below is checked.
        switches.clear();
        // 500 falls under "5xx" and is not 503, so the call switches to the second server and is
        // sent again; the caller sees only "200 two".
        first.enqueue(new MockResponse().setResponseCode(500));
        second.enqueue(new MockResponse().setBody("two"));

        assertEquals("200 two", call(api));
        assertEquals(secondUrl, manager.currentBaseUrl());
        assertTrue(switches.toString(), switches.contains("retrofit " + secondUrl));
        assertTrue(switches.toString(), switches.contains("http http 127.0.0.2"));
        assertTrue(log.toString(), log.contains("switchBaseUrl -> url: " + secondUrl));

        // 503 is excluded, so it is returned as-is, with no switch and no further request to the
        // first server.
        second.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("503 ", call(api));
        assertEquals(secondUrl, manager.currentBaseUrl());
        assertEquals(1, first.getRequestCount());

        // The client that the switch reused still sends asynchronous calls.
        second.enqueue(new MockResponse().setBody("async"));
        CompletableFuture<String> async = new CompletableFuture<>();
        api.api().enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) { async.complete("async"); }
            @Override public void onFailure(Call<ResponseBody> c, Throwable t) { async.complete(t.toString()); }
        });
        // On failure the future completes with the error text, so the assertion shows the cause
        // instead of timing out.
        assertEquals("async", async.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void listedBodyCodeSwitchesAndOtherBodiesDoNot() throws Exception {
        HttpManager manager = init(config().initProduct(0, firstUrl, secondUrl).build());
        Api api = manager.createRetrofit().create(Api.class);
        // The first body carries code E1, so the call switches. The second has code "0", which is
        // not listed, and is returned. "plain" is not JSON and is also returned without a switch.
        first.enqueue(new MockResponse().setBody("{\"code\":\"E1\"}"));
        second.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        second.enqueue(new MockResponse().setBody("plain"));

        assertEquals("200 {\"code\":\"0\"}", call(api));
        assertEquals(secondUrl, manager.currentBaseUrl());
        assertEquals("200 plain", call(api));
        assertEquals(secondUrl, manager.currentBaseUrl());
    }
}

/*
 * Tests the HttpReboot retry queue. A request sent to a port with nothing listening fails and is
 * queued. A trigger then replays it: a network becoming available, a change of network type, or
 * any successful response. A listener counts every send, original and replay, in sent. tearDown
 * releases the singleton, so each test starts with an empty queue.
 */
package com.ellevik.ybnetworkutil.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import com.ellevik.ybnetworkutil.annotations.ReCountTrigger;
import com.ellevik.ybnetworkutil.call.CallReqAdapter;
import com.ellevik.ybnetworkutil.network.NetworkChangeTest;
import com.ellevik.ybnetworkutil.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpRebootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Req req = new Req(new OkHttpClient());
    /**
     * onRequest fires for the first send and for each replay, so sent equals 1 plus the number of
     * replays.
     */
    private final AtomicInteger sent = new AtomicInteger();
    private int port;

    @Before
    public void setUp() throws IOException {
        // A port with nothing behind it until the test starts the server on it.
        MockWebServer probe = new MockWebServer();
        // The chosen number stays in port and is used as the target of every failing Request in
        // the class.
        probe.start(InetAddress.getByName("127.0.0.1"), 0);
        port = probe.getPort();
        probe.shutdown();
        req.addReqDataListener(new CallReqAdapter() {
            @Override public void onRequest(@NonNull Request r) { sent.incrementAndGet(); }
        });
    }

    @After
    public void tearDown() throws IOException {
        HttpReboot.get().release();
        server.shutdown();
    }

    private Request sendFailing(String... triggers) {
        // Triggers are set after init and before enableReboot, the order that Req.enableReboot
        // asks for.
        HttpReboot.get().init(app).setTriggers(triggers);
        req.enableReboot();
        // The address has no scheme; ReqTest shows that http is filled in.
        Request request = new Request("127.0.0.1:" + port, "/retry").setBody("{\"a\":1}");
        // A PUT with a JSON body lets the replay test check that verb, body and Content-Type are
        // all reused.
        req.req(request).mediaTypeJson().put();
        // Waiting until exactly one entry is queued confirms that the first send has failed and
        // been recorded.
        waitFor(() -> HttpReboot.get().getQueue().size() == 1);
        return request;
    }

    private void network(int type, boolean connected) {
        NetworkChangeTest.broadcast(app, NetworkChangeTest.info(type, connected));
    }

    private static void waitFor(BooleanSupplier condition) {
        // This polls every 20 ms for up to 10 seconds and fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Test
    public void failedRequestIsReplayedWithItsVerbAndBodyWhenNetworkReturns() throws Exception {
        sendFailing(ReCountTrigger.NETWORK_AVAILABLE);
        NetworkChangeTest.startRequestedService(app);
        server.enqueue(new MockResponse().setBody("ok"));
        // The server starts on the probe port only after the failure, so the replay is what
        // reaches it.
        server.start(InetAddress.getByName("127.0.0.1"), port);

        network(ConnectivityManager.TYPE_WIFI, true);
        RecordedRequest replay = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", replay.getMethod());
        assertEquals("{\"a\":1}", replay.getBody().readUtf8());
        // The charset suffix comes from the stored body, which shows the replay reused the
        // BodyType instead of building a plain request.
        assertEquals("application/json; charset=utf-8", replay.getHeader("Content-Type"));
        waitFor(() -> HttpReboot.get().getQueue().isEmpty());
    }

    @Test
    public void requestLeavesQueueAfterItsMaximumReCount() {
        Request request = sendFailing(ReCountTrigger.NETWORK_AVAILABLE);
        // Trace: the first failure makes the count 1. The network broadcast replays it, and it
        // fails again because no server is up, so the count becomes 2, which equals the maximum.
        // The request then leaves the queue, with sent at 2.
        request.setMaxReCount(2);
        NetworkChangeTest.startRequestedService(app);
        network(ConnectivityManager.TYPE_WIFI, true);
        waitFor(() -> HttpReboot.get().getQueue().isEmpty());
        assertEquals(2, sent.get());
        assertEquals(2, request.getCurrentReCount());
    }

    @Test
    public void networkSwitchFiresOnEveryChangeOfTypeOnly() throws Exception {
        sendFailing(ReCountTrigger.NETWORK_SWITCH);
        NetworkChangeTest.startRequestedService(app);
        network(ConnectivityManager.TYPE_WIFI, true);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // sent of 2 means exactly one replay across the Wi-Fi and mobile broadcasts, since the
        // original send is already 1.
        waitFor(() -> sent.get() == 2);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // A repeated broadcast of the same type should do nothing. An absence cannot be polled
        // for, so the test sleeps a fixed time before checking.
        Thread.sleep(300);
        assertEquals(2, sent.get());
        // Changing back to Wi-Fi is a new change of type, so it replays once more.
        network(ConnectivityManager.TYPE_WIFI, true);
        waitFor(() -> sent.get() == 3);
    }

    @Test
    public void successReplaysTheQueueWithExistResponse() throws Exception {
        sendFailing(ReCountTrigger.EXIST_RESPONSE);
        // Two responses are queued: one for the /other call, and one for the /retry replay that
        // its success sets off.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.start(InetAddress.getByName("127.0.0.1"), port);

        req.req(new Request("127.0.0.1:" + port, "/other")).get();
        assertEquals("/other", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The queued /retry request arrives only after /other, because that success is what
        // triggers the replay.
        assertEquals("/retry", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        waitFor(() -> HttpReboot.get().getQueue().isEmpty());
    }

    @Test
    public void overlappingRequestsQueueTheOneThatFailed() throws Exception {
        // Setup is done by hand here instead of through sendFailing, so the test does not wait for
        // the queue before the second call is sent.
        HttpReboot.get().init(app).setTriggers(ReCountTrigger.NETWORK_AVAILABLE);
        req.enableReboot();
        // Delaying the headers by 500 ms keeps the /ok call in flight while the call to the dead
        // port fails.
        server.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS));
        // Port 0 gives the server a new port, so port stays with nothing listening.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        CountDownLatch answered = new CountDownLatch(1);
        Request failing = new Request("127.0.0.1:" + port, "/retry");
        req.req(failing).get();
        req.req(new Request("127.0.0.1:" + server.getPort(), "/ok")
                .setCallbackString((result, ok) -> answered.countDown())).get();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Only the failing request is counted and queued; the /ok request that succeeded is not
        // added.
        assertEquals(1, failing.getCurrentReCount());
        assertEquals(1, HttpReboot.get().getQueue().size());
    }

    @Test
    public void queueWorksAgainAfterReleaseAndInit() {
        // Passing a second time shows that release leaves the singleton usable and that init
        // starts a working queue again.
        sendFailing(ReCountTrigger.NETWORK_AVAILABLE);
        HttpReboot.get().release();
        sendFailing(ReCountTrigger.NETWORK_AVAILABLE);
    }
}

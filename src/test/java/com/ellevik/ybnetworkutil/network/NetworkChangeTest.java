/*
 * Robolectric tests drive NetworkChangeManage, NetworkChangeService and NetworkUtil through
 * simulated connectivity broadcasts and shadowed ConnectivityManager state. The static helpers
 * build NetworkInfo values, deliver CONNECTIVITY_ACTION broadcasts on the main looper, and start
 * the service that the manager requested. tearDown clears listeners, the service and the
 * foreground flag reached through NetworkChangeManage.get() and NetworkConfig.get(), so each test
 * starts from the same state.
 */
package com.ellevik.ybnetworkutil.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import com.ellevik.ybnetworkutil.call.OnNetworkChangeListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener callback is recorded as "available type" so the order and count of deliveries
     * can be asserted.
     */
    private final List<String> changes = new ArrayList<>();
    private final OnNetworkChangeListener listener = (available, type) -> changes.add(available + " " + type);

    @After
    public void tearDown() {
        NetworkChangeManage.get().unregisterNetworkChangeAll();
        NetworkChangeManage.get().unregisterService();
        NetworkConfig.get().setEnableForegroundNotification(false);
    }

    /**
     * Keeps the detailed and coarse states consistent; subtype is 0 and the info is marked
     * available.
     */
    public static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Sends a connectivity broadcast as Android does and lets the main looper deliver it. */
    public static void broadcast(Application app, NetworkInfo info) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A null info sends the intent with no extra, imitating a broadcast that carries no
        // network details.
        if (info != null) intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        app.sendBroadcast(intent);
        // Without idling, the receivers would not have run yet when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service that registerService asked for, as Android would. */
    public static ServiceController<NetworkChangeService> startRequestedService(Application app) {
        // This consumes the recorded start request, so a later call would return the next one or
        // null.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(NetworkChangeService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(NetworkChangeService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void serviceTurnsBroadcastsIntoChangesForEveryListener() {
        NetworkChangeManage ncm = NetworkChangeManage.get().init(app);
        ncm.registerNetworkChange(listener);
        // The same listener instance is registered twice, yet the expected list below has no
        // doubled entries.
        ncm.registerNetworkChange(listener);
        ncm.registerService();
        // The manager reports running as soon as the start is requested, before the service itself
        // is created.
        assertTrue(ncm.isRunningService());
        ServiceController<NetworkChangeService> service = startRequestedService(app);
        assertEquals(2, ncm.getRunningState());

        broadcast(app, info(ConnectivityManager.TYPE_WIFI, true));
        broadcast(app, info(ConnectivityManager.TYPE_MOBILE, true));
        // Ethernet is reported as UNKNOWN rather than as its own type.
        broadcast(app, info(ConnectivityManager.TYPE_ETHERNET, true));
        broadcast(app, info(ConnectivityManager.TYPE_WIFI, false));
        broadcast(app, null);
        // Five broadcasts yield four entries: the Wi-Fi disconnect and the extra-less broadcast
        // together produce a single "false NONE".
        assertEquals(List.of("true WIFI", "true MOBILE", "true UNKNOWN", "false NONE"), changes);

        service.destroy();
        assertFalse(ncm.isRunningService());
        // Once the service is destroyed, broadcasts no longer reach listeners, so the count stays
        // at 4.
        broadcast(app, info(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(4, changes.size());

        // Unregistering still issues a stop request for the service even after it was destroyed.
        ncm.unregisterService();
        assertEquals(NetworkChangeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void foregroundNotificationRunsTheServiceInTheForeground() {
        NetworkConfig.get().setEnableForegroundNotification(true);
        NetworkChangeManage.get().init(app).registerService();
        NetworkChangeService service = startRequestedService(app).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void networkUtilAnswersFromTheConnectivityManager() {
        ConnectivityManager cm = NetworkUtil.getConnectivityManager(app);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
        // With Wi-Fi and mobile both connected, Wi-Fi takes precedence.
        assertEquals("WIFI", NetworkUtil.getNetworkStatus(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        // With Wi-Fi down, the status falls back to the still-connected mobile network.
        assertEquals("MOBILE", NetworkUtil.getNetworkStatus(app));
        assertTrue(NetworkUtil.isNetwork(app));
        assertFalse(NetworkUtil.isWifi(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        // With no connected network, the status is NONE and isNetwork turns false.
        assertEquals("NONE", NetworkUtil.getNetworkStatus(app));
        assertFalse(NetworkUtil.isNetwork(app));
    }
}

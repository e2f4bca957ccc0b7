/*
 * Each test first has the manager arrive through onBeaconsRanged with one sighting (major 101,
 * minor 1), then checks what later work does with it. An hour-old config is refreshed, and the
 * unseen beacon is marked lost. A send that failed against an unreachable URL is retried once the
 * credentials point back at the backend. resend drops a queued event whose condition no longer
 * holds and keeps one that does.
 */
package eu.zenvedor.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** PresenceWorker's tasks as WorkManager runs them (beacon_lost and wifi_check: BeaconTest, WifiTest). */
public class WorkerTest extends PresenceTestBase {

    /**
     * SEEN and BEACON describe the same beacon, 101:1: one as a ranging result, the other as the
     * data JSON resend takes.
     */
    static final List<PresenceManager.Sighting> SEEN = Collections.singletonList(new PresenceManager.Sighting(101, 1));
    static final String BEACON = "{\"major\":101,\"minor\":1}";

    @Test
    public void maintenanceRefreshesAnHourOldConfigAndChecksTheVisibleBeacons() throws Exception {
        configured(KEY, "sk");
        assertEquals("arrive", sent(m.onBeaconsRanged(SEEN)));
        long at = m.store.configAt();
        // At 61 minutes the config is over an hour old. With no new ranging, the watch also sets a
        // lostAt on the 101:1 entry.
        advance(Duration.ofMinutes(61));
        m.startIfReady();
        await(() -> m.store.configAt() > at && m.store.visible().get("101:1").lostAt > 0);
    }

    @Test
    public void aSendQueuedOnANetworkErrorIsRetriedUntilItGoesThrough() throws Exception {
        // The active network is reported with internet and validated capabilities, so the queued
        // retry has connectivity to run on.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        configured(KEY, "sk");
        m.store.saveCredentials(DOWN, ANON, KEY, "sk");
        // With DOWN as the URL, the arrive fails, and its event reports ok false.
        assertEquals("arrive failed", sent(m.onBeaconsRanged(SEEN)));
        assertFalse(event(2).getBoolean("ok"));

        m.store.saveCredentials(backend.url(), ANON, KEY, "sk");
        // After the URL is restored, the retry that runs within 30 seconds succeeds, and the
        // backend answers arrived.
        advanceToWork(Duration.ofSeconds(30));
        JSONObject ev = event(3);
        assertTrue(ev.getBoolean("ok"));
        assertEquals("arrived", ev.getJSONObject("response").getString("outcome"));
    }

    @Test
    public void aQueuedSendIsDroppedWhenItsEventNoLongerHolds() throws Exception {
        configured(KEY, "sk");
        // Before any arrival there is nothing to resend. After one, a repeated arrive is dropped,
        // and so is a leave while the beacon is still visible. A still_here is kept.
        assertNull(m.resend("arrive", "beacon", BEACON, null));
        assertEquals("arrive", sent(m.onBeaconsRanged(SEEN)));
        assertNull(m.resend("arrive", "beacon", BEACON, null));
        assertNull(m.resend("leave", "beacon", BEACON, null));
        assertEquals("still_here", sent(Collections.singletonList(m.resend("still_here", "beacon", BEACON, null))));

        m.store.saveActiveWifi(new JSONObject().put("ssid", "Bistro-Hostia").put("venue", "bistro-centrum"));
        // A leave for the network still active is dropped, while a leave for a different network
        // goes out.
        assertNull(m.resend("leave", "wifi", "{\"ssid\":\"Bistro-Hostia\"}", "bistro-centrum"));
        assertEquals("leave", sent(Collections.singletonList(m.resend("leave", "wifi", "{\"ssid\":\"Most-Guest\"}", "kaviaren-most"))));
    }
}

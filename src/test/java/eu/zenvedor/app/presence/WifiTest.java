/*
 * Tests Wi-Fi presence under Robolectric. join sets the shadow WifiManager's connection info. Each
 * test then either fires the wake broadcast and lets scheduled work run through advanceToWork and
 * await, or calls checkWifi directly and reads what it sent. A dropped connection only records
 * wifiLostAt. The leave goes out one reserve later. Rejoining the same network clears that mark,
 * and moving to another venue's network sends leave then arrive.
 */
package eu.zenvedor.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiTest extends PresenceTestBase {

    @Before
    public void venueWifi() {
        configured(KEY, "sk");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    /** Joins the network, or (null) drops off Wi-Fi. */
    void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid becomes "<unknown ssid>", which cleanSsid turns into null (see the last
        // test). So dropping off reads as no network at all.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void wakeOnAVenueNetworkArrivesThenWatchSendsStillHereAndLeaveAfterTheReserve() throws Exception {
        join("Bistro-Hostia");
        app.sendBroadcast(new Intent(app, WifiWakeReceiver.class).setAction(WifiWakeReceiver.ACTION));
        // The first event is the arrival's answer, and it carries the venue name the backend gives
        // for this network.
        assertEquals("Bistro Centrum", event(1).getJSONObject("response").getJSONObject("venue").getString("name"));
        // The active network is stored separately from the send, so the test polls for it instead
        // of asserting at once.
        await(() -> m.store.activeWifi() != null);
        long arrived = m.store.wifiSeenAt();

        // The first watch run re-reads Wi-Fi and moves wifiSeenAt forward but sends nothing, so
        // there is still one event.
        advanceToWork(Duration.ofMinutes(5));
        await(() -> m.store.wifiSeenAt() > arrived);
        assertEquals(1, events.size());
        // Five more minutes on the same network make the second event a still_here.
        advanceToWork(Duration.ofMinutes(5));
        assertEquals("still_here", event(2).getString("kind"));

        join(null);
        // The watch run after the drop only notes the loss time. The leave comes two minutes
        // later, when activeWifi is also cleared.
        advanceToWork(Duration.ofMinutes(5));
        await(() -> m.store.wifiLostAt() > 0);
        advanceToWork(Duration.ofMinutes(2));
        assertEquals("leave", event(3).getString("kind"));
        assertNull(m.store.activeWifi());
    }

    @Test
    public void disconnectWaitsTheReserveAReturnCancelsItAnotherVenueNetworkLeavesAndArrives() throws Exception {
        join("Bistro-Hostia");
        // sent joins the kinds sent with no separator, so "" means nothing was sent and
        // "leavearrive" means two sends.
        assertEquals("arrive", sent(m.checkWifi(false)));
        join(null);
        assertEquals("", sent(m.checkWifi(false)));
        assertTrue(m.store.wifiLostAt() > 0);

        // Rejoining within a minute cancels the pending leave and resets wifiLostAt to 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        join("Bistro-Hostia");
        assertEquals("", sent(m.checkWifi(false)));
        assertEquals(0, m.store.wifiLostAt());

        join("Most-Guest");
        // Switching to another venue's network is treated like a drop at first. After two minutes
        // the old venue gets its leave, the new one gets its arrive, and activeWifi now names the
        // new venue.
        assertEquals("", sent(m.checkWifi(false)));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertEquals("leavearrive", sent(m.checkWifi(false)));
        assertEquals("kaviaren-most", m.store.activeWifi().getString("venue"));
    }

    @Test
    public void cleanSsidStripsQuotesAndDropsUnknownNames() {
        // Surrounding quotes are stripped. "<unknown ssid>", an empty quoted name and "0x" all
        // give null.
        assertEquals("Cafe", PresenceManager.cleanSsid("\"Cafe\""));
        assertEquals("Cafe", PresenceManager.cleanSsid("Cafe"));
        assertNull(PresenceManager.cleanSsid("<unknown ssid>"));
        assertNull(PresenceManager.cleanSsid("\"\""));
        assertNull(PresenceManager.cleanSsid("0x"));
    }
}

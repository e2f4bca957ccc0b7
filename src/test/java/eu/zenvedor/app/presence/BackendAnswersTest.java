/*
 * Runs PresenceHttp against the test backend and checks what PresenceManager does with its
 * answers. A good key, a revoked key, a wrong anon key and an unreachable host map onto Result's
 * status, message and revokedKey. An arrival posts notifications that open MainActivity at URLs on
 * the API host. safeUrl drops any target that would leave that host, and saveCredentials keeps
 * revocation and presence for the same key but clears them for a new one.
 */
package eu.zenvedor.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import eu.zenvedor.app.MainActivity;
import eu.zenvedor.stub.PresenceBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

/** What the backend answers and what the app makes of it. */
public class BackendAnswersTest extends PresenceTestBase {

    /**
     * One sighting of beacon 101:2, which the backend places in zone Terasa.
     */
    static final List<PresenceManager.Sighting> TERRACE = Collections.singletonList(new PresenceManager.Sighting(101, 2));

    JSONObject payload(String key) throws Exception { return new JSONObject().put("p_key", key); }

    @Test
    public void rpcAnswersResultsStatusesMessagesAndNetworkErrors() throws Exception {
        PresenceHttp.Result r = PresenceHttp.rpc(backend.url(), ANON, "presence_device_config", payload(KEY));
        assertTrue(r.ok());
        assertEquals(UUID_, r.body.getString("beacon_uuid"));

        // 403 with message device_key_revoked: revokedKey() needs both a 4xx status and exactly
        // that message.
        r = PresenceHttp.rpc(backend.url(), ANON, "presence_device_config", payload(REVOKED_KEY));
        assertEquals(403, r.code);
        assertTrue(r.revokedKey() && !r.ok() && !r.networkError());

        // A 4xx with another message is not a revoked key.
        r = PresenceHttp.rpc(backend.url(), "wrong", "presence_device_config", payload(KEY));
        assertEquals("401 invalid_api_key", r.code + " " + r.message());
        assertFalse(r.revokedKey());

        // Nothing listens at DOWN, so rpc's catch returns code 0 and a message that starts with
        // the exception's simple class name.
        r = PresenceHttp.rpc(DOWN, ANON, "presence_device_config", payload(KEY));
        assertTrue(r.networkError() && !r.ok());
        assertTrue(r.message().startsWith("ConnectException"));
    }

    @Test
    public void anArrivalsWelcomePostsDoorAndZoneNotificationsThatOpenTheApp() throws Exception {
        configured(KEY, "cs");
        assertEquals("arrive", sent(m.onBeaconsRanged(TERRACE)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Přivítání v provozovně", nm.getNotificationChannel(PresenceManager.CHANNEL_ID).getName());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Exactly these flags, so a tap starts MainActivity in a new task or, when it is on top,
        // hands it the URL through a new intent as AppTest drives it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        String door = open.getStringExtra(PresenceManager.EXTRA_OPEN_URL);
        String zone = shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra(PresenceManager.EXTRA_OPEN_URL);
        // The door notification opens the venue menu and the zone notification opens the zone
        // page, both resolved on the API host.
        assertEquals(backend.url() + "/v/bistro-centrum/menu " + backend.url() + "/v/bistro-centrum/terasa", door + " " + zone);
    }

    @Test
    public void safeUrlKeepsOnlyARelativePathOnTheApiHost() {
        assertEquals("https://a.b/v/x?y=1", PresenceManager.safeUrl("https://a.b", "/v/x?y=1"));
        // A protocol-relative target, an absolute URL on another host and a slash-backslash path
        // all fall back to the API root, as does null.
        assertEquals("https://a.b/", PresenceManager.safeUrl("https://a.b", "//evil.org/x"));
        assertEquals("https://a.b/", PresenceManager.safeUrl("https://a.b", "https://evil.org/x"));
        assertEquals("https://a.b/", PresenceManager.safeUrl("https://a.b", "/\\evil.org"));
        assertEquals("https://a.b/", PresenceManager.safeUrl("https://a.b", null));
    }

    @Test
    public void aRevokedKeyStopsTrackingWithoutLeavesAndANewKeyLiftsIt() throws Exception {
        configured(KEY, "sk");
        m.startIfReady();
        assertEquals("arrive", sent(m.onBeaconsRanged(TERRACE)));
        // Copies the backend's data file with the first device marked revoked; the test relies on
        // that entry holding KEY.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "backend-data.json")), "UTF-8"));
        data.getJSONArray("devices").getJSONObject(0).put("revoked", true);
        Path revoking = Files.createTempFile("backend", ".json");
        Files.write(revoking, data.toString().getBytes("UTF-8"));
        try (PresenceBackend revoked = PresenceBackend.start(revoking)) {
            // The app's HTTPS calls go through the default socket factory, so it points at the
            // second backend here and back at the first once that one closes.
            HttpsURLConnection.setDefaultSSLSocketFactory(revoked.clientSocketFactory());
            m.store.saveCredentials(revoked.url(), ANON, KEY, "sk");
            // A new beacon, 101:1, triggers an arrive that the revoked key makes fail.
            assertEquals("arrive failed", sent(m.onBeaconsRanged(Collections.singletonList(new PresenceManager.Sighting(101, 1)))));
            // Revocation empties presence and unregisters the scan.
            await(() -> m.store.revoked() && m.visibleCount() == 0 && !scanRegistered());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory());
        // The failed arrive carries revoked, and only two events exist: the earlier presence at
        // 101:2 was dropped without a leave.
        assertTrue(events.get(1).getBoolean("revoked"));
        assertEquals(2, events.size());

        configured(OTHER_KEY, "sk");
        assertFalse(m.store.revoked());
        m.startIfReady();
        assertTrue(scanRegistered());
    }

    @Test
    public void savingANewDeviceKeyClearsRevocationAndPresenceButTheSameKeyKeepsThem() throws Exception {
        configured(KEY, "sk");
        sent(m.onBeaconsRanged(TERRACE));
        m.store.saveActiveWifi(new JSONObject().put("ssid", "Bistro-Hostia").put("venue", "bistro-centrum"));
        m.store.setRevoked(true);
        // Same key with a trailing "//" and lang de: the URL is trimmed, while lang, revocation
        // and the one visible beacon are all kept.
        m.store.saveCredentials(backend.url() + "//", ANON, KEY, "de");
        assertEquals(backend.url(), m.store.apiUrl());
        assertEquals("sk", m.store.lang());
        assertTrue(m.store.revoked());
        assertEquals(1, m.store.visible().size());

        // A different key clears revocation, the visible beacons and the active Wi-Fi.
        m.store.saveCredentials(backend.url(), ANON, OTHER_KEY, "cs");
        assertFalse(m.store.revoked());
        assertTrue(m.store.visible().isEmpty());
        assertNull(m.store.activeWifi());
        assertEquals(OTHER_KEY, m.store.deviceKey());
    }
}

/*
 * Calls the ZenvedorPresence plugin through DeviceHost the way the web layer does, and reads its
 * answers: success with data, or an error code and message. Each test opens the host after the
 * base setup. idle pumps the host, so the base class's await and advance keep the bridge moving.
 * Covered are configure's validation and config fetch, setEnabled starting and stopping with
 * leaves, status and permission reports, the ordered permission requests and settings intents.
 * Also covered are the debug-only simulate with its checks and timeout, and pushed events with the
 * config refresh on resume.
 */
package eu.zenvedor.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.work.WorkInfo;

import eu.zenvedor.app.DeviceHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The plugin's methods, called as the web layer calls them through Capacitor's bridge. */
public class PluginTest extends PresenceTestBase {

    DeviceHost host;

    @Before
    public void openApp() { host = DeviceHost.open(); }

    /**
     * Every await and advance in the base class calls idle, so they pump the host instead of only
     * the main looper.
     */
    @Override
    void idle() throws Exception { host.pump(); }

    /**
     * The whole answer serves as the failure message; the returned data may be null.
     */
    JSONObject ok(String method, String options) throws Exception {
        JSONObject a = host.call(method, options);
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.optJSONObject("data");
    }

    /** The error code and message of a rejected call. */
    String rejected(String method, String options) throws Exception {
        // A missing code gives an empty string, so the result then starts with a space.
        JSONObject e = host.call(method, options).getJSONObject("error");
        return e.optString("code") + " " + e.getString("message");
    }

    /**
     * Values go into the JSON text unescaped, so callers pass plain strings; lang is always cs.
     */
    String configureOptions(String url, String anon, String key) {
        return "{\"apiUrl\":\"" + url + "\",\"anonKey\":\"" + anon + "\",\"deviceKey\":\"" + key + "\",\"lang\":\"cs\"}";
    }

    @Test
    public void configureStoresFetchesTheConfigAndStartsOrReportsTheFetchError() throws Exception {
        // Enabled first, so configure alone has to start scanning once the config arrives.
        m.store.setEnabled(true);
        // The trailing slash is there on purpose: the stored apiUrl drops it.
        JSONObject st = ok("configure", configureOptions(backend.url() + "/", ANON, KEY));
        assertTrue(st.getBoolean("configured"));
        assertFalse(st.has("configError"));
        assertEquals(UUID_, m.store.beaconUuid());
        assertEquals(backend.url(), m.store.apiUrl());
        assertEquals("cs", m.store.lang());
        assertTrue(scanRegistered());

        String unknown = "gpd_" + String.join("", Collections.nCopies(48, "0"));
        // A well-formed key that the backend does not know: configure still succeeds but reports
        // the backend's message as configError.
        assertEquals("unknown_device_key", ok("configure", configureOptions(backend.url(), ANON, unknown)).getString("configError"));
    }

    @Test
    public void configureRejectsAnythingButHttpsAnAnonKeyAndAGpdKey() throws Exception {
        // Each call breaks one rule: http, an empty anon key, upper case, and a key missing its
        // first character. None of them gets stored.
        assertEquals("INVALID apiUrl musí byť https adresa", rejected("configure", configureOptions("http://localhost", ANON, KEY)));
        assertEquals("INVALID Chýba anonKey", rejected("configure", configureOptions(backend.url(), "", KEY)));
        assertEquals("INVALID Neplatný kľúč zariadenia", rejected("configure", configureOptions(backend.url(), ANON, KEY.toUpperCase())));
        assertEquals("INVALID Neplatný kľúč zariadenia", rejected("configure", configureOptions(backend.url(), ANON, KEY.substring(1))));
        assertFalse(m.store.configured());
    }

    @Test
    public void setEnabledStartsTrackingAndOffSendsLeavesForWhatIsPresent() throws Exception {
        configured(KEY, "sk");
        // Disabled again, so setEnabled(true) has to do the starting.
        m.store.setEnabled(false);
        assertTrue(ok("setEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        assertTrue(scanRegistered());
        assertFalse(work(PresenceManager.WORK_NAME).isFinished());
        // This listener's kept callback receives the events, and pushed() reads them back.
        host.call("addListener", "{\"eventName\":\"presenceEvent\"}");
        assertEquals("arrive", sent(m.onBeaconsRanged(Collections.singletonList(new PresenceManager.Sighting(101, 1)))));
        // A Wi-Fi presence as well, so disabling has to leave both sources.
        m.store.saveActiveWifi(new JSONObject().put("ssid", "Bistro-Hostia").put("venue", "bistro-centrum"));

        // visibleBeacons is already 0 in the answer. The leaves come as pushes after the arrive,
        // the beacon leave before the Wi-Fi leave.
        assertEquals(0, ok("setEnabled", "{\"enabled\":false}").getInt("visibleBeacons"));
        await(() -> pushed().size() == 3);
        assertEquals("leave beacon", pushed().get(1).getString("kind") + " " + pushed().get(1).getString("source"));
        assertEquals("leave wifi", pushed().get(2).getString("kind") + " " + pushed().get(2).getString("source"));
        assertFalse(scanRegistered());
        assertEquals(WorkInfo.State.CANCELLED, work(PresenceManager.WORK_NAME));
        assertEquals("INVALID Chýba enabled", rejected("setEnabled", "{}"));
    }

    /**
     * Answers flagged save are listener pushes, and their data is the event.
     */
    List<JSONObject> pushed() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : host.answers) if (a.optBoolean("save")) out.add(a.optJSONObject("data"));
        return out;
    }

    @Test
    public void getStatusAndCheckPermissionsReportStateGrantsAndTheLastEvent() throws Exception {
        configured(KEY, "sk");
        // Background location is left ungranted, so it reports prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        // The arrival at 101:2 becomes lastEvent.
        sent(m.onBeaconsRanged(Collections.singletonList(new PresenceManager.Sighting(101, 2))));
        JSONObject st = ok("getStatus", "{}");
        assertTrue(st.getBoolean("enabled") && st.getBoolean("configured") && !st.getBoolean("revoked"));
        assertEquals(1, st.getInt("visibleBeacons"));
        assertEquals("arrive Bistro Centrum Terasa", st.getJSONObject("lastEvent").getString("kind") + " "
                + st.getJSONObject("lastEvent").getString("venue") + " " + st.getJSONObject("lastEvent").getString("zone"));
        JSONObject p = ok("checkPermissions", "{}").getJSONObject("permissions");
        assertEquals("granted granted prompt", p.getString("location") + " " + p.getString("bluetooth") + " " + p.getString("background"));
    }

    @Test
    public void requestPermissionsAsksEachInTurnThenStarts() throws Exception {
        configured(KEY, "sk");
        // Posted instead of sent through call(), because the answer comes only after every dialog
        // is answered; the loop below plays the system's part.
        host.post(new JSONObject().put("callbackId", "p").put("pluginId", "ZenvedorPresence")
                .put("methodName", "requestPermissions").put("options", new JSONObject()));
        // The expected order: foreground location, background location, Bluetooth scan,
        // notifications.
        String[][] asked = {
                { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                { Manifest.permission.BLUETOOTH_SCAN },
                { Manifest.permission.POST_NOTIFICATIONS } };
        for (String[] perms : asked) {
            await(() -> shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null);
            Intent request = shadowOf(host.activity.get()).getNextStartedActivityForResult().intent;
            // Each request is an activity for result that lists exactly this group.
            assertEquals(Arrays.asList(perms), Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            shadowOf(app).grantPermissions(perms);
            // A zero-filled results array means every permission was granted, since
            // PERMISSION_GRANTED is 0.
            shadowOf(host.activity.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[perms.length]));
        }
        await(() -> !host.answers.isEmpty());
        JSONObject p = host.answers.get(0).getJSONObject("data").getJSONObject("permissions");
        assertEquals("granted granted granted granted", p.getString("location") + " " + p.getString("background")
                + " " + p.getString("bluetooth") + " " + p.getString("notifications"));
        // With everything granted, the plugin also starts the scan.
        assertTrue(scanRegistered());
    }

    @Test
    public void openSettingsOpensTheTargetScreenOrAppDetails() throws Exception {
        ok("openSettings", "{\"target\":\"location\"}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ok("openSettings", "{\"target\":\"battery\"}");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The battery target opens the app's details screen for this package.
        assertEquals("package:eu.zenvedor.app", details.getDataString());

        // checkActivities makes starting an unresolvable intent fail. Only app details is made
        // resolvable, so the bluetooth target falls back to it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new android.content.pm.ResolveInfo());
        ok("openSettings", "{\"target\":\"bluetooth\"}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void simulateInADebugBuildSendsEnterAndLeave() throws Exception {
        // Marks the build debuggable, which simulate requires.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        configured(KEY, "sk");
        JSONObject enter = ok("simulate", "{\"action\":\"enter\",\"major\":101,\"minor\":1}").getJSONArray("events").getJSONObject(0);
        assertEquals("arrived", enter.getJSONObject("response").getString("outcome"));
        JSONObject leave = ok("simulate", "{\"action\":\"leave\",\"major\":101,\"minor\":1}").getJSONArray("events").getJSONObject(0);
        assertEquals("left", leave.getJSONObject("response").getString("outcome"));
        // A second leave finds the beacon gone and answers with a note instead of sending.
        assertEquals("Nič sa neodoslalo: beacon nebol viditeľný.",
                ok("simulate", "{\"action\":\"leave\",\"major\":101,\"minor\":1}").getString("note"));

        // A backend that never answers keeps the send open; the wait for it is cut short (as its
        // 40 s limit would) and the call reports that failure, not a note on the beacon.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections into its backlog but never answers, so the HTTPS call
            // keeps waiting for a reply.
            m.store.saveCredentials("https://localhost:" + silent.getLocalPort(), ANON, KEY, "sk");
            // Polls every 10 ms, for up to 3000 rounds, for the simulate thread by its name and
            // interrupts it.
            new Thread(() -> {
                for (int i = 0; i < 3000; i++) {
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        if (t.getName().equals("zenvedor-presence-simulate")) { t.interrupt(); return; }
                    }
                    try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                }
            }).start();
            JSONObject failed = ok("simulate", "{\"action\":\"enter\",\"major\":101,\"minor\":1}");
            // The answer's error is the class name of the interrupt exception.
            assertEquals("java.lang.InterruptedException", failed.getString("error"));
            assertFalse(failed.has("note"));
        }
    }

    @Test
    public void simulateChecksActionRangeConfigAndEnabledInOrderAndIsUnimplementedInARelease() throws Exception {
        String sim = "{\"action\":\"enter\",\"major\":101,\"minor\":1}";
        // Without the debuggable flag, simulate is unimplemented before anything else is checked.
        assertEquals("UNIMPLEMENTED Simulácia je len v ladiacom zostavení.", rejected("simulate", sim));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The invalid action is reported even though major is also out of range, so action is
        // checked first; 65536 is one past the 16-bit maximum.
        assertTrue(rejected("simulate", "{\"action\":\"stay\",\"major\":-1,\"minor\":1}").startsWith("INVALID action"));
        assertTrue(rejected("simulate", "{\"action\":\"enter\",\"major\":65536,\"minor\":1}").startsWith("INVALID major/minor"));
        // Configuration comes next, and then enabled.
        assertTrue(rejected("simulate", sim).startsWith("NOT_CONFIGURED"));
        configured(KEY, "sk");
        m.store.setEnabled(false);
        assertTrue(rejected("simulate", sim).startsWith("DISABLED"));
    }

    @Test
    public void eventsReachTheWebLayerAndResumeRefreshesAConfigOlderThanTenMinutes() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        configured(KEY, "sk");
        host.call("addListener", "{\"eventName\":\"presenceEvent\"}");
        long at = m.store.configAt();
        // Exactly ten minutes is not older than ten, so this resume leaves configAt unchanged, as
        // checked below.
        advance(Duration.ofMinutes(10));
        host.activity.pause().resume();
        ok("simulate", "{\"action\":\"enter\",\"major\":102,\"minor\":1}");
        // The simulated arrival reaches the listener as a push.
        await(() -> pushed().size() == 1);
        assertEquals("arrive", pushed().get(0).getString("kind"));
        assertEquals(at, m.store.configAt());
        // At 10 min 1 s the next resume refreshes the config. The new configAt is awaited rather
        // than read at once.
        advance(Duration.ofSeconds(1));
        host.activity.pause().resume();
        await(() -> m.store.configAt() > at);
    }
}

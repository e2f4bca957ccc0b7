/*
 * Covers the BLE path from scan results to arrive and leave events. scanBroadcast delivers results
 * the way the system does through the scan PendingIntent. iBeacons of the configured UUID are read
 * by major and minor. A result without beacon data is matched to a known address, or it is
 * resolved by a short scan that registers a callback directly. Each arrival queues a leave
 * reserve, unique work named LOST_TAG plus major:minor. Later sightings push that reserve back,
 * and a lost match leaves only if nothing brings the beacon back.
 */
package eu.zenvedor.app.presence;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_FIRST_MATCH;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_MATCH_LOST;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconTest extends PresenceTestBase {

    static final String A = "00:11:22:33:44:01";
    static final String B = "00:11:22:33:44:02";
    /**
     * Unique-work name of the leave reserve for beacon 101:1, keyed the same way as visible().
     */
    static final String LOST_101_1 = PresenceManager.LOST_TAG + "101:1";

    /**
     * The first callback-based scan, which is how a short scan shows up; null when none runs.
     */
    ScanCallback shortScan() {
        List<ScanCallback> cbs = List.copyOf(shadowOf(scanner()).getScanCallbacks());
        return cbs.isEmpty() ? null : cbs.get(0);
    }

    @Test
    public void scanBroadcastOfANewBeaconSendsArriveAndArmsTheLeaveReserve() throws Exception {
        configured(KEY, "sk");
        scanBroadcast(CALLBACK_TYPE_ALL_MATCHES, beacon(A, 101, 1));
        JSONObject ev = event(1);
        assertEquals("arrive", ev.getString("kind"));
        assertEquals("Bistro Centrum", ev.getJSONObject("response").getJSONObject("venue").getString("name"));
        assertEquals("Vchod", ev.getJSONObject("response").getJSONObject("zone").getString("name"));
        // The leave reserve is queued right after the arrive.
        assertEquals(WorkInfo.State.ENQUEUED, work(LOST_101_1));
    }

    @Test
    public void resultsWithoutBeaconDataMatchAKnownAddressOrAreResolvedByAShortScan() throws Exception {
        configured(KEY, "sk");
        // Only the flags structure and no beacon data, from an address not seen yet, so a short
        // scan starts to resolve it.
        scanBroadcast(CALLBACK_TYPE_FIRST_MATCH, beacon(B, -1, 0));
        await(() -> shortScan() != null);
        shortScan().onScanResult(CALLBACK_TYPE_ALL_MATCHES, beacon(B, 101, 2));
        assertEquals("Terasa", event(1).getJSONObject("response").getJSONObject("zone").getString("name"));
        // The short scan ends once it has resolved the address.
        await(() -> shortScan() == null);

        // B's address is now known, so a lost result without beacon data marks 101:2 lost
        // directly, without another short scan.
        scanBroadcast(CALLBACK_TYPE_MATCH_LOST, beacon(B, -1, 0));
        await(() -> m.store.visible().get("101:2").lostAt > 0);
        assertNull(shortScan());
    }

    @Test
    public void arriveIsRetriedAfterAMinuteAndStillHereSentEveryFiveMinutes() throws Exception {
        configured(KEY, "sk");
        List<PresenceManager.Sighting> seen = Collections.singletonList(new PresenceManager.Sighting(101, 1));
        m.store.saveCredentials(DOWN, ANON, KEY, "sk");
        // This call fails on the network against DOWN. The backend is restored next, so only the
        // retry timing decides what is sent.
        assertEquals("arrive failed", sent(m.onBeaconsSeen(seen, null, false)));
        m.store.saveCredentials(backend.url(), ANON, KEY, "sk");
        advance(Duration.ofSeconds(59));
        // 59 s after the failure nothing is sent (an empty string); at 60 s the arrive is retried
        // and succeeds.
        assertEquals("", sent(m.onBeaconsSeen(seen, null, false)));
        advance(Duration.ofSeconds(1));
        assertEquals("arrive", sent(m.onBeaconsSeen(seen, null, false)));
        advance(Duration.ofMinutes(4));
        // Counting from that success, 4 min sends nothing and 5 min sends still_here.
        assertEquals("", sent(m.onBeaconsSeen(seen, null, false)));
        advance(Duration.ofMinutes(1));
        assertEquals("still_here", sent(m.onBeaconsSeen(seen, null, false)));
    }

    @Test
    public void rollingSightingsPushTheLeaveUntilTwoMinutesWithoutOne() throws Exception {
        configured(KEY, "sk");
        scanBroadcast(CALLBACK_TYPE_ALL_MATCHES, beacon(A, 101, 1));
        event(1);
        await(() -> work(LOST_101_1) == WorkInfo.State.ENQUEUED);
        // Id of the first reserve, to tell it apart from the one the next sighting enqueues.
        UUID first = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LOST_101_1).get().get(0).getId();
        advance(Duration.ofMinutes(1));
        scanBroadcast(CALLBACK_TYPE_ALL_MATCHES, beacon(A, 101, 1));
        await(() -> m.store.visible().get("101:1").lastSeen > m.store.visible().get("101:1").firstSeen);
        // WorkManager enqueues the replacing leave work on its own thread; the clock moves on only after it.
        await(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(LOST_101_1).get().stream()
                .anyMatch(w -> !w.getId().equals(first) && w.getState() == WorkInfo.State.ENQUEUED));
        // Worked timing: sightings come at 0 and 60 s, and at 121 s the work is still queued, so
        // the two minutes count from the last sighting. The leave comes once the clock passes 180
        // s.
        advance(Duration.ofSeconds(61));
        assertEquals(WorkInfo.State.ENQUEUED, work(LOST_101_1));
        advanceToWork(Duration.ofMinutes(1));
        assertEquals("leave", event(2).getString("kind"));
        assertEquals(0, m.visibleCount());
    }

    @Test
    public void matchLostLeavesOnlyWhenNeitherASightingNorTheConfirmingScanBringsItBack() throws Exception {
        configured(KEY, "sk");
        scanBroadcast(CALLBACK_TYPE_FIRST_MATCH, beacon(A, 101, 1));
        event(1);
        scanBroadcast(CALLBACK_TYPE_MATCH_LOST, beacon(A, 101, 1));
        await(() -> work(LOST_101_1) == WorkInfo.State.ENQUEUED);
        advance(Duration.ofMinutes(1));
        scanBroadcast(CALLBACK_TYPE_FIRST_MATCH, beacon(A, 101, 1));
        // A sighting a minute after the loss clears lostAt, so the reserve finishes at two minutes
        // without a leave.
        await(() -> m.store.visible().get("101:1").lostAt == 0);
        advanceToWork(Duration.ofMinutes(1));
        await(() -> work(LOST_101_1) == WorkInfo.State.SUCCEEDED);

        scanBroadcast(CALLBACK_TYPE_MATCH_LOST, beacon(A, 101, 1));
        await(() -> work(LOST_101_1) == WorkInfo.State.ENQUEUED);
        // A second loss with no sighting. When the reserve falls due, a confirming short scan
        // starts, and its result keeps the beacon.
        advanceToWork(Duration.ofMinutes(2));
        await(() -> shortScan() != null);
        shortScan().onScanResult(CALLBACK_TYPE_ALL_MATCHES, beacon(A, 101, 1));
        await(() -> work(LOST_101_1) == WorkInfo.State.SUCCEEDED);
        assertEquals(0, m.store.visible().get("101:1").lostAt);
        // Still only the arrive.
        assertEquals(1, events.size());

        scanBroadcast(CALLBACK_TYPE_MATCH_LOST, beacon(A, 101, 1));
        await(() -> work(LOST_101_1) == WorkInfo.State.ENQUEUED);
        advanceToWork(Duration.ofMinutes(2));
        // A third loss that nothing answers ends in the leave.
        assertEquals("leave", event(2).getString("kind"));
    }

    @Test
    public void parseIbeaconReadsOurUuidsMajorAndMinorOnly() {
        // 65535 is stored as the short -1 and 258 as the bytes 01 02, so the parse reads major and
        // minor as unsigned big-endian values.
        assertArrayEquals(new int[] { 65535, 258 }, PresenceManager.parseIbeacon(beacon(A, 65535, 258), UUID_));
        // A different UUID, a record without beacon data and no configured UUID each give null.
        assertNull(PresenceManager.parseIbeacon(beacon(A, 1, 1), "00000000-0000-0000-0000-000000000000"));
        assertNull(PresenceManager.parseIbeacon(beacon(A, -1, 0), UUID_));
        assertNull(PresenceManager.parseIbeacon(beacon(A, 1, 1), null));
    }

    @Test
    public void adbSimulatorEntersAndRawScanRunsTenSeconds() throws Exception {
        configured(KEY, "sk");
        ComponentName sim = new ComponentName(app, SimulatorReceiver.class);
        // Sent to the component by name, as from adb; enter with 102:1 arrives at the second
        // venue.
        app.sendBroadcast(new Intent().setComponent(sim)
                .putExtra("action", "enter").putExtra("major", 102).putExtra("minor", 1));
        assertEquals("Kaviareň Most", event(1).getJSONObject("response").getJSONObject("venue").getString("name"));

        app.sendBroadcast(new Intent().setComponent(sim).putExtra("action", "rawscan"));
        await(() -> shortScan() != null);
        // rawscan scans with no filters, stops after ten seconds of device time and sends nothing
        // more.
        assertTrue(shadowOf(scanner()).getActiveScans().get(0).scanFilters().isEmpty());
        advance(Duration.ofSeconds(10));
        assertNull(shortScan());
        assertFalse(events.size() > 1);
    }
}

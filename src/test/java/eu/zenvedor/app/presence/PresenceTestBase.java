package eu.zenvedor.app.presence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eu.zenvedor.app.DeviceHost;
import eu.zenvedor.stub.PresenceBackend;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A fresh app process with Bluetooth on and the backend stand-in running; helpers for the tests.
 * The app and WorkManager read Robolectric's clock, so tests move time on instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "eu.zenvedor.app", "androidx.work" })
public abstract class PresenceTestBase {

    static final String KEY = "gpd_14253bcc2e3d5faffc97b366cce20a761757d4eaaefc1180";
    static final String OTHER_KEY = "gpd_a35bf6525cb4bc8f2d66fd7446104447d43c2a1e8dad48d3";
    static final String REVOKED_KEY = "gpd_453c4cc123aea383aee033ccac4e1381111e5ec1f9826c88";
    static final String UUID_ = "dd5faf79-3613-4b41-8dea-bdb9f03cd779";
    static final String ANON = "stub-anon-key";
    /** Nothing listens there: a call fails without an answer. */
    static final String DOWN = "https://localhost:1";

    PresenceBackend backend;
    Application app;
    PresenceManager m;
    /** Events the manager reported, as the plugin's listener gets them. */
    final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startDevice() throws Exception {
        backend = DeviceHost.startBackend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        m = PresenceManager.get(app);
        m.setListener(events::add);
    }

    @After
    public void stopBackend() { backend.close(); }

    /** Stored as configure and setEnabled leave it, with the backend's config. */
    void configured(String key, String lang) {
        m.store.saveCredentials(backend.url(), ANON, key, lang);
        m.store.setEnabled(true);
        m.refreshConfigBlocking();
    }

    BluetoothLeScanner scanner() { return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(); }

    /** The background scan that delivers results through the app's PendingIntent is on. */
    boolean scanRegistered() {
        return shadowOf(scanner()).getActiveScans().stream().anyMatch(s -> s.pendingIntent() != null);
    }

    /** Runs the main looper's tasks that are due. */
    void idle() throws Exception { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds (at most 30 s of real time). */
    void await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (cond.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.call());
    }

    /** Waits until n events were reported and returns the last. */
    JSONObject event(int n) throws Exception {
        await(() -> events.size() >= n);
        return events.get(n - 1);
    }

    /** The kinds of the events sent, in order, each marked when it failed. */
    static String sent(List<Future<JSONObject>> fs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Future<JSONObject> f : fs) {
            JSONObject ev = f.get(30, TimeUnit.SECONDS);
            sb.append(ev.getString("kind")).append(ev.getBoolean("ok") ? "" : " failed");
        }
        return sb.toString();
    }

    /** Moves the device clock on and runs what falls due (e.g. delayed work). */
    void advance(Duration d) throws Exception {
        ShadowSystemClock.advanceBy(d);
        idle();
    }

    /** Moves the clock on once WorkManager has scheduled the work due by then, which then runs. */
    void advanceToWork(Duration d) throws Exception {
        long until = SystemClock.uptimeMillis() + d.toMillis();
        await(() -> {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            return next > 0 && next <= until;
        });
        advance(d);
    }

    WorkInfo.State work(String name) throws Exception {
        List<WorkInfo> w = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return w.isEmpty() ? null : w.get(w.size() - 1).getState();
    }

    /** A real scan result: an iBeacon advertisement of our UUID, or (major < 0) one without it. */
    static ScanResult beacon(String addr, int major, int minor) {
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[] { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 });
        UUID u = UUID.fromString(UUID_);
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xc5);
        byte[] record = major < 0 ? new byte[] { 2, 1, 6 } : b.array();
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    /** Delivers scan results as the system does through the app's scan PendingIntent. */
    void scanBroadcast(int callbackType, ScanResult... results) {
        app.sendBroadcast(new Intent(app, BeaconScanReceiver.class).setAction(BeaconScanReceiver.ACTION)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, callbackType)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                        new ArrayList<>(java.util.Arrays.asList(results))));
    }
}

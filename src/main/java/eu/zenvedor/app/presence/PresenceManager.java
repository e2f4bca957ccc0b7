/*
 * Tracks whether the device is at a venue, using BLE beacon sightings delivered by a system scan
 * PendingIntent and the current Wi-Fi network, and reports arrive, still_here and leave events to
 * the presence_device_event RPC. One process-wide instance owns the visible-beacon map, which is
 * persisted through PresenceStore and guarded by lock. System broadcasts, WorkManager tasks
 * (maintenance, delayed beacon loss, Wi-Fi watch, queued sends) and the app all call into it. A
 * leave is deferred by a two-minute reserve and dropped if the beacon or network comes back. All
 * RPCs run in order on one background thread, and their results update the store, may show welcome
 * notifications and reach an optional listener on the main thread.
 */
package eu.zenvedor.app.presence;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.zenvedor.app.MainActivity;
import eu.zenvedor.app.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detekcia prítomnosti (beacony a Wi-Fi) a volanie RPC presence_device_event:
 * - arrive sa opakuje najviac raz za 60 s, kým ho server neprijme;
 * - still_here každých 5 min (pri Wi-Fi 10 min);
 * - odchod až po 120 s bez návratu;
 * - konfigurácia sa obnovuje raz za hodinu.
 */
public final class PresenceManager {

  /**
   * Intent extra that carries the page URL built by safeUrl from a welcome notification to
   * MainActivity.
   */
  public static final String EXTRA_OPEN_URL = "eu.zenvedor.app.OPEN_URL";

  static final String TAG = "ZenvedorPresence";
  /**
   * Age after which periodicBlocking refreshes the configuration before doing its maintenance.
   */
  static final long CONFIG_MAX_AGE_MS = 60L * 60 * 1000;
  static final long STILL_HERE_EVERY_MS = 5L * 60 * 1000;
  static final long WIFI_STILL_HERE_EVERY_MS = 10L * 60 * 1000;
  static final long ARRIVE_RETRY_MS = 60L * 1000;
  /**
   * Interval of the wifi_check task while the phone stays on the active venue network; each check
   * reschedules the next one.
   */
  static final long WIFI_WATCH_EVERY_MS = 5L * 60 * 1000;
  /** Odchod beaconu nastane, až keď chýba celé dve minúty. */
  static final long LOST_RESERVE_MS = 2L * 60 * 1000;
  /** Rezerva po odpojení Wi-Fi pred poslaním leave. */
  static final long WIFI_LOST_RESERVE_MS = 2L * 60 * 1000;
  /** Najdlhšie trvanie krátkeho aktívneho skenu. */
  static final long RESOLVE_SCAN_MS = 12_000L;
  static final long CONFIG_RESUME_AGE_MS = 10L * 60 * 1000;
  static final String CHANNEL_ID = "zenvedor_welcome";
  /**
   * Unique name of the 15-minute maintenance work; OLD_WORK_NAME is cancelled in schedulePeriodic
   * so that only this schedule remains.
   */
  static final String WORK_NAME = "zenvedor-presence-maintenance-15m";
  static final String OLD_WORK_NAME = "zenvedor-presence-maintenance";
  static final String WIFI_WATCH = "zenvedor-presence-wifi-watch";
  static final String SEND_PREFIX = "zenvedor-send-";
  /**
   * Used both as the prefix of each beacon's unique loss-work name (prefix plus "major:minor") and
   * as a plain tag, so unregisterWakeups can cancel all of them at once.
   */
  static final String LOST_TAG = "zenvedor-beacon-lost-";

  /**
   * Volatile so the double-checked locking in get publishes a fully constructed instance to other
   * threads.
   */
  private static volatile PresenceManager instance;

  public static PresenceManager get(Context ctx) {
    if (instance == null) {
      synchronized (PresenceManager.class) {
        if (instance == null) {
          // The application context is kept rather than the caller's context, so the singleton
          // does not hold on to an Activity.
          instance = new PresenceManager(ctx.getApplicationContext());
        }
      }
    }
    return instance;
  }

  private final Context ctx;
  /**
   * A single worker thread, so refreshes, short scans submitted here and event RPCs never overlap
   * and run in submission order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(
      r -> new Thread(r, "zenvedor-presence"));
  private final Handler main = new Handler(Looper.getMainLooper());
  final PresenceStore store;
  private final Object lock = new Object();
  /**
   * The map loaded from PresenceStore, keyed by Seen.key(major, minor). Every change is made under
   * lock and followed by store.saveVisible, so the state survives process death between scan
   * broadcasts.
   */
  private final Map<String, PresenceStore.Seen> visible;
  /**
   * Last non-zero RSSI per beacon key. It is kept in memory only, guarded by lock, and read by
   * sendBeacon to add an rssi field.
   */
  private final Map<String, Integer> lastRssi = new HashMap<>();
  /**
   * Address last seen for each beacon key by presentNow. It is written outside lock, hence the
   * concurrent map, and read by addrOf.
   */
  private final Map<String, String> lastAddr = new ConcurrentHashMap<>();
  private volatile Listener listener;

  /**
   * Starting notification id derived from the clock so ids differ across process restarts; for
   * example, if the seconds modulo 100000 are 12345, the first welcome uses id 123451.
   */
  private final AtomicInteger notifId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 10);

  private PresenceManager(Context ctx) {
    this.ctx = ctx;
    this.store = new PresenceStore(ctx);
    this.visible = store.visible();
  }

  public interface Listener { void onPresenceEvent(JSONObject event); }

  /** Spätné volanie s výsledkom odoslania udalosti. */
  interface Done { void run(PresenceHttp.Result result); }

  /**
   * One beacon sighting. rssi is NO_RSSI when the source gives no signal strength, and
   * onBeaconsSeen then leaves lastRssi unchanged.
   */
  public static final class Sighting {
    public static final int NO_RSSI = Integer.MIN_VALUE;
    public final int major;
    public final int minor;
    public final int rssi;
    public Sighting(int major, int minor) { this(major, minor, NO_RSSI); }
    public Sighting(int major, int minor, int rssi) {
      this.major = major;
      this.minor = minor;
      this.rssi = rssi;
    }
  }

  public void setListener(Listener l) { this.listener = l; }

  /**
   * True when the installed app carries the debuggable flag in its ApplicationInfo.
   */
  public boolean isDebugBuild() { return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }

  // ─── Budiče ─────────────────────────────────────────────────────

  /** Zaregistruje sken beaconov, budenie cez Wi-Fi a údržbu; ak sledovanie
   *  nie je aktívne, všetko zruší. */
  public void registerWakeups(boolean kickWifiCheck, String reason) {
    // If tracking is disabled, unconfigured or revoked, every scan, network callback and
    // WorkManager job is cancelled instead.
    if (!store.enabled() || !store.configured() || store.revoked()) {
      unregisterWakeups();
      return;
    }
    String uuid = store.beaconUuid();
    // FLAG_NO_CREATE returns null when no such PendingIntent exists. The scan counts as registered
    // only if the PendingIntent is alive and the stored scan UUID matches the current configured
    // UUID, so a UUID change from a new configuration forces a re-registration.
    boolean scanRegistered = scanIntent(PendingIntent.FLAG_NO_CREATE) != null
        && uuid != null && uuid.equals(store.scanUuid());
    if (!scanRegistered || kickWifiCheck) startBeaconScan(reason);
    if (!kickWifiCheck && !scanRegistered) {
      Log.i(TAG, "sken beaconov chýbal v systéme (" + reason + ")");
    }
    // An explicit kick always re-registers the Wi-Fi callback; otherwise ensureWifiWake registers
    // it only if the armed flag is not set.
    if (kickWifiCheck) startWifiWake(reason); else ensureWifiWake(reason, true);
    schedulePeriodic();
  }

  /**
   * App-triggered entry point: forces both the scan and the Wi-Fi callback to be registered again.
   */
  public void startIfReady() { registerWakeups(true, "aplikácia"); }
  /**
   * Process-start entry point: restores only the wakeups that are missing.
   */
  public void ensureRegistered() { registerWakeups(false, "štart procesu"); }

  /** Zastaví sledovanie; pri sendLeave odošle odchody z aktívnych beaconov a Wi-Fi. */
  public void stopTracking(boolean sendLeave) {
    unregisterWakeups();
    // A revoked or unconfigured device cannot call the RPC, so in that case the state is simply
    // dropped without sending leaves.
    if (sendLeave && store.configured() && !store.revoked()) {
      synchronized (lock) {
        // The values are copied because beaconGoneLocked removes entries from visible while the
        // loop runs; each removed beacon sends its own leave.
        for (PresenceStore.Seen v : new ArrayList<>(visible.values())) beaconGoneLocked(v.major, v.minor);
      }
      JSONObject w = store.activeWifi();
      if (w != null) {
        sendEvent("leave", "wifi", wifiData(w.optString("ssid")), w.optString("venue"), null);
        store.saveActiveWifi(null);
      }
    } else {
      // Without leaves, the visible beacons and the active network are forgotten locally so that
      // the next start begins with arrivals.
      synchronized (lock) { visible.clear(); store.saveVisible(visible); }
      store.saveActiveWifi(null);
    }
    // Cleared in both branches so that a pending Wi-Fi reserve is not continued after tracking
    // stops.
    store.setWifiLostAt(0);
  }

  private void unregisterWakeups() {
    stopBeaconScan();
    stopWifiWake();
    WorkManager wm = WorkManager.getInstance(ctx);
    wm.cancelUniqueWork(WORK_NAME);
    wm.cancelUniqueWork(WIFI_WATCH);
    // Cancels by tag, which removes every per-beacon loss job whatever its unique name.
    wm.cancelAllWorkByTag(LOST_TAG);
  }

  // ─── Konfigurácia ───────────────────────────────────────────────

  /** RPC presence_device_config; pri platnej odpovedi uloží konfiguráciu.
   * Blokujúce volanie. */
  PresenceHttp.Result refreshConfigBlocking() {
    // Returns a result with code 0 and no network call when no device key is configured.
    if (!store.configured()) return new PresenceHttp.Result(0, null, "not_configured");
    JSONObject payload = new JSONObject();
    try { payload.put("p_key", store.deviceKey()); } catch (JSONException ignored) { }
    PresenceHttp.Result r = PresenceHttp.rpc(store.apiUrl(), store.anonKey(), "presence_device_config", payload);
    if (r.ok() && r.body != null) {
      // A successful response replaces the stored configuration and lifts any earlier revoked
      // state. A revoked-key response instead sets revoked and stops tracking through onRevoked.
      store.saveConfig(r.body);
      store.setRevoked(false);
    } else if (r.revokedKey()) {
      onRevoked();
    }
    return r;
  }

  Future<PresenceHttp.Result> refreshConfig() {
    // Runs the blocking refresh on the single worker thread; the Future gives the caller the RPC
    // result.
    return executor.submit(this::refreshConfigBlocking);
  }

  /** Obnoví konfiguráciu, ak je staršia ako maxAgeMs; po úspechu znova
   *  zaregistruje budiče a skontroluje Wi-Fi. */
  void refreshConfigIfOlder(long maxAgeMs) {
    if (!store.enabled() || !store.configured() || store.revoked()) return;
    // Returns without any work when the configuration is at most maxAgeMs old; for example, with
    // maxAgeMs of 10 minutes, a configuration saved 9 minutes ago is kept.
    if (System.currentTimeMillis() - store.configAt() <= maxAgeMs) return;
    executor.submit(() -> {
      PresenceHttp.Result r = refreshConfigBlocking();
      if (r.ok()) {
        Log.i(TAG, "konfigurácia obnovená pri otvorení aplikácie");
        // Wakeup registration and the Wi-Fi check are posted to the main thread after the refresh.
        // The registration then compares the possibly new beacon UUID with the registered scan.
        main.post(() -> registerWakeups(false, "nová konfigurácia"));
        main.post(() -> checkWifi(false));
      }
    });
  }

  /** Periodická údržba: hodinová obnova konfigurácie, obnova skenu
   *  a overenie viditeľných beaconov. Blokujúce volanie. */
  void periodicBlocking() {
    if (!store.enabled() || !store.configured() || store.revoked()) return;
    if (System.currentTimeMillis() - store.configAt() > CONFIG_MAX_AGE_MS) {
      refreshConfigBlocking();
      // The refresh may have revoked the key, and onRevoked has then already posted stopTracking,
      // so no wakeups are restored.
      if (store.revoked()) return;
    }
    // Scan registration runs on the main thread. verifyVisible below blocks the calling thread for
    // up to RESOLVE_SCAN_MS while its short scan runs.
    main.post(() -> {
      refreshBeaconScan("údržba");
      registerWakeups(false, "údržba");
    });
    verifyVisible("údržba");
    // The true kick runs checkWifi on the executor when Wi-Fi is already connected.
    ensureWifiWake("údržba", true);
  }

  /** Znova zaregistruje sken beaconov s aktuálnym UUID. */
  void refreshBeaconScan(String reason) {
    if (!store.enabled() || !store.configured() || store.revoked()) return;
    startBeaconScan(reason);
  }

  private void schedulePeriodic() {
    WorkManager.getInstance(ctx).cancelUniqueWork(OLD_WORK_NAME);
    // KEEP leaves an existing 15-minute schedule unchanged, so repeated registerWakeups calls do
    // not keep pushing the next run back.
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
        WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(PresenceWorker.class, 15, TimeUnit.MINUTES)
            .setInputData(new Data.Builder()
                .putString(PresenceWorker.TASK, PresenceWorker.MAINTENANCE).build())
            .build());
  }

  // ─── BT skenovanie ──────────────────────────────────────────────

  private PendingIntent scanIntent(int extra) {
    Intent i = new Intent(ctx, BeaconScanReceiver.class)
        .setAction(BeaconScanReceiver.ACTION);
    // Request code 1 keeps this PendingIntent separate from the Wi-Fi one (code 2). It is mutable
    // so the system can add the scan results and callback type as extras.
    return PendingIntent.getBroadcast(ctx, 1, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | extra);
  }

  private BluetoothLeScanner scanner() {
    try {
      BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
      BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
      // vypnutý Bluetooth → null
      return (ad != null && ad.isEnabled()) ? ad.getBluetoothLeScanner() : null;
    } catch (SecurityException e) {
      return null;
    }
  }

  /** Čipové filtrovanie je voliteľná schopnosť Bluetooth adaptéra. */
  public boolean offloadedFiltering() {
    try {
      BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
      BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
      // Decides whether startBeaconScan asks for FIRST_MATCH/MATCH_LOST callbacks or plain
      // ALL_MATCHES.
      return ad != null && ad.isOffloadedFilteringSupported();
    } catch (SecurityException e) {
      return false;
    }
  }

  /**
   * Builds a manufacturer-data filter of 23 bytes. The mask covers only the two fixed leading
   * bytes and the 16 UUID bytes in big-endian order, so any major, minor and remaining trailing
   * bytes still match.
   */
  static ScanFilter ibeaconFilter(String uuid) {
    byte[] data = new byte[23];
    byte[] mask = new byte[23];
    data[0] = 0x02; data[1] = 0x15;
    mask[0] = (byte) 0xff; mask[1] = (byte) 0xff;
    // UUID.fromString throws IllegalArgumentException for a malformed UUID string, and neither
    // caller catches it.
    UUID u = UUID.fromString(uuid);
    ByteBuffer bb = ByteBuffer.wrap(data, 2, 16);
    bb.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    for (int i = 0; i < 16; i++) mask[2 + i] = (byte) 0xff;
    return new ScanFilter.Builder()
        .setManufacturerData(0x004C, data, mask)
        .build();
  }

  /** Zaregistruje úsporný sken s filtrom na UUID; výsledky doručí systém
   * cez PendingIntent. S čipovým filtrovaním FIRST_MATCH/MATCH_LOST, inak ALL_MATCHES. */
  private void startBeaconScan(String reason) {
    String uuid = store.beaconUuid();
    if (uuid == null) return;
    BluetoothLeScanner sc = scanner();
    if (sc == null) {
      Log.i(TAG, "sken beaconov: Bluetooth vypnutý – zaregistruje sa po zapnutí");
      return;
    }
    PendingIntent pi = scanIntent(0);
    boolean offload = offloadedFiltering();
    ScanSettings.Builder sb = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        .setReportDelay(0);
    // With offloaded filtering the chip reports only the first match and the loss of each beacon.
    // Without it every matching advertisement wakes the app, and onScanIntent then uses the
    // sightings to push the leave forward.
    if (offload) {
      sb.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST)
          .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
          .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
    } else {
      sb.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }
    try {
      // Stops any scan already registered with the same PendingIntent so the new filter and
      // settings replace it instead of adding a second registration.
      try { sc.stopScan(pi); } catch (RuntimeException ignored) { }
      int rc = sc.startScan(Collections.singletonList(ibeaconFilter(uuid)), sb.build(), pi);
      // The UUID is stored only when startScan returned 0. After a failure, registerWakeups sees
      // the scan as unregistered and tries again.
      store.setScanUuid(rc == 0 ? uuid : null);
      Log.i(TAG, "sken beaconov s PendingIntent zaregistrovaný (" + reason + "): "
          + "filtrovanie v čipe "
          + (offload ? "áno – FIRST_MATCH/MATCH_LOST" : "nie – ALL_MATCHES")
          + ", úsporný režim, kód " + rc);
    } catch (SecurityException e) {
      Log.w(TAG, "sken beaconov: chýba povolenie (" + e.getMessage() + ")");
    }
  }

  private void stopBeaconScan() {
    PendingIntent pi = scanIntent(PendingIntent.FLAG_NO_CREATE);
    // When the PendingIntent no longer exists, the stored scan UUID is left unchanged.
    if (pi == null) return;
    BluetoothLeScanner sc = scanner();
    if (sc != null) { try { sc.stopScan(pi); } catch (RuntimeException ignored) { } }
    pi.cancel();
    store.setScanUuid(null);
    Log.i(TAG, "sken beaconov zrušený");
  }

  /** Vráti [major, minor] ak patrí výsledok nášmu UUID, inak null. */
  static int[] parseIbeacon(ScanResult r, String uuid) {
    ScanRecord rec = r.getScanRecord();
    if (rec == null || uuid == null) return null;
    byte[] d = rec.getManufacturerSpecificData(0x004C);
    // Requires at least 22 bytes: two fixed leading bytes, 16 UUID bytes, then major at 18 to 19
    // and minor at 20 to 21.
    if (d == null || d.length < 22 || d[0] != 0x02 || d[1] != 0x15) return null;
    ByteBuffer bb = ByteBuffer.wrap(d, 2, 16);
    UUID u = new UUID(bb.getLong(), bb.getLong());
    // Compares with UUID.toString, which is lowercase, so the configured UUID must be stored in
    // lowercase to match.
    if (!uuid.equals(u.toString())) return null;
    // Major and minor are big-endian unsigned 16-bit values; for example, bytes 0x01 0x02 at
    // offsets 18 and 19 give major 258.
    return new int[] { ((d[18] & 0xff) << 8) | (d[19] & 0xff), ((d[20] & 0xff) << 8) | (d[21] & 0xff) };
  }

  /** Spracuje výsledky skenu doručené systémom cez PendingIntent. */
  public List<Future<JSONObject>> onScanIntent(Intent intent) {
    List<Future<JSONObject>> out = new ArrayList<>();
    // A non-zero error code means the system sent no usable results, so the broadcast yields no
    // events.
    int err = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
    if (err != 0) {
      Log.w(TAG, "sken beaconov: chyba systému " + err);
      return out;
    }
    int type = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE,
        ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    ArrayList<ScanResult> results = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult.class)
        : intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
    if (results == null || results.isEmpty()) return out;
    String uuid = store.beaconUuid();
    // Tested as a bit because the offloaded registration combines FIRST_MATCH and MATCH_LOST in
    // one callback type.
    boolean loss = (type & ScanSettings.CALLBACK_TYPE_MATCH_LOST) != 0;
    Log.i(TAG, "zobudenie skenom: "
        + (loss ? "beacon stratený (MATCH_LOST)"
            : (type == ScanSettings.CALLBACK_TYPE_ALL_MATCHES ? "výsledky ALL_MATCHES"
                : "beacon nájdený (FIRST_MATCH)"))
        + ": " + describe(results, store.beaconUuid()));
    if (loss) {
      boolean needsRecheck = false;
      // MATCH_LOST len označí beacon ako stratený; odchod až po rezerve
      synchronized (lock) {
        for (ScanResult r : results) {
          PresenceStore.Seen v = findLocked(r, uuid);
          // A lost result that matches no visible beacon by UUID data or address sets
          // needsRecheck. verifyVisible then checks all visible beacons with an active scan
          // instead of guessing which one left.
          if (v == null) { needsRecheck = true; continue; }
          // A beacon already marked lost keeps its first lostAt, so the two-minute reserve is not
          // extended by repeated MATCH_LOST reports.
          if (v.lostAt > 0) continue;
          markLostLocked(v);
        }
        store.saveVisible(visible);
      }
      if (needsRecheck) {
        verifyVisible("strata neznámej adresy");
      }
      return out;
    }
    List<Sighting> seen = new ArrayList<>();
    Map<String, String> addrs = new HashMap<>();
    Set<String> unresolved = new HashSet<>();
    for (ScanResult r : results) {
      String addr = r.getDevice() != null ? r.getDevice().getAddress() : null;
      // záznam bez iBeacon údajov sa skúsi priradiť podľa adresy už viditeľného beaconu
      int[] mm = parseIbeacon(r, uuid);
      // Some results lack the beacon payload. They are still matched to a visible beacon by device
      // address.
      if (mm == null && addr != null) mm = knownAddress(addr);
      if (mm == null) {
        if (addr != null) unresolved.add(addr);
        continue;
      }
      seen.add(new Sighting(mm[0], mm[1], r.getRssi()));
      if (addr != null) addrs.put(PresenceStore.Seen.key(mm[0], mm[1]), addr);
    }
    if (!unresolved.isEmpty()) {
      // nerozpoznané adresy overí krátky aktívny sken
      long started = System.currentTimeMillis();
      // Blocks this thread for up to RESOLVE_SCAN_MS; the short scan ends early once every
      // unresolved address has been seen.
      Map<String, ScanResult> got = shortScan(uuid, unresolved, RESOLVE_SCAN_MS);
      for (Map.Entry<String, ScanResult> e : got.entrySet()) {
        int[] mm = parseIbeacon(e.getValue(), uuid);
        if (mm == null) continue;
        seen.add(new Sighting(mm[0], mm[1], e.getValue().getRssi()));
        addrs.put(PresenceStore.Seen.key(mm[0], mm[1]), e.getKey());
        Log.i(TAG, "beacon " + mm[0] + ":" + mm[1]
            + " rozpoznaný krátkym skenom za "
            + (System.currentTimeMillis() - started) + " ms");
      }
      if (got.isEmpty()) {
        Log.i(TAG, "krátky sken za " + (RESOLVE_SCAN_MS / 1000)
            + " s nevidel žiadny beacon siete (hľadané " + unresolved + ")");
      }
    }
    // Only ALL_MATCHES deliveries use rolling mode, because only they repeat while the beacon
    // stays in range.
    out.addAll(onBeaconsSeen(seen, addrs, type == ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
    return out;
  }

  /** [major, minor] viditeľného beaconu s danou adresou, inak null. */
  private int[] knownAddress(String addr) {
    synchronized (lock) {
      for (PresenceStore.Seen v : visible.values()) {
        if (addr.equals(v.addr)) return new int[] { v.major, v.minor };
      }
    }
    return null;
  }

  /** Krátky aktívny sken: čaká, kým sa objavia všetky hľadané adresy (wanted),
   * alebo kým neuplynie timeout. Vráti mapu adresa → výsledok. */
  private Map<String, ScanResult> shortScan(String uuid, Set<String> wanted, long timeoutMs) {
    final Map<String, ScanResult> got = new ConcurrentHashMap<>();
    BluetoothLeScanner sc = scanner();
    // Returns an empty map when Bluetooth is off or no UUID is configured, without starting a
    // scan.
    if (sc == null || uuid == null) return got;
    final CountDownLatch done = new CountDownLatch(1);
    ScanCallback cb = new ScanCallback() {
      @Override public void onScanResult(int callbackType, ScanResult r) {
        String a = r.getDevice() != null ? r.getDevice().getAddress() : null;
        if (a == null || parseIbeacon(r, uuid) == null) return;
        // putIfAbsent keeps the first result per address.
        got.putIfAbsent(a, r);
        // With wanted null, as presentNow passes, this never fires, so the wait always lasts the
        // full timeout unless the scan fails.
        if (wanted != null && got.keySet().containsAll(wanted)) done.countDown();
      }
      @Override public void onScanFailed(int errorCode) {
        Log.w(TAG, "krátky sken zlyhal: " + errorCode);
        done.countDown();
      }
    };
    try {
      sc.startScan(Collections.singletonList(ibeaconFilter(uuid)),
          new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
      // The timeout is not treated as an error; whatever arrived before it is returned.
      done.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      Log.w(TAG, "krátky sken: " + e.getClass().getSimpleName() + " " + e.getMessage());
    } finally {
      // Runs in finally so the callback scan is stopped on timeout, interrupt or exception alike.
      try { sc.stopScan(cb); } catch (RuntimeException ignored) { }
    }
    return got;
  }

  /**
   * Log text only: each result as "major:minor", or for foreign records the address, record length
   * and the first 32 record bytes as hex.
   */
  private static String describe(List<ScanResult> results, String uuid) {
    StringBuilder sb = new StringBuilder();
    for (ScanResult r : results) {
      int[] mm = parseIbeacon(r, uuid);
      if (sb.length() > 0) sb.append(", ");
      if (mm != null) sb.append(mm[0]).append(':').append(mm[1]);
      else {
        // neznámy záznam: adresa, dĺžka a prvých 32 bajtov
        sb.append(r.getDevice() != null ? r.getDevice().getAddress() : "?")
          .append(" bez iBeacon údajov, záznam ");
        byte[] raw = r.getScanRecord() == null ? null : r.getScanRecord().getBytes();
        if (raw == null) sb.append("chýba");
        else {
          sb.append(raw.length).append(" B ");
          for (int i = 0; i < Math.min(raw.length, 32); i++) sb.append(String.format("%02x", raw[i]));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Callers must hold lock. Matches first by the parsed major and minor, then falls back to the
   * stored device address.
   */
  private PresenceStore.Seen findLocked(ScanResult r, String uuid) {
    int[] mm = parseIbeacon(r, uuid);
    if (mm != null) return visible.get(PresenceStore.Seen.key(mm[0], mm[1]));
    String addr = r.getDevice() != null ? r.getDevice().getAddress() : null;
    if (addr == null) return null;
    for (PresenceStore.Seen v : visible.values()) {
      if (addr.equals(v.addr)) return v;
    }
    return null;
  }

  // ─── Detekcia prítomnosti beaconov ──────────────────────────────

  /**
   * Spracuje videné beacony: nový → arrive, neprijatý arrive sa opakuje po
   * ARRIVE_RETRY_MS, still_here po STILL_HERE_EVERY_MS. Pri rolling sa
   * odchod posúva po každom videní. addrs je voliteľné.
   */
  public List<Future<JSONObject>> onBeaconsSeen(Collection<Sighting> seen, Map<String, String> addrs,
                                                boolean rolling) {
    List<Future<JSONObject>> out = new ArrayList<>();
    if (!store.enabled() || !store.configured() || store.revoked()) return out;
    long now = System.currentTimeMillis();
    synchronized (lock) {
      for (Sighting s : seen) {
        String k = PresenceStore.Seen.key(s.major, s.minor);
        // RSSI 0 and NO_RSSI are skipped so that the last real reading stays in lastRssi.
        if (s.rssi != Sighting.NO_RSSI && s.rssi != 0) lastRssi.put(k, s.rssi);
        PresenceStore.Seen v = visible.get(k);
        // The address of a known beacon is updated only when the caller supplied one for this key.
        if (addrs != null && addrs.get(k) != null && v != null) v.addr = addrs.get(k);
        // každé videnie nahradí predchádzajúci odložený odchod
        if (rolling) scheduleLost(k, ExistingWorkPolicy.REPLACE, LOST_RESERVE_MS, true);
        if (v == null) {
          v = new PresenceStore.Seen(s.major, s.minor);
          v.firstSeen = now;
          v.lastSeen = now;
          // lastSent is set to now with the first arrive, so a failed arrive is retried no sooner
          // than ARRIVE_RETRY_MS later.
          v.lastSent = now;
          v.addr = addrs == null ? null : addrs.get(k);
          visible.put(k, v);
          out.add(sendBeacon("arrive", v));
          continue;
        }
        // A return after more than 30 s of loss is only logged. Clearing lostAt below is what
        // makes lostReserveElapsed skip the leave.
        if (v.lostAt > 0 && now - v.lostAt > 30_000) {
          Log.i(TAG, "beacon " + k + " znova nájdený po " + (now - v.lostAt) / 1000
              + " s – bez odchodu");
        }
        v.lostAt = 0;
        v.lastSeen = now;
        // Example: an arrive at 0 s fails on the network, so arrived stays false; a sighting at 45
        // s sends nothing, and one at 61 s resends the arrive.
        if (!v.arrived && now - v.lastSent >= ARRIVE_RETRY_MS) {
          v.lastSent = now;
          out.add(sendBeacon("arrive", v));
        } else if (v.arrived && now - v.lastSent >= STILL_HERE_EVERY_MS) {
          v.lastSent = now;
          out.add(sendBeacon("still_here", v));
        }
      }
      store.saveVisible(visible);
    }
    return out;
  }

  /** Videné beacony bez adries a bez posúvania odchodu. */
  public List<Future<JSONObject>> onBeaconsRanged(Collection<Sighting> seen) {
    return onBeaconsSeen(seen, null, false);
  }

  /** Naplánuje odložené spracovanie odchodu beaconu. */
  private void scheduleLost(String key, ExistingWorkPolicy policy, long delay, boolean rolling) {
    // The unique name per beacon key lets the policy decide whether a new request replaces or
    // keeps a pending one. The rolling flag tells lostReserveElapsed which rule to apply.
    WorkManager.getInstance(ctx).enqueueUniqueWork(LOST_TAG + key, policy,
        new OneTimeWorkRequest.Builder(PresenceWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag(LOST_TAG)
            .setInputData(new Data.Builder()
                .putString(PresenceWorker.TASK, PresenceWorker.BEACON_LOST)
                .putString(PresenceWorker.KEY, key)
                .putBoolean(PresenceWorker.ROLLING, rolling)
                .build())
            .build());
  }

  private void cancelLost(String key) {
    WorkManager.getInstance(ctx).cancelUniqueWork(LOST_TAG + key);
  }

  /** Uplynula rezerva odchodu. Pri rolling odchod, ak beacon nebol videný
   * 120 s; inak ho pred odchodom ešte overí krátky sken. */
  Future<JSONObject> lostReserveElapsed(String key, boolean rolling) {
    synchronized (lock) {
      PresenceStore.Seen v = visible.get(key);
      if (v == null) return null;
      long now = System.currentTimeMillis();
      if (rolling) {
        // Rolling mode: any sighting within the last 120 s means the beacon is still present, so
        // no leave is sent.
        if (now - v.lastSeen < LOST_RESERVE_MS) return null;
        Log.i(TAG, "beacon " + key + " sa nevrátil 120 s – odchod");
        return beaconGoneLocked(v.major, v.minor);
      }
      // A MATCH_LOST or verifyVisible loss that has since been cleared by a sighting cancels the
      // leave.
      if (v.lostAt == 0) return null;
      long rest = LOST_RESERVE_MS - (now - v.lostAt);
      // If more than one second of the reserve remains, the job is re-enqueued for the remainder;
      // for example, a loss 90 s ago gives rest 30000 ms, while 119.5 s gives 500 ms and goes on
      // to the confirming scan.
      if (rest > 1000L) {
        scheduleLost(key, ExistingWorkPolicy.APPEND_OR_REPLACE, rest, false);
        return null;
      }
    }
    // The confirming scan runs outside lock because it blocks for RESOLVE_SCAN_MS; the state is
    // then checked again because sightings may have arrived meanwhile.
    Map<String, int[]> present = presentNow();
    synchronized (lock) {
      PresenceStore.Seen v = visible.get(key);
      if (v == null || v.lostAt == 0) return null;
      // A null map (Bluetooth off or no UUID) counts as not present, so the leave is sent.
      if (present != null && present.containsKey(key)) {
        v.lostAt = 0;
        v.lastSeen = System.currentTimeMillis();
        v.addr = addrOf(present.get(key));
        store.saveVisible(visible);
        Log.i(TAG, "beacon " + key + " čip stratil, krátky sken ho vidí – bez odchodu");
        return null;
      }
      Log.i(TAG, "beacon " + key + " sa nevrátil 120 s (potvrdené krátkym skenom) – odchod");
      return beaconGoneLocked(v.major, v.minor);
    }
  }

  private void markLostLocked(PresenceStore.Seen v) {
    v.lostAt = System.currentTimeMillis();
    // KEEP leaves an already pending loss job in place, so the earlier deadline stands.
    scheduleLost(v.key(), ExistingWorkPolicy.KEEP, LOST_RESERVE_MS, false);
  }

  private Map<String, int[]> presentNow() {
    String uuid = store.beaconUuid();
    // Returns null when scanning is impossible, which callers keep apart from an empty map that
    // means the scan saw no beacon.
    if (uuid == null || scanner() == null) return null;
    Map<String, int[]> out = new HashMap<>();
    for (Map.Entry<String, ScanResult> e : shortScan(uuid, null, RESOLVE_SCAN_MS).entrySet()) {
      int[] mm = parseIbeacon(e.getValue(), uuid);
      if (mm != null) {
        out.put(PresenceStore.Seen.key(mm[0], mm[1]), mm);
        // Stores the address for addrOf so callers can refresh Seen.addr after the lock is taken
        // again.
        lastAddr.put(PresenceStore.Seen.key(mm[0], mm[1]), e.getKey());
      }
    }
    return out;
  }

  private String addrOf(int[] mm) {
    return lastAddr.get(PresenceStore.Seen.key(mm[0], mm[1]));
  }

  /** Overí krátkym skenom viditeľné beacony; chýbajúce označí ako stratené. */
  void verifyVisible(String reason) {
    boolean any = false;
    synchronized (lock) {
      // Skips the blocking scan when every visible beacon is already in its loss reserve or none
      // is visible.
      for (PresenceStore.Seen v : visible.values()) if (v.lostAt == 0) any = true;
    }
    if (!any) return;
    Map<String, int[]> present = presentNow();
    if (present == null) return;  // bez UUID alebo s vypnutým Bluetooth
    synchronized (lock) {
      for (PresenceStore.Seen v : visible.values()) {
        if (present.containsKey(v.key())) {
          String a = addrOf(present.get(v.key()));
          if (a != null) v.addr = a;
          // A beacon found by the scan gets a new lastSeen and address; its lostAt is left as it
          // is.
          v.lastSeen = System.currentTimeMillis();
          continue;
        }
        if (v.lostAt > 0) continue;  // rezerva už beží
        markLostLocked(v);
        Log.i(TAG, "beacon " + v.key() + " krátky sken nevidí (" + reason
            + ") – odchod po 120 s bez návratu");
      }
      store.saveVisible(visible);
    }
  }

  /** Okamžitý odchod beaconu. */
  public Future<JSONObject> onBeaconGone(int major, int minor) {
    synchronized (lock) {
      cancelLost(PresenceStore.Seen.key(major, minor));
      Future<JSONObject> f = beaconGoneLocked(major, minor);
      // Never returns null: a beacon that was not visible yields a future already completed with
      // null.
      return f != null ? f : CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Callers must hold lock. The map is saved even when nothing was removed.
   */
  private Future<JSONObject> beaconGoneLocked(int major, int minor) {
    PresenceStore.Seen v = visible.remove(PresenceStore.Seen.key(major, minor));
    store.saveVisible(visible);
    if (v == null) return null;
    return sendBeacon("leave", v);
  }

  private Future<JSONObject> sendBeacon(String kind, PresenceStore.Seen v) {
    return sendBeacon(kind, v, true);
  }

  /** queueOnNetError=false pri opakovanom odoslaní z úlohy WorkManagera. */
  private Future<JSONObject> sendBeacon(String kind, PresenceStore.Seen v, boolean queueOnNetError) {
    String uuid = store.beaconUuid();
    final JSONObject data = new JSONObject();
    final String key = v.key();
    final Integer rssi;
    // Read under lock because lastRssi is a plain HashMap also written from onBeaconsSeen.
    synchronized (lock) { rssi = lastRssi.get(key); }
    try {
      data.put("uuid", uuid).put("major", v.major).put("minor", v.minor);
      if (rssi != null) data.put("rssi", rssi);
      // A leave carries seen_at equal to the last sighting time, so the recorded leave reflects
      // the last sighting rather than the end of the reserve.
      if ("leave".equals(kind)) seenAt(data, v.lastSeen);
    } catch (JSONException ignored) { }
    return sendEvent(kind, "beacon", data, null, r -> {
      if ("leave".equals(kind)) return;
      synchronized (lock) {
        PresenceStore.Seen cur = visible.get(key);
        if (cur == null) return;
        // Only a network failure keeps an arrive unconfirmed. Any server answer, including an HTTP
        // error, sets arrived, which ends the arrive retries and starts the still_here interval.
        if (r.networkError()) {
          if ("arrive".equals(kind)) cur.arrived = false;
        } else cur.arrived = true;
        store.saveVisible(visible);
      }
    }, queueOnNetError);
  }

  /** Sieť je pre aplikáciu zablokovaná (napr. v Doze). */
  private boolean networkBlocked() {
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    if (cm == null) return false;
    @SuppressWarnings("deprecation") NetworkInfo ni = cm.getActiveNetworkInfo();
    // Uses the deprecated NetworkInfo because its BLOCKED detailed state reports that networking
    // is blocked for this app.
    return ni != null && ni.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
  }

  /** Odošle udalosť neskôr úlohou WorkManagera s podmienkou pripojenia k sieti. */
  private void queueSend(String kind, String source, JSONObject data, String venueSlug) {
    // The id makes the unique work name per source, kind and beacon or network; for example, an
    // arrive from beacon 3:7 becomes "zenvedor-send-beacon-arrive-3:7".
    String id = "beacon".equals(source)
        ? data.optInt("major") + ":" + data.optInt("minor")
        : data.optString("ssid");
    OneTimeWorkRequest.Builder b = new OneTimeWorkRequest.Builder(PresenceWorker.class)
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .setInputData(new Data.Builder()
            .putString(PresenceWorker.TASK, PresenceWorker.SEND)
            .putString(PresenceWorker.KIND, kind).putString(PresenceWorker.SOURCE, source)
            .putString(PresenceWorker.DATA, data.toString())
            .putString(PresenceWorker.VENUE, venueSlug)
            .build());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On Android 12 and later the send is expedited, and it falls back to ordinary work when the
      // expedited quota is exhausted.
      b.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    // REPLACE keeps at most one pending send per name, so only the latest data for that event
    // waits for the network.
    WorkManager.getInstance(ctx).enqueueUniqueWork(SEND_PREFIX + source + "-" + kind + "-" + id,
        ExistingWorkPolicy.REPLACE, b.build());
    Log.i(TAG, "udalosť " + source + "/" + kind + " " + id
        + " – sieť nedostupná alebo zablokovaná (Doze), odošle sa úlohou so sieťou");
  }

  /** Opakované odoslanie odloženej udalosti. Vráti null, ak udalosť už
   *  neplatí. */
  Future<JSONObject> resend(String kind, String source, String dataJson, String venueSlug) {
    JSONObject data;
    try { data = new JSONObject(dataJson); } catch (JSONException e) { return null; }
    // Beacon arrive and still_here are rebuilt from the current Seen record, so a beacon that has
    // left or whose arrive was already accepted sends nothing.
    if ("beacon".equals(source) && !"leave".equals(kind)) {
      PresenceStore.Seen v;
      synchronized (lock) {
        v = visible.get(PresenceStore.Seen.key(data.optInt("major"), data.optInt("minor")));
      }
      if (v == null) return null;                                 // beacon už nie je viditeľný
      if ("arrive".equals(kind) && v.arrived) return null;        // príchod už bol prijatý
      return sendBeacon(kind, v, false);
    }
    if ("leave".equals(kind)) {
      if ("wifi".equals(source)) {
        JSONObject active = store.activeWifi();
        String ssidNow = wifiConnected() && hasFineLocation() ? currentSsid() : null;
        // A Wi-Fi leave is dropped when the stored active network or the current SSID equals the
        // one being left.
        if ((active != null && data.optString("ssid").equals(active.optString("ssid")))
            || data.optString("ssid").equals(ssidNow)) {
          Log.i(TAG, "odložený odchod z Wi-Fi " + data.optString("ssid")
              + " zahodený – telefón je späť na sieti");
          return null;
        }
      } else if ("beacon".equals(source)) {
        synchronized (lock) {
          PresenceStore.Seen v = visible.get(PresenceStore.Seen.key(data.optInt("major"),
              data.optInt("minor")));
          // A queued beacon leave is dropped when the beacon is visible again and not in a loss
          // reserve.
          if (v != null && v.lostAt == 0) {
            Log.i(TAG, "odložený odchod beaconu " + v.key()
                + " zahodený – beacon je znova viditeľný");
            return null;
          }
        }
      }
    }
    Done done = null;
    if ("wifi".equals(source) && "arrive".equals(kind)) {
      // Reattaches the Wi-Fi arrival callback so a successful late arrive still records the active
      // network and starts the watch.
      done = wifiArrived(data.optString("ssid"), venueSlug);
    }
    // pri ďalšom neúspechu sa udalosť znova nezaradí do fronty
    return sendEvent(kind, source, data, venueSlug, done, false);
  }

  // ─── Wi-Fi ──────────────────────────────────────────────────────

  private PendingIntent wifiIntent(int extra) {
    Intent i = new Intent(ctx, WifiWakeReceiver.class).setAction(WifiWakeReceiver.ACTION);
    // Request code 2 keeps this separate from the scan PendingIntent. The flags let FLAG_NO_CREATE
    // lookups in stopWifiWake find it.
    return PendingIntent.getBroadcast(ctx, 2, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | extra);
  }

  /** Zaregistruje budenie cez Wi-Fi, ak ešte nie je; pri existujúcom
   * pripojení k Wi-Fi len (voliteľne) skontroluje sieť. */
  void ensureWifiWake(String reason, boolean kickNow) {
    if (!store.enabled() || !store.configured() || store.revoked()) return;
    // The armed flag in the store stands in for a live registration; wifiWakeDelivered and
    // stopWifiWake clear it.
    if (store.wifiArmed()) return;
    // While Wi-Fi is already connected, no callback is registered; checkWifi runs on the executor
    // only when kickNow is true.
    if (wifiConnected()) { if (kickNow) executor.submit(() -> checkWifi(false)); return; }
    startWifiWake(reason);
  }

  /** SSID aktuálnej siete alebo null. */
  private String currentSsid() {
    WifiManager wm = (WifiManager) ctx.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wm == null ? null : wm.getConnectionInfo();
    // Returns null when there is no WifiManager or connection info, or when cleanSsid rejects the
    // value.
    return info == null ? null : cleanSsid(info.getSSID());
  }

  /**
   * Clears the armed flag so the next ensureWifiWake registers the network callback again.
   */
  void wifiWakeDelivered() { store.setWifiArmed(false); }

  private boolean wifiConnected() {
    WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm == null || !wm.isWifiEnabled()) return false;
    @SuppressWarnings("deprecation") WifiInfo info = wm.getConnectionInfo();
    // COMPLETED means the supplicant has finished joining a network, which is the only state
    // treated as connected.
    return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
  }

  private void startWifiWake(String reason) {
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    if (cm == null) return;
    NetworkRequest req = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
    try {
      cm.registerNetworkCallback(req, wifiIntent(0));
      // The flag is set only after registration succeeded; on an exception ensureWifiWake will try
      // again later.
      store.setWifiArmed(true);
      Log.i(TAG, "budenie cez Wi-Fi s PendingIntent zaregistrované (" + reason + ")");
    } catch (RuntimeException e) {
      Log.w(TAG, "budenie cez Wi-Fi: " + e.getClass().getSimpleName());
    }
  }

  private void stopWifiWake() {
    store.setWifiArmed(false);
    PendingIntent pi = wifiIntent(PendingIntent.FLAG_NO_CREATE);
    if (pi == null) return;
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    if (cm != null) { try { cm.unregisterNetworkCallback(pi); } catch (RuntimeException ignored) { } }
    pi.cancel();
  }

  private void scheduleWifiWatch(long delay) {
    // REPLACE keeps one pending wifi_check; each call moves it to the new delay.
    WorkManager.getInstance(ctx).enqueueUniqueWork(WIFI_WATCH, ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(PresenceWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(new Data.Builder()
                .putString(PresenceWorker.TASK, PresenceWorker.WIFI_CHECK).build())
            .build());
  }

  private boolean hasFineLocation() {
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Android vracia <unknown ssid> bez udelenej presnej polohy. */
  static String cleanSsid(String s) {
    if (s == null) return null;
    // Strips one pair of surrounding quotes; for example, "\"Cafe\"" becomes Cafe. Empty,
    // "<unknown ssid>" and "0x" results become null.
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
    return s.isEmpty() || "<unknown ssid>".equals(s) || "0x".equals(s) ? null : s;
  }

  /**
   * Kept in memory only and written under the instance monitor, either in checkWifi or from the
   * wifiArrived callback on the worker thread.
   */
  private long lastWifiStillHere;

  /** Stavový stroj Wi-Fi prítomnosti; synchronized, lebo sa volá z viacerých vlákien. */
  synchronized List<Future<JSONObject>> checkWifi(boolean periodic) {
    List<Future<JSONObject>> out = new ArrayList<>();
    if (!store.enabled() || !store.configured() || store.revoked()) return out;
    boolean connected = false;
    String ssid = null;
    WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm != null && wm.isWifiEnabled()) {
      @SuppressWarnings("deprecation") WifiInfo info = wm.getConnectionInfo();
      connected = info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
      // The SSID is read only with fine location granted; without it ssid stays null even while
      // connected.
      if (hasFineLocation() && info != null) ssid = cleanSsid(info.getSSID());
    }
    JSONObject active = store.activeWifi();
    String activeSsid = active == null ? null : active.optString("ssid", null);
    long now = System.currentTimeMillis();

    // bez známeho SSID sa za aktívnu považuje akákoľvek pripojená Wi-Fi
    boolean stillOnActive = connected && (ssid == null
        ? active != null : ssid.equals(activeSsid));

    if (active != null && !stillOnActive) {
      // odpojenie: odchod až po rezerve bez návratu
      long lostAt = store.wifiLostAt();
      // The first check after a disconnect starts the reserve and schedules a wifi_check for when
      // it ends.
      if (lostAt == 0) {
        store.setWifiLostAt(now);
        scheduleWifiWatch(WIFI_LOST_RESERVE_MS);
        Log.i(TAG, "Wi-Fi " + activeSsid
            + " odpojená – odchod až po 120 s bez návratu");
      } else if (now - lostAt >= WIFI_LOST_RESERVE_MS - 5000) {
        // The leave carries seen_at from the last check that saw the network. The active network
        // is cleared right away, without waiting for the RPC result.
        out.add(sendEvent("leave", "wifi", seenAt(wifiData(activeSsid), store.wifiSeenAt()),
            active.optString("venue"), null));
        store.saveActiveWifi(null);
        store.setWifiLostAt(0);
        active = null;
      } else {
        scheduleWifiWatch(WIFI_LOST_RESERVE_MS - (now - lostAt));
      }
      if (active != null) return out; // rezerva ešte beží
      // After a leave, a connection with a readable SSID continues to the arrive check below, so
      // moving straight to another venue network counts as a new arrival.
      if (!connected || ssid == null) return out;
    }

    if (active != null && stillOnActive) {
      // trvá pripojenie
      store.setWifiSeenAt(now);
      if (store.wifiLostAt() > 0) {  // návrat počas rezervy
        store.setWifiLostAt(0);
        Log.i(TAG, "Wi-Fi " + activeSsid + " znova pripojená – bez odchodu");
      }
      // still_here is sent only from periodic checks, at most once every WIFI_STILL_HERE_EVERY_MS
      // measured from lastWifiStillHere.
      if (periodic && now - lastWifiStillHere >= WIFI_STILL_HERE_EVERY_MS) {
        lastWifiStillHere = now;
        out.add(sendEvent("still_here", "wifi", wifiData(activeSsid),
            active.optString("venue"), null));
      }
      scheduleWifiWatch(WIFI_WATCH_EVERY_MS);
      return out;
    }

    if (!connected || ssid == null) return out;
    // príchod len na sieť priradenú prevádzke
    String venue = store.wifiNetworks().get(ssid);
    // A network with no venue in the configured map produces no event.
    if (venue == null) return out;
    // The active network is saved only by the wifiArrived callback, so every check until then that
    // finds the same venue network sends another arrive.
    out.add(sendEvent("arrive", "wifi", wifiData(ssid), venue, wifiArrived(ssid, venue)));
    return out;
  }

  private Done wifiArrived(String ssid, String venue) {
    return r -> {
      // A 4xx answer also passes here and saves the network, but sendEvent then clears it again
      // because it runs this callback first.
      if (!r.networkError()) {
        try { store.saveActiveWifi(new JSONObject().put("ssid", ssid).put("venue", venue)); }
        catch (JSONException ignored) { }
        store.setWifiLostAt(0);
        lastWifiStillHere = System.currentTimeMillis();
        store.setWifiSeenAt(lastWifiStillHere);
        scheduleWifiWatch(WIFI_WATCH_EVERY_MS);
      }
    };
  }

  private static JSONObject seenAt(JSONObject data, long ms) {
    // seen_at is added only when a timestamp exists, that is when ms is greater than 0.
    if (ms > 0) {
      try { data.put("seen_at", ms); } catch (JSONException ignored) { }
    }
    return data;
  }
  private static JSONObject wifiData(String ssid) {
    JSONObject o = new JSONObject();
    try { o.put("ssid", ssid); } catch (JSONException ignored) { }
    return o;
  }

  // ─── Odoslanie udalosti ─────────────────────────────────────────

  Future<JSONObject> sendEvent(String kind, String source, JSONObject data,
                                       String venueSlug, Done done) {
    // Default form: if the send fails on the network, the event is queued in WorkManager.
    return sendEvent(kind, source, data, venueSlug, done, true);
  }

  Future<JSONObject> sendEvent(String kind, String source, JSONObject data,
                                       String venueSlug, Done done, boolean queueOnNetError) {
    // The endpoint and keys are read at call time, so a send already submitted keeps the values
    // that were current when it was queued.
    final String apiUrl = store.apiUrl();
    final String anon = store.anonKey();
    final String key = store.deviceKey();
    // When the network is reported as blocked, the RPC is not attempted; the event goes to
    // WorkManager and the caller gets a future already completed with null.
    if (queueOnNetError && networkBlocked()) {    // zablokovaná sieť → odoslanie neskôr
      queueSend(kind, source, data, venueSlug);
      return CompletableFuture.completedFuture(null);
    }
    // The task is a Callable, so a JSONException while building the payload or record makes the
    // returned Future fail rather than being caught.
    return executor.submit(() -> {
      JSONObject payload = new JSONObject();
      payload.put("p_key", key).put("p_kind", kind).put("p_source", source)
          .put("p_data", data)
          .put("p_venue_slug", venueSlug == null || venueSlug.isEmpty() ? JSONObject.NULL : venueSlug);
      PresenceHttp.Result r = PresenceHttp.rpc(apiUrl, anon, "presence_device_event", payload);
      if (done != null) {
        // The callback runs on the worker thread before the event record is built. Its runtime
        // exceptions are logged so they cannot stop the record, queueing and revocation handling
        // below.
        try { done.run(r); } catch (RuntimeException e) { Log.w(TAG, "spätné volanie: " + e.getMessage()); }
      }
      JSONObject ev = new JSONObject();
      ev.put("at", iso(System.currentTimeMillis())).put("kind", kind)
          .put("source", source).put("ok", r.ok()).put("status", r.code);
      if ("beacon".equals(source)) {
        ev.put("major", data.optInt("major")).put("minor", data.optInt("minor"));
      } else {
        ev.put("ssid", data.optString("ssid"));
      }
      // A short summary of the latest event (time, kind, source, outcome, venue and zone names) is
      // saved to the store whether the send succeeded or failed.
      JSONObject last = new JSONObject().put("at", ev.getString("at")).put("kind", kind).put("source", source);
      if (r.ok() && r.body != null) {
        ev.put("response", r.body);
        last.put("outcome", r.body.optString("outcome", "ok"));
        JSONObject venue = r.body.optJSONObject("venue");
        JSONObject zone = r.body.optJSONObject("zone");
        if (venue != null) last.put("venue", venue.optString("name"));
        if (zone != null) last.put("zone", zone.optString("name"));
        showWelcome(r.body, apiUrl);
      } else {
        ev.put("error", r.message());
        last.put("outcome", "error").put("error", r.message());
        // queueOnNetError false (from resend and WorkManager retries) stops a failed retry from
        // queueing itself again.
        if (r.networkError() && queueOnNetError) queueSend(kind, source, data, venueSlug);
        // server Wi-Fi udalosť odmietol (4xx okrem odvolaného kľúča) → aktívna sieť sa zabudne
        if ("wifi".equals(source) && !r.networkError() && r.code >= 400 && r.code < 500
            && !r.revokedKey()) {
          store.saveActiveWifi(null);
        }
        if (r.revokedKey()) {
          ev.put("revoked", true);
          onRevoked();
        }
      }
      store.saveLastEvent(last);
      Log.i(TAG, "udalosť " + source + "/" + kind
          + ("beacon".equals(source)
              ? " " + data.optInt("major") + "/" + data.optInt("minor")
                  + (data.has("rssi") ? " rssi " + data.optInt("rssi") : "") : "")
          + " → " + last.optString("outcome") + " (HTTP " + r.code + ")"
          + (r.ok() && r.body != null && r.body.optJSONObject("welcome") != null ? " +privítanie" : ""));
      Listener l = listener;
      // The listener is read once into a local, so a concurrent setListener cannot make it null
      // between the check and the post.
      if (l != null) main.post(() -> l.onPresenceEvent(ev));
      return ev;
    });
  }

  private void onRevoked() {
    store.setRevoked(true);
    // Tracking stops on the main thread without sending leaves, since a revoked key cannot send
    // them.
    main.post(() -> stopTracking(false));
  }

  private static String iso(long ms) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it formats
    // UTC time with milliseconds and a literal Z.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  // ─── Lokálne upozornenie ────────────────────────────────────────

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // The channel name and description are in Czech when the stored language is "cs" and in Slovak
    // otherwise.
    boolean cs = "cs".equals(store.lang());
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
        cs ? "Přivítání v provozovně" : "Privítanie v prevádzke",
        NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription(cs
        ? "Upozornění při příchodu do provozovny Zenvedor (menu dne, odměny)."
        : "Upozornenie pri príchode do prevádzky Zenvedor (denné menu, odmeny).");
    nm.createNotificationChannel(ch);
  }

  private void showWelcome(JSONObject body, String apiUrl) {
    JSONObject welcome = body.optJSONObject("welcome");
    if (welcome == null) return;
    // No channel is created and nothing is posted while notifications for the app are disabled.
    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;  // povolenie v OS
    ensureChannel();
    // The door and zone messages each become a separate notification with its own id, so one does
    // not replace the other.
    for (String part : new String[] { "door", "zone" }) {
      JSONObject w = welcome.optJSONObject(part);
      if (w == null) continue;
      String title = w.optString("title", "");
      String text = w.optString("body", "");
      if (title.isEmpty() && text.isEmpty()) continue;
      String url = safeUrl(apiUrl, w.optString("url", ""));
      // The id is also the PendingIntent request code, so each notification keeps its own URL
      // extra instead of FLAG_UPDATE_CURRENT overwriting the previous one.
      int id = notifId.incrementAndGet();
      Intent open = new Intent(ctx, MainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra(EXTRA_OPEN_URL, url);
      PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_stat_zenvedor)
          .setContentTitle(title)
          .setContentText(text)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
          .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setAutoCancel(true)
          .setContentIntent(pi);
      try {
        NotificationManagerCompat.from(ctx).notify("zenvedor-welcome", id, nb.build());
        Log.i(TAG, "uvítacie upozornenie zobrazené (zenvedor-welcome, id " + id + ")");
      } catch (SecurityException e) {
        Log.w(TAG, "upozornenie: chýba povolenie");
      }
    }
  }

  /** Len relatívna cesta v rámci webu, inak koreň. */
  static String safeUrl(String apiUrl, String rel) {
    // Only a path that starts with a single "/" and contains no backslash is appended to apiUrl;
    // for example, "/menu" gives apiUrl + "/menu", while "//host" or a full address gives apiUrl +
    // "/".
    if (rel == null || !rel.startsWith("/") || rel.startsWith("//") || rel.contains("\\")) {
      return apiUrl + "/";
    }
    return apiUrl + rel;
  }

  // ─── Diagnostika ────────────────────────────────────────────────

  public boolean locationOn() {
    LocationManager lm = ctx.getSystemService(LocationManager.class);
    return lm != null && LocationManagerCompat.isLocationEnabled(lm);
  }
  public boolean batteryRestricted() {
    // Below Android 9 the check does not exist, so the method reports no restriction.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    ActivityManager am = ctx.getSystemService(ActivityManager.class);
    return am != null && am.isBackgroundRestricted();
  }
  public boolean bluetoothOn() {
    try {
      BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
      return bm != null && bm.getAdapter() != null && bm.getAdapter().isEnabled();
    } catch (SecurityException e) { return false; }
  }
  /**
   * Counts every tracked beacon, including those in their loss reserve.
   */
  public int visibleCount() { synchronized (lock) { return visible.size(); } }
}

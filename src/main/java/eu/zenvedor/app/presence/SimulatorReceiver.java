/*
 * Test receiver driven from adb: it checks the extras and runs PresenceSimulator.simulate on its
 * own thread, while goAsync keeps the broadcast open until finish. The "rawscan" action is handled
 * before major and minor are checked, so it needs neither. That path starts an unfiltered
 * low-latency BLE scan, logs matching manufacturer data and counts distinct device addresses. A
 * main-looper handler stops the scan 10 s later.
 */
package eu.zenvedor.app.presence;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Skúšobný prijímač pre adb: simuluje udalosť beaconu (action, major, minor),
// alebo pri action "rawscan" spustí diagnostický sken.
public final class SimulatorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getStringExtra("action");
        if ("rawscan".equals(action)) { rawScan(ctx); return; }
        // The -1 defaults mark a missing extra, so any negative value is rejected together with a
        // null action.
        int major = intent.getIntExtra("major", -1);
        int minor = intent.getIntExtra("minor", -1);
        if (action == null || major < 0 || minor < 0) {
            Log.w(PresenceManager.TAG, "simulátor: chýba action/major/minor");
            return;
        }
        Log.i(PresenceManager.TAG, "simulátor (adb): " + action + " " + major + "/" + minor);
        // onReceive can return while the thread runs; finish sits in finally so the broadcast is
        // closed even when simulate throws.
        PendingResult pr = goAsync();
        new Thread(() -> {
            try { PresenceSimulator.simulate(ctx.getApplicationContext(), action, major, minor); }
            catch (RuntimeException e) { Log.w(PresenceManager.TAG, "simulátor: " + e.getMessage()); }
            finally { pr.finish(); }
        }, "zenvedor-simulator").start();
    }

    // Diagnostika: 10 s sken bez filtra, vypisuje dáta výrobcu Apple (0x4C) a 0xFFFF.
    private static void rawScan(Context ctx) {
        BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
        if (bm == null || bm.getAdapter() == null || bm.getAdapter().getBluetoothLeScanner() == null) {
            Log.w(PresenceManager.TAG, "diagnostika: Bluetooth nie je k dispozícii");
            return;
        }
        // The set drops repeat advertisements, so the final count is distinct addresses. It is
        // synchronized because it is read from the delayed handler as well as written from the
        // callbacks.
        Set<String> zariadenia = Collections.synchronizedSet(new HashSet<>());
        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                zariadenia.add(r.getDevice().getAddress());
                SparseArray<byte[]> data = r.getScanRecord() == null ? null
                        : r.getScanRecord().getManufacturerSpecificData();
                if (data == null) return;
                for (int i = 0; i < data.size(); i++) {
                    int vyrobca = data.keyAt(i);
                    if (vyrobca != 0x4C && vyrobca != 0xFFFF) continue;
                    StringBuilder hex = new StringBuilder();
                    // Each byte becomes two lowercase hex digits, and negative bytes print
                    // unsigned, so byte -1 gives "ff".
                    for (byte b : data.valueAt(i)) hex.append(String.format("%02x", b));
                    Log.i(PresenceManager.TAG, "diagnostika: " + r.getDevice().getAddress()
                            + " rssi " + r.getRssi() + " výrobca " + vyrobca + " " + hex);
                }
            }

            @Override
            public void onScanFailed(int code) {
                Log.w(PresenceManager.TAG, "diagnostika: sken zlyhal " + code);
            }
        };
        BluetoothLeScanner sc = bm.getAdapter().getBluetoothLeScanner();
        // A null filter list means every advertisement reaches the callback.
        sc.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
        Log.i(PresenceManager.TAG, "diagnostika: sken bez filtra 10 s");
        // rawScan returns at once without goAsync. The scan keeps going and is stopped here with
        // the same callback instance that started it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            sc.stopScan(cb);
            Log.i(PresenceManager.TAG, "diagnostika: koniec, zariadení " + zariadenia.size());
        }, 10000L);
    }
}

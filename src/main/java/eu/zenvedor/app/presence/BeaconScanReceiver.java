/*
 * Receives the background scan broadcasts and ignores every other action. It hands the intent to
 * PresenceManager on a worker thread, waits for the sends that produced, and then runs the Wi-Fi
 * presence check. goAsync keeps the broadcast open throughout, and finish releases it.
 */
package eu.zenvedor.app.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Prijíma výsledky skenu z PendingIntentu; spracovanie je v
 * PresenceManager.onScanIntent().
 * goAsync(): drží proces nažive, kým sa odošlú requesty.
 */
public class BeaconScanReceiver extends BroadcastReceiver {

    static final String ACTION = "eu.zenvedor.app.BEACON_SCAN";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // goAsync must be called inside onReceive. The returned PendingResult keeps the broadcast
        // active until finish is called.
        PendingResult pr = goAsync();
        new Thread(() -> {
            // t0 marks when the work began and is passed to Waits.all together with the futures.
            long t0 = System.currentTimeMillis();
            try {
                List<Future<JSONObject>> fs =
                        PresenceManager.get(ctx).onScanIntent(intent);
                // počkať na odoslanie, kým goAsync() drží proces
                Waits.all(fs, t0);
                // Runs only after the sends were awaited, so the Wi-Fi check follows the beacon
                // handling.
                PresenceManager.get(ctx).ensureWifiWake("zobudenie skenom", false);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught and logged here. Either way, the thread
                // reaches finally.
                Log.w(PresenceManager.TAG,
                        "zobudenie skenom: " + e.getClass().getSimpleName() + " " + e.getMessage());
            } finally {
                // Called in finally so the broadcast is always released, even when the work
                // throws.
                pr.finish();
            }
        }, "zenvedor-scan-wake").start();
    }
}

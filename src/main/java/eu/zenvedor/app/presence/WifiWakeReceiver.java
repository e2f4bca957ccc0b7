/*
 * Handles the custom wake broadcast on a background thread kept alive by goAsync. It calls
 * PresenceManager in a fixed order: mark the wake as delivered, refresh the beacon scan, check
 * Wi-Fi, then re-arm the wake with ensureWifiWake.
 */
package eu.zenvedor.app.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

// Po zobudení pri pripojení na Wi-Fi obnoví sken beaconov, skontroluje Wi-Fi a znova naplánuje budík.
public class WifiWakeReceiver extends BroadcastReceiver {
    static final String ACTION = "eu.zenvedor.app.WIFI_WAKE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Other actions are ignored without opening goAsync.
        if (!ACTION.equals(intent.getAction())) return;
        PendingResult pr = goAsync();
        new Thread(() -> {
            // Taken before the optional 3 s pause, so that pause counts against the shared 25 s
            // budget.
            long t0 = System.currentTimeMillis();
            try {
                Log.i(PresenceManager.TAG, "zobudenie: pripojenie na Wi-Fi");
                PresenceManager.get(ctx).wifiWakeDelivered();
                PresenceManager.get(ctx).refreshBeaconScan("zobudenie Wi-Fi");
                List<Future<JSONObject>> fs =
                        PresenceManager.get(ctx).checkWifi(false);
                if (fs.isEmpty()) {
                    // Bez výsledku ešte raz po krátkej pauze.
                    Thread.sleep(3000);
                    fs = PresenceManager.get(ctx).checkWifi(false);
                }
                Waits.all(fs, t0);
                PresenceManager.get(ctx).ensureWifiWake("po zobudení Wi-Fi", false);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; finish still runs in finally.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Log.w(PresenceManager.TAG, "zobudenie Wi-Fi: " + e.getClass().getSimpleName()
                        + " " + e.getMessage());
            } finally { pr.finish(); }
        }, "zenvedor-wifi-wake").start();
    }
}

/*
 * Runs one presence job per WorkManager execution, chosen by the "task" input string, and hands
 * the real work to the shared PresenceManager. Beacon-loss and Wi-Fi checks give futures that are
 * awaited within the shared Waits budget counted from t0, while the resend path waits on its
 * single future itself to choose between retry and success. A missing or unknown task falls
 * through to the blocking periodic routine. Every path that doesn't return early calls
 * ensureWifiWake before reporting success.
 */
package eu.zenvedor.app.presence;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Úlohy prítomnosti podľa vstupu "task": strata beaconu, opätovné odoslanie, kontrola Wi-Fi,
// inak periodická údržba.
public class PresenceWorker extends Worker {

    /**
     * Input-data keys and task values; whoever builds the work request must use these same
     * strings.
     */
    static final String TASK = "task";
    static final String MAINTENANCE = "maintenance";
    static final String BEACON_LOST = "beacon_lost";
    static final String SEND = "send";
    static final String WIFI_CHECK = "wifi_check";
    static final String ROLLING = "rolling";
    static final String KEY = "key";
    static final String KIND = "kind";
    static final String SOURCE = "source";
    static final String DATA = "data";
    static final String VENUE = "venue";

    public PresenceWorker(Context ctx, WorkerParameters p) {
        super(ctx, p);
    }

    @Override
    public ListenableWorker.Result doWork() {
        PresenceManager m = PresenceManager.get(getApplicationContext());
        String task = getInputData().getString(TASK);
        // Taken before any manager call, so the 25 s budget also covers the time spent starting
        // the work.
        long t0 = System.currentTimeMillis();
        if (BEACON_LOST.equals(task)) {
            Future<JSONObject> f = m.lostReserveElapsed(
                    getInputData().getString(KEY), getInputData().getBoolean(ROLLING, false));
            // A null future becomes an empty list, so Waits.all returns at once.
            Waits.all(f == null ? Collections.<Future<JSONObject>>emptyList()
                    : Collections.singletonList(f), t0);
        } else if (SEND.equals(task)) {
            Future<JSONObject> f = m.resend(getInputData().getString(KIND),
                    getInputData().getString(SOURCE), getInputData().getString(DATA),
                    getInputData().getString(VENUE));
            // With no future there is nothing to wait on, so the job ends as a success and skips
            // ensureWifiWake.
            if (f == null) {
                return Result.success();
            }
            try {
                JSONObject ev = f.get(Waits.BUDGET_MS, TimeUnit.MILLISECONDS);
                // Neúspech bez HTTP stavu (sieť nedostupná) sa skúša znova, najviac 5 pokusov.
                if (ev != null && !ev.optBoolean("ok") && ev.optInt("status") == 0
                        && getRunAttemptCount() < 5) return Result.retry();
            } catch (Exception e) {
                // Attempt counts start at 0, so counts 0 to 4 retry and the run with count 5 gives
                // up as a success instead of retrying forever.
                return getRunAttemptCount() < 5 ? Result.retry() : Result.success();
            }
        } else if (WIFI_CHECK.equals(task)) {
            List<Future<JSONObject>> fs = m.checkWifi(true);
            Waits.all(fs, t0);
        } else {
            m.periodicBlocking();
        }
        m.ensureWifiWake("úloha " + task, false);
        return Result.success();
    }
}

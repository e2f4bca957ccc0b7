/*
 * Waits on a list of futures one after another under a single 25 s deadline counted from a start
 * time the caller supplies.
 */
package eu.zenvedor.app.presence;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class Waits {

    static final long BUDGET_MS = 25000L;

    private Waits() {}

    // Čaká postupne na úlohy, spolu najviac BUDGET_MS od t0.
    static void all(List<? extends Future<?>> fs, long t0) {
        for (Future<?> f : fs) {
            if (f == null) continue;
            // If t0 was 10 s ago, this future gets 15000 ms, and each later one gets whatever is
            // left.
            long left = BUDGET_MS - (System.currentTimeMillis() - t0);
            // Once the budget is spent, the remaining futures are not awaited at all.
            if (left <= 0) return;
            try { f.get(left, TimeUnit.MILLISECONDS); }
            catch (Exception e) { /* chyba alebo timeout jednej úlohy sa ignoruje */ }
        }
    }
}

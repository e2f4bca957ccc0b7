/*
 * Feeds fake beacon events into PresenceManager in debug builds, and is called reflectively by the
 * plugin. Enter reports a single ranged sighting of the given major and minor. Leave reports that
 * beacon as gone. Both return the futures of the sends the manager started.
 */
package eu.zenvedor.app.presence;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Simulácia beaconov pre ladiace zostavenie:
 * enter = beacon zachytený; leave = beacon zmizol.
 */
public final class PresenceSimulator {

    private PresenceSimulator() {}

    /** Spustí simuláciu a vráti budúce výsledky odoslaných eventov. */
    public static List<Future<JSONObject>> simulate(
            Context ctx, String action, int major, int minor) {
        PresenceManager m = PresenceManager.get(ctx);
        if ("enter".equals(action)) {
            return m.onBeaconsRanged(Collections.singletonList(
                    new PresenceManager.Sighting(major, minor)));
        } else if ("leave".equals(action)) {
            List<Future<JSONObject>> out = new ArrayList<>();
            out.add(m.onBeaconGone(major, minor));
            return out;
        }
        // The plugin checks action before invoking, so this throw is never reached through its
        // simulate method.
        throw new IllegalArgumentException("action musí byť enter alebo leave");
    }
}

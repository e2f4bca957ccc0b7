/*
 * Exposes presence tracking to the web layer as the ZenvedorPresence Capacitor plugin. It validates
 * and stores credentials, turns tracking on or off, and reports a status snapshot. It chains the
 * permission prompts one after another and opens system settings screens. In debug builds it
 * drives the simulator by reflection. All work goes through the shared PresenceManager and its
 * PresenceStore, and manager events are forwarded to JS as presenceEvent. Blocking waits on
 * futures run on dedicated threads, while starting tracking and resolving calls happen on the main
 * thread.
 */
package eu.zenvedor.app.presence;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Capacitor plugin ZenvedorPresence (JS↔natívne). */
@CapacitorPlugin(
        name = "ZenvedorPresence",
        permissions = {
                @Permission(alias = ZenvedorPresencePlugin.LOCATION, strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }),
                @Permission(alias = ZenvedorPresencePlugin.BACKGROUND,
                        strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
                @Permission(alias = ZenvedorPresencePlugin.BLUETOOTH,
                        strings = { Manifest.permission.BLUETOOTH_SCAN }),
                @Permission(alias = ZenvedorPresencePlugin.NOTIFICATIONS,
                        strings = { Manifest.permission.POST_NOTIFICATIONS })
        })
public class ZenvedorPresencePlugin extends Plugin {

    // These aliases must match the @Permission aliases above. They are also the keys of the
    // permissions object in status.
    static final String LOCATION = "location";
    static final String BACKGROUND = "background";
    static final String BLUETOOTH = "bluetooth";
    static final String NOTIFICATIONS = "notifications";

    // The simulator class is looked up by name at runtime. If it is absent, simulate reports
    // unimplemented.
    private static final String SIMULATOR = "eu.zenvedor.app.presence.PresenceSimulator";

    // Set in load(). Every plugin method relies on load having run first.
    private PresenceManager manager;

    @Override
    public void load() {
        manager = PresenceManager.get(getContext());
        // Each manager event is converted to a JSObject for JS listeners. An event that fails
        // conversion is sent as an empty object.
        manager.setListener(ev ->
                notifyListeners("presenceEvent", toJS(ev)));
    }

    @Override
    protected void handleOnResume() {
        // obnoviť konfiguráciu zo servera, ak je staršia ako 10 min
        if (manager != null) manager.refreshConfigIfOlder(PresenceManager.CONFIG_RESUME_AGE_MS);
    }

    @Override
    protected void handleOnDestroy() {
        // aktivita končí – odpojiť listener; nová inštancia si ho nastaví v load()
        if (manager != null) manager.setListener(null);
    }

    /** {apiUrl, anonKey, deviceKey, lang?} */
    @PluginMethod
    public void configure(PluginCall call) {
        String apiUrl = call.getString("apiUrl");
        String anonKey = call.getString("anonKey");
        String deviceKey = call.getString("deviceKey");
        String lang = call.getString("lang", "sk");
        if (apiUrl == null || !apiUrl.startsWith("https://")) {
            call.reject("apiUrl musí byť https adresa", "INVALID");
            return;
        }
        if (anonKey == null || anonKey.isEmpty()) {
            call.reject("Chýba anonKey", "INVALID");
            return;
        }
        // The device key must be gpd_ followed by exactly 48 lowercase hex digits, 52 characters
        // in all. Uppercase hex digits fail.
        if (deviceKey == null || !deviceKey.matches("^gpd_[0-9a-f]{48}$")) {
            call.reject("Neplatný kľúč zariadenia", "INVALID");
            return;
        }
        // Credentials are saved before refreshConfig is called, so the fetch runs with the new
        // values.
        manager.store.saveCredentials(apiUrl, anonKey, deviceKey, lang);
        Future<PresenceHttp.Result> f = manager.refreshConfig();
        new Thread(() -> {
            String configError = null;
            try {
                // The wait happens off the calling thread, for up to 40 s. A timeout or
                // interruption is reported as the exception class name, such as TimeoutException.
                PresenceHttp.Result r = f.get(40, TimeUnit.SECONDS);
                if (!r.ok()) configError = r.message();
            } catch (Exception e) {
                configError = e.getClass().getSimpleName();
            }
            final String err = configError;
            getBridge().executeOnMainThread(() -> {
                // A start is attempted even when the config fetch failed. The call always
                // resolves, with configError added when there was an error.
                manager.startIfReady();
                JSObject st = status();
                if (err != null) st.put("configError", err);
                // chyba načítania konfigurácie sa vráti spolu so stavom
                call.resolve(st);
            });
        }, "zenvedor-presence-configure").start();
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        Boolean on = call.getBoolean("enabled");
        if (on == null) { call.reject("Chýba enabled", "INVALID"); return; }
        // The flag is persisted before the thread hop, so both startIfReady and status() see the
        // new value.
        manager.store.setEnabled(on);
        // spustiť/zastaviť sledovanie na hlavnom vlákne, až potom resolve so stavom
        getBridge().executeOnMainThread(() -> {
            if (on) manager.startIfReady(); else manager.stopTracking(true);
            call.resolve(status());
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(status()); }

    // Builds a fresh snapshot on every call from the store and the manager. lastEvent is included
    // only when one is saved and parses.
    private JSObject status() {
        PresenceStore s = manager.store;
        JSObject o = new JSObject();
        o.put("enabled", s.enabled());
        o.put("configured", s.configured());
        o.put("revoked", s.revoked());
        o.put("platform", "android");
        o.put("debug", manager.isDebugBuild());
        o.put("bluetoothOn", manager.bluetoothOn());
        o.put("locationOn", manager.locationOn());
        o.put("batteryRestricted", manager.batteryRestricted());
        o.put("offloadedFiltering", manager.offloadedFiltering());
        o.put("visibleBeacons", manager.visibleCount());

        JSObject p = new JSObject();
        p.put(LOCATION, state(LOCATION));
        p.put(BACKGROUND, state(BACKGROUND));
        p.put(BLUETOOTH, state(BLUETOOTH));
        p.put(NOTIFICATIONS, state(NOTIFICATIONS));
        o.put("permissions", p);

        JSONObject last = s.lastEvent();
        if (last != null) o.put("lastEvent", toJS(last));
        return o;
    }

    // Maps an alias to granted, denied or prompt, and substitutes for permissions that older SDKs
    // lack. Below Q, background follows foreground location. Below S, Bluetooth scan counts as
    // granted. Below Tiramisu, notifications reflect the app's notification switch. For example,
    // on SDK 28, background returns whatever location returns.
    private String state(String alias) {
        int sdk = Build.VERSION.SDK_INT;
        if (BACKGROUND.equals(alias) && sdk < Build.VERSION_CODES.Q) alias = LOCATION;
        if (BLUETOOTH.equals(alias) && sdk < Build.VERSION_CODES.S) return "granted";
        if (NOTIFICATIONS.equals(alias) && sdk < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                    ? "granted" : "denied";
        }
        PermissionState ps = getPermissionState(alias);
        // Any other state, including prompt with rationale, maps to prompt.
        return ps == PermissionState.GRANTED ? "granted"
                : ps == PermissionState.DENIED ? "denied" : "prompt";
    }

    /** Dialógy nastupujú na seba, každý ako samostatná systémová prezentácia. */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Starts the chain location, then background, then Bluetooth, then notifications. Each
        // step either requests its alias and continues in the named callback, or calls the next
        // step directly. The call resolves once, at the end.
        if (!"granted".equals(state(LOCATION))) {
            requestPermissionForAlias(LOCATION, call, "afterLocation");
        } else {
            afterLocation(call);
        }
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        // Background location is requested only after foreground location is granted. If location
        // was denied, this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && "granted".equals(state(LOCATION)) && !"granted".equals(state(BACKGROUND))) {
            requestPermissionForAlias(BACKGROUND, call, "afterBackground");
        } else {
            afterBackground(call);
        }
    }

    @PermissionCallback
    private void afterBackground(PluginCall call) {
        // Bluetooth scan is requested only from S upward, and only if it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !"granted".equals(state(BLUETOOTH))) {
            requestPermissionForAlias(BLUETOOTH, call, "afterBluetooth");
        } else {
            afterBluetooth(call);
        }
    }

    @PermissionCallback
    private void afterBluetooth(PluginCall call) {
        // Notifications are requested only from Tiramisu upward, and only if they are not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !"granted".equals(state(NOTIFICATIONS))) {
            requestPermissionForAlias(NOTIFICATIONS, call, "afterNotifications");
        } else {
            afterNotifications(call);
        }
    }

    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        // po vyžiadaní oprávnení hneď spustiť sledovanie
        getBridge().executeOnMainThread(() -> {
            // Runs whatever the user granted or denied. The call resolves with the resulting
            // status.
            manager.startIfReady();
            call.resolve(status());
        });
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Unknown targets open the app details page, as do notifications, app and battery.
        String target = call.getString("target", "app");
        Uri pkg = Uri.fromParts("package", getContext().getPackageName(), null);
        Intent i;
        switch (target) {
            case "location": i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); break;
            case "bluetooth": i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS); break;
            case "battery": i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg); break;
            case "notifications":
            case "app":
            default: i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg); break;
        }
        // NEW_TASK lets startActivity work even when the context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the chosen screen, the app details page opens instead.
            getContext().startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    /**
     * DEBUG simulátor – len v ladiacom zostavení; inak vráti unimplemented.
     * {action:"enter"|"leave", major, minor}
     */
    @PluginMethod
    public void simulate(PluginCall call) {
        final Method sim;
        try {
            // In a release build, this takes the same unimplemented path as a missing class.
            if (!manager.isDebugBuild()) throw new ClassNotFoundException("release");
            sim = Class.forName(SIMULATOR).getMethod("simulate",
                    Context.class, String.class, int.class, int.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            call.unimplemented("Simulácia je len v ladiacom zostavení.");
            return;
        }
        String action = call.getString("action");
        Integer major = call.getInt("major");
        Integer minor = call.getInt("minor");
        // Validation runs in this order: action, then major and minor in the range 0–65535, then
        // configuration, then the enabled flag. The first failure rejects the call.
        if (!"enter".equals(action) && !"leave".equals(action)) {
            call.reject("action: enter | leave", "INVALID");
            return;
        } else if (major == null || minor == null
                || major < 0 || major > 65535 || minor < 0 || minor > 65535) {
            call.reject("major/minor 0–65535", "INVALID");
            return;
        } else if (!manager.store.configured() || manager.store.beaconUuid() == null) {
            call.reject("Najprv configure() (chýba konfigurácia zo servera).", "NOT_CONFIGURED");
            return;
        } else if (!manager.store.enabled()) {
            call.reject("Sledovanie je vypnuté – setEnabled({enabled:true}).", "DISABLED");
            return;
        }
        final List<?> futures;
        try {
            futures = (List<?>) sim.invoke(null, getContext(), action, major, minor);
        } catch (IllegalAccessException | InvocationTargetException e) {
            call.reject("Simulácia zlyhala: " + e.getClass().getSimpleName(), "ERROR");
            return;
        }
        // čakať na výsledky odoslania mimo UI vlákna
        new Thread(() -> {
            JSONArray events = new JSONArray();
            String error = null;
            // Each future is awaited in turn for up to 40 s, so the total wait can reach 40 s per
            // future. A failed or timed-out send is reported as error; null results are skipped.
            for (Object f : futures) {
                try {
                    Object ev = ((Future<?>) f).get(40, TimeUnit.SECONDS);
                    if (ev != null) events.put(ev);
                } catch (Exception e) {
                    // neúspešné odoslanie sa oznámi volajúcemu
                    error = String.valueOf(e.getCause() != null ? e.getCause() : e);
                }
            }
            JSObject res = new JSObject();
            res.put("events", events);
            // A failed send is reported as error; when no events came back and none failed, a note
            // explaining why is added, chosen by the action.
            if (error != null) res.put("error", error);
            else if (events.length() == 0) {
                res.put("note", "enter".equals(action)
                        ? "Nič sa neodoslalo: beacon je už viditeľný (still_here najviac raz za 5 min)."
                        : "Nič sa neodoslalo: beacon nebol viditeľný.");
            }
            call.resolve(res);
        }, "zenvedor-presence-simulate").start();
    }

    private static JSObject toJS(JSONObject o) {
        // A conversion failure yields an empty object instead of an exception.
        try { return JSObject.fromJSONObject(o); } catch (JSONException e) { return new JSObject(); }
    }
}

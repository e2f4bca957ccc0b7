/*
 * Persists all presence state in one private SharedPreferences file. This covers credentials, the
 * enabled and revoked flags, the server config JSON with its save time, the last event, Wi-Fi
 * bookkeeping and the visible-beacon map. JSON values are stored as strings and parsed again on
 * every read, so each accessor builds a new object, and unparseable data reads as null. Most
 * writes use apply(), while the scan UUID, Wi-Fi and visible-beacon writes use commit(), so they
 * are on disk before the call returns.
 */
package eu.zenvedor.app.presence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perzistentný stav presence v SharedPreferences.
 */
public final class PresenceStore {

    private static final String PREFS = "zenvedor_presence";
    private static final String K_API_URL = "apiUrl";
    private static final String K_ANON_KEY = "anonKey";
    private static final String K_DEVICE_KEY = "deviceKey";
    private static final String K_LANG = "lang";
    private static final String K_ENABLED = "enabled";
    private static final String K_REVOKED = "revoked";
    private static final String K_CONFIG = "config";
    private static final String K_CONFIG_AT = "configAt";
    private static final String K_LAST_EVENT = "lastEvent";
    private static final String K_WIFI = "activeWifi";
    private static final String K_VISIBLE = "visibleBeacons";

    private final SharedPreferences prefs;

    PresenceStore(Context ctx) {
        // Uses the application context, so the store does not hold on to an activity.
        prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.contains("fastMode")) prefs.edit().remove("fastMode").apply(); // odstrániť starý kľúč
    }

    // --- credentials + stav --------------------------------------------------------

    public String apiUrl() { return prefs.getString(K_API_URL, null); }
    public String anonKey() { return prefs.getString(K_ANON_KEY, null); }
    public String deviceKey() { return prefs.getString(K_DEVICE_KEY, null); }
    /**
     * Defaults to sk when no language is stored.
     */
    public String lang() { return prefs.getString(K_LANG, "sk"); }
    public boolean enabled() { return prefs.getBoolean(K_ENABLED, false); }

    /** Uložené UUID skenu (null = žiadne). */
    public String scanUuid() { return prefs.getString("scanUuid", null); }
    /**
     * Passing null removes the key, so scanUuid() returns null again.
     */
    public void setScanUuid(String u) {
        SharedPreferences.Editor e = prefs.edit();
        if (u == null) e.remove("scanUuid"); else e.putString("scanUuid", u);
        // commit() writes synchronously before returning.
        e.commit();
    }

    /** Čas straty Wi-Fi (ms), predvolene 0. */
    public long wifiLostAt() { return prefs.getLong("wifiLostAt", 0); }
    public void setWifiLostAt(long t) { prefs.edit().putLong("wifiLostAt", t).commit(); }

    /** Čas, keď bola Wi-Fi naposledy videná (ms), predvolene 0. */
    public long wifiSeenAt() { return prefs.getLong("wifiSeenAt", 0); }
    public void setWifiSeenAt(long t) { prefs.edit().putLong("wifiSeenAt", t).commit(); }

    public boolean wifiArmed() { return prefs.getBoolean("wifiArmed", false); }
    public void setWifiArmed(boolean a) {
        prefs.edit().putBoolean("wifiArmed", a).commit();
    }

    /** Kľúč zariadenia bol zrušený. */
    public boolean revoked() { return prefs.getBoolean(K_REVOKED, false); }

    /** Sú uložené apiUrl, anonKey aj deviceKey. */
    public boolean configured() {
        // Empty strings count as missing. For example, an empty anonKey makes this false.
        return notEmpty(apiUrl()) && notEmpty(anonKey()) && notEmpty(deviceKey());
    }

    /**
     * Shares this object's lock with visible() and saveVisible(). deviceKey must be non-null,
     * because equals is called on it.
     */
    public synchronized void saveCredentials(String apiUrl, String anonKey, String deviceKey, String lang) {
        SharedPreferences.Editor e = prefs.edit()
                .putString(K_API_URL, stripSlash(apiUrl))
                .putString(K_ANON_KEY, anonKey)
                .putString(K_LANG, "cs".equals(lang) ? "cs" : "sk");
        // nový kľúč zariadenia: zrušiť revokáciu a uložený stav beaconov a Wi-Fi
        if (!deviceKey.equals(deviceKey())) {
            // A repeated call with the same device key leaves revocation, visible beacons and the
            // active Wi-Fi untouched.
            e.putString(K_DEVICE_KEY, deviceKey)
             .putBoolean(K_REVOKED, false)
             .remove(K_VISIBLE)
             .remove(K_WIFI);
        }
        e.apply();
    }

    public void setEnabled(boolean on) { prefs.edit().putBoolean(K_ENABLED, on).apply(); }
    public void setRevoked(boolean revoked) { prefs.edit().putBoolean(K_REVOKED, revoked).apply(); }

    // --- konfigurácia zo servera ---------------------------------------------------

    public JSONObject config() { return parse(prefs.getString(K_CONFIG, null)); }
    public long configAt() { return prefs.getLong(K_CONFIG_AT, 0); }

    public void saveConfig(JSONObject cfg) {
        // Stamps configAt with the current wall-clock time. configAt() returns it, and age checks
        // compare against it.
        prefs.edit()
                .putString(K_CONFIG, cfg.toString())
                .putLong(K_CONFIG_AT, System.currentTimeMillis())
                .apply();
    }

    /** Spoločné UUID všetkých beaconov (config). null = ešte nenakonfigurované. */
    public String beaconUuid() {
        // A missing config, a missing key or an empty value all give null. Any other value is
        // lower-cased with Locale.ROOT.
        JSONObject c = config();
        String u = c == null ? null : c.optString("beacon_uuid", null);
        return notEmpty(u) ? u.toLowerCase(Locale.ROOT) : null;
    }

    // --- posledný event ------------------------------------------------------------

    public JSONObject lastEvent() { return parse(prefs.getString(K_LAST_EVENT, null)); }
    public void saveLastEvent(JSONObject ev) {
        prefs.edit().putString(K_LAST_EVENT, ev.toString()).apply();
    }

    // --- stav viditeľných beaconov -------------------------------------------------

    public static final class Seen {
        /**
         * One beacon's tracking record. It lives in the visible map under its major:minor key.
         */
        public final int major;
        public final int minor;
        public long firstSeen;
        public long lastSeen;
        public long lastSent;   // ms, 0 = nikdy poslané
        public boolean arrived;
        public long lostAt;     // 0 = beacon nie je stratený
        public String addr;     // adresa zariadenia, null = neznáma

        Seen(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public String key() {
            return key(major, minor);
        }

        /**
         * For example, major 12 and minor 7 give 12:7. This is also the key that visible() and
         * saveVisible() use.
         */
        public static String key(int major, int minor) {
            return major + ":" + minor;
        }

        JSONObject toJson() throws JSONException {
            // A null addr is written as an empty string, and fromJson turns that back into null.
            return new JSONObject()
                    .put("major", major).put("minor", minor)
                    .put("first", firstSeen).put("last", lastSeen)
                    .put("sent", lastSent).put("arrived", arrived)
                    .put("lost", lostAt)
                    .put("addr", addr == null ? "" : addr); // "" = bez adresy
        }

        static Seen fromJson(JSONObject o) {
            // Missing fields default to 0 or false through the opt getters, so partial records
            // still load.
            Seen s = new Seen(o.optInt("major"), o.optInt("minor"));
            s.firstSeen = o.optLong("first");
            s.lastSeen = o.optLong("last");
            s.lastSent = o.optLong("sent");
            s.arrived = o.optBoolean("arrived");
            s.lostAt = o.optLong("lost");
            String a = o.optString("addr", "");
            s.addr = a.isEmpty() ? null : a;
            return s;
        }
    }

    /** Mutable záznamy. */
    public synchronized Map<String, Seen> visible() {
        // Returns an empty map when nothing is stored or the JSON fails to parse. Entries that are
        // not objects are skipped. Changes to the returned records persist only after the map is
        // passed to saveVisible.
        Map<String, Seen> out = new LinkedHashMap<>();
        JSONObject o = parse(prefs.getString(K_VISIBLE, null));
        if (o == null) return out;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject b = o.optJSONObject(k);
            if (b != null) out.put(k, Seen.fromJson(b));
        }
        return out;
    }

    public synchronized void saveVisible(Map<String, Seen> map) {
        // Rewrites the whole map. Each entry is keyed by its own major:minor, so two records with
        // the same pair collapse into the last one.
        JSONObject o = new JSONObject();
        try {
            for (Seen s : map.values()) o.put(s.key(), s.toJson());
        } catch (JSONException ignored) {
        }
        // commit(): zapísať hneď, aby sa stav nestratil pri ukončení procesu
        prefs.edit().putString(K_VISIBLE, o.toString()).commit();
    }

    // --- aktívna Wi-Fi -------------------------------------------------------------

    public JSONObject activeWifi() { return parse(prefs.getString(K_WIFI, null)); }
    public void saveActiveWifi(JSONObject w) {
        // null removes the entry, so activeWifi() returns null afterwards.
        if (w == null) {
            prefs.edit().remove(K_WIFI).commit();
        } else {
            prefs.edit().putString(K_WIFI, w.toString()).commit();
        }
    }

    // --- parsovanie configu --------------------------------------------------------

    /** SSID → venue. */
    public Map<String, String> wifiNetworks() {
        // Reads the config's wifi array. Entries missing ssid or venue are skipped, and a repeated
        // SSID keeps the last venue.
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject c = config();
        JSONArray arr = c == null ? null : c.optJSONArray("wifi");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject w = arr.optJSONObject(i);
            if (w == null) continue;
            if (notEmpty(w.optString("ssid")) && notEmpty(w.optString("venue"))) {
                out.put(w.optString("ssid"), w.optString("venue"));
            }
        }
        return out;
    }

    /** Majory prevádzok z konfigurácie. */
    public Set<Integer> beaconMajors() {
        // Venues without a major key are skipped, and duplicate majors collapse in the set.
        Set<Integer> out = new HashSet<>();
        JSONObject c = config();
        JSONArray arr = c == null ? null : c.optJSONArray("venues");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject v = arr.optJSONObject(i);
            if (v != null && v.has("major")) out.add(v.optInt("major"));
        }
        return out;
    }

    /**
     * True only when a stored config string parses.
     */
    public boolean hasConfig() { return config() != null; }

    // --- helpers -------------------------------------------------------------------

    static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Removes every trailing slash, so a string made only of slashes becomes empty.
     */
    private static String stripSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Both null and malformed JSON yield null, so callers treat corrupt data as absent.
     */
    private static JSONObject parse(String s) {
        if (s == null) return null;
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }
}

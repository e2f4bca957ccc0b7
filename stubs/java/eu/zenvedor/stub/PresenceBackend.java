/*
 * Stand-in for the presence backend (not the app's code; the real one can't be had here). An HTTPS
 * server on this machine's loopback that answers the two RPCs as PresenceHttp calls them
 * (POST /rest/v1/rpc/<fn>, anon key in the apikey header), from the data file
 * stubs/backend-data.json: device keys (one revoked), venues with beacon major, zones by minor,
 * Wi-Fi networks and welcome texts. It keeps each device's presence per venue in memory.
 * Its certificate is made at start by the JDK's keytool; clientSocketFactory() trusts it.
 */
package eu.zenvedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start has keytool write a temporary PKCS12 store and loads it, and the constructor serves TLS
 * with that key on a free loopback port, routing paths under /rest/v1/rpc/ to handle. handle
 * answers 405 for a non-POST, 401 for a wrong apikey and 400 on any JSONException before rpc runs;
 * rpc is synchronized, so presence updates do not interleave. event finds the venue by beacon UUID
 * and major, or by Wi-Fi slug and listed SSID, then adds or removes one unit in that device's set
 * for the venue. Whether the set was empty before and after decides the outcome, and welcome texts
 * come only on an arrive that added its unit.
 */
public final class PresenceBackend implements AutoCloseable {

    private static final char[] PASSWORD = "stub-backend".toCharArray();

    private final JSONObject data;
    private final KeyStore keys;
    private final HttpsServer server;
    /** device key → venue slug → what is present there (beacon:major:minor or wifi:ssid). */
    private final Map<String, Map<String, Set<String>>> presence = new HashMap<>();

    private PresenceBackend(JSONObject data, KeyStore keys) throws Exception {
        this.data = data;
        this.keys = keys;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/v1/rpc/", this::handle);
        server.start();
    }

    /** Starts the server on a free loopback port with the data file given. */
    public static PresenceBackend start(Path dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        File dir = Files.createTempDirectory("presence-backend").toFile();
        File store = new File(dir, "backend.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        return new PresenceBackend(data, keys);
    }

    /** The apiUrl the app is configured with. */
    public String url() { return "https://localhost:" + server.getAddress().getPort(); }

    /** A socket factory that trusts this server's certificate, for the run's own setup. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int code;
        JSONObject answer;
        try {
            String fn = ex.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
            String apikey = ex.getRequestHeaders().getFirst("apikey");
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405; answer = error("method_not_allowed");
            } else if (!data.getString("anon_key").equals(apikey)) {
                code = 401; answer = error("invalid_api_key");
            } else {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Object[] r = rpc(fn, in);
                code = (Integer) r[0];
                answer = (JSONObject) r[1];
            }
        } catch (JSONException e) {
            code = 400; answer = error("invalid_json");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private synchronized Object[] rpc(String fn, JSONObject in) throws JSONException {
        if (!"presence_device_config".equals(fn) && !"presence_device_event".equals(fn)) {
            return new Object[] { 404, error("function_not_found") };
        }
        JSONObject device = find(data.getJSONArray("devices"), "key", in.optString("p_key"));
        if (device == null) return new Object[] { 401, error("unknown_device_key") };
        if (device.optBoolean("revoked")) return new Object[] { 403, error("device_key_revoked") };
        return "presence_device_config".equals(fn) ? new Object[] { 200, config() }
                : event(device.getString("key"), in);
    }

    private JSONObject config() throws JSONException {
        JSONArray wifi = new JSONArray();
        JSONArray venues = new JSONArray();
        JSONArray all = data.getJSONArray("venues");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            venues.put(new JSONObject().put("major", v.getInt("major"))
                    .put("slug", v.getString("slug")).put("name", v.getString("name")));
            JSONArray ssids = v.getJSONArray("wifi");
            for (int j = 0; j < ssids.length(); j++) {
                wifi.put(new JSONObject().put("ssid", ssids.getString(j)).put("venue", v.getString("slug")));
            }
        }
        return new JSONObject().put("beacon_uuid", data.getString("beacon_uuid"))
                .put("wifi", wifi).put("venues", venues);
    }

    private Object[] event(String deviceKey, JSONObject in) throws JSONException {
        String kind = in.optString("p_kind");
        String source = in.optString("p_source");
        JSONObject d = in.optJSONObject("p_data");
        if (d == null) d = new JSONObject();
        if (!kind.equals("arrive") && !kind.equals("still_here") && !kind.equals("leave")) {
            return new Object[] { 400, error("invalid_kind") };
        }
        JSONObject venue = null;
        JSONObject zone = null;
        String unit;
        if ("beacon".equals(source)) {
            if (data.getString("beacon_uuid").equalsIgnoreCase(d.optString("uuid"))) {
                venue = find(data.getJSONArray("venues"), "major", d.optInt("major", -1));
            }
            if (venue != null) zone = find(venue.getJSONArray("zones"), "minor", d.optInt("minor", -1));
            unit = "beacon:" + d.optInt("major") + ":" + d.optInt("minor");
        } else if ("wifi".equals(source)) {
            venue = find(data.getJSONArray("venues"), "slug", in.optString("p_venue_slug"));
            String ssid = d.optString("ssid");
            if (venue != null && !contains(venue.getJSONArray("wifi"), ssid)) venue = null;
            unit = "wifi:" + ssid;
        } else {
            return new Object[] { 400, error("invalid_source") };
        }
        if (venue == null) return new Object[] { 404, error("unknown_venue") };

        Set<String> here = presence.computeIfAbsent(deviceKey, k -> new HashMap<>())
                .computeIfAbsent(venue.getString("slug"), k -> new HashSet<>());
        boolean wasPresent = !here.isEmpty();
        String outcome;
        JSONObject welcome = new JSONObject();
        if (kind.equals("leave")) {
            here.remove(unit);
            outcome = here.isEmpty() ? (wasPresent ? "left" : "not_present") : "present";
        } else {
            boolean added = here.add(unit);
            outcome = wasPresent ? (kind.equals("arrive") ? "already_present" : "present") : "arrived";
            // Welcome texts on an arrival: the door on entering the venue, a zone's on entering it.
            if (kind.equals("arrive") && added) {
                if (!wasPresent && venue.has("welcome")) welcome.put("door", venue.getJSONObject("welcome"));
                if (zone != null && zone.has("welcome")) welcome.put("zone", zone.getJSONObject("welcome"));
            }
        }
        JSONObject out = new JSONObject().put("outcome", outcome)
                .put("venue", new JSONObject().put("slug", venue.getString("slug")).put("name", venue.getString("name")));
        if (zone != null) out.put("zone", new JSONObject().put("minor", zone.getInt("minor")).put("name", zone.getString("name")));
        if (welcome.length() > 0) out.put("welcome", welcome);
        return new Object[] { 200, out };
    }

    private static JSONObject find(JSONArray arr, String field, Object value) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (String.valueOf(value).equals(o.optString(field))) return o;
        }
        return null;
    }

    private static boolean contains(JSONArray arr, String value) throws JSONException {
        for (int i = 0; i < arr.length(); i++) if (arr.getString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject error(String message) {
        return new JSONObject(java.util.Collections.singletonMap("message", message));
    }
}

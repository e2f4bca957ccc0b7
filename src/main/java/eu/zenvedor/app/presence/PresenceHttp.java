/*
 * Client of the presence backend's RPCs: a POST of the JSON payload to apiUrl/rest/v1/rpc/<fn>,
 * authenticated with the anon key (PostgREST convention). Blocking; call it off the main thread.
 * The timeouts keep one call well inside the 25 s and 40 s waits of its callers.
 */
package eu.zenvedor.app.presence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Volanie RPC backendu prítomnosti. */
final class PresenceHttp {

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 10_000;
    /** Backend's error message for a device key that was revoked. */
    static final String REVOKED = "device_key_revoked";

    private PresenceHttp() {}

    /**
     * Result of one call: code is the HTTP status, or 0 when no answer came (a network error);
     * body is the JSON object answered, or null.
     */
    static final class Result {
        final int code;
        final JSONObject body;
        final String error;

        Result(int code, JSONObject body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        boolean ok() { return code >= 200 && code < 300; }

        boolean networkError() { return code == 0; }

        /** The backend's message (PostgREST error body), else the local error, else the status. */
        String message() {
            String m = body == null ? null : body.optString("message", null);
            if (m != null && !m.isEmpty()) return m;
            return error != null ? error : "HTTP " + code;
        }

        boolean revokedKey() { return code >= 400 && code < 500 && REVOKED.equals(message()); }
    }

    static Result rpc(String apiUrl, String anonKey, String fn, JSONObject payload) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(apiUrl + "/rest/v1/rpc/" + fn).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("apikey", anonKey);
            c.setRequestProperty("Authorization", "Bearer " + anonKey);
            try (OutputStream out = c.getOutputStream()) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : read(in);
            JSONObject body = null;
            try { body = new JSONObject(text); } catch (JSONException ignored) { }
            return new Result(code, body, body == null && !text.isEmpty() ? text : null);
        } catch (IOException | RuntimeException e) {
            return new Result(0, null, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }
}

/*
 * Stand-in for the device and its web layer (not the app's code): the start that runs the app in
 * Robolectric. `mvn test -Dtest=DeviceHost [-Dcalls=FILE]` starts the presence backend stand-in,
 * the app (ZenvedorApp, then MainActivity with Capacitor's bridge and the plugin) installed as a
 * debug build, and posts the web layer's bridge messages from FILE (default
 * examples/web-calls.jsonl), one per line as Capacitor's JS bridge posts them, with ${apiUrl}
 * replaced by the stand-in's URL. It prints every message sent (->) and every answer and
 * presenceEvent (<-) as they come. Tests use the same bridge plumbing.
 */
package eu.zenvedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import eu.zenvedor.stub.PresenceBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** How long a call may take to be answered: configure waits up to 40 s for the backend. */
    private static final int ANSWER_WAIT_MS = 45_000;

    /** MainActivity's controller, to pause, resume or hand it a new intent. */
    public ActivityController<MainActivity> activity;
    private WebView webView;
    private MessageHandler bridge;
    private String lastScript;
    private int nextCallbackId = 100;
    /** Every answer the bridge sent to the web layer, in order. */
    public final List<JSONObject> answers = new ArrayList<>();
    private Consumer<JSONObject> onAnswer = a -> { };

    /** Starts the backend stand-in and trusts its certificate, as the run's own setup. */
    public static PresenceBackend startBackend() throws Exception {
        Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
        PresenceBackend backend = PresenceBackend.start(stubs.resolve("backend-data.json"));
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory());
        return backend;
    }

    /** Opens MainActivity as the launcher does and attaches to its web view's bridge. */
    public static DeviceHost open() {
        DeviceHost host = new DeviceHost();
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        host.webView = host.activity.get().getBridge().getWebView();
        host.bridge = (MessageHandler) shadowOf(host.webView).getJavascriptInterface("androidBridge");
        return host;
    }

    /** Calls a plugin method as the web layer does and returns its answer. */
    public JSONObject call(String method, String options) throws JSONException {
        return send(new JSONObject().put("callbackId", String.valueOf(nextCallbackId++))
                .put("pluginId", "ZenvedorPresence").put("methodName", method)
                .put("options", new JSONObject(options)));
    }

    /** Posts one bridge message as the web layer does. */
    public void post(JSONObject message) { bridge.postMessage(message.toString()); }

    /** Posts one bridge message and waits for its answer (none for addListener). */
    public JSONObject send(JSONObject message) throws JSONException {
        post(message);
        String id = message.getString("callbackId");
        boolean waits = !"addListener".equals(message.optString("methodName"));
        for (int waited = 0; ; waited += 10) {
            int from = answers.size();
            pump();
            for (JSONObject a : answers.subList(from, answers.size())) {
                if (id.equals(a.optString("callbackId")) && !a.optBoolean("save")) return a;
            }
            if (!waits || waited >= ANSWER_WAIT_MS) return null;
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        }
    }

    /** Runs the main looper's tasks that are due, one at a time, collecting each answer sent. */
    public void pump() throws JSONException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != lastScript && js.startsWith(FROM_NATIVE)) {
                lastScript = js;
                JSONObject a = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                answers.add(a);
                onAnswer.accept(a);
            }
        }
    }

    @Test
    public void run() throws Exception {
        try (PresenceBackend backend = startBackend()) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            DeviceHost host = open();
            host.onAnswer = a -> System.out.println("<- " + a);
            Path calls = Paths.get(System.getProperty("calls", "examples/web-calls.jsonl"));
            for (String line : Files.readAllLines(calls, StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) continue;
                JSONObject message = new JSONObject(line.replace("${apiUrl}", backend.url()));
                System.out.println("-> " + message);
                host.send(message);
            }
            for (int i = 0; i < 100; i++) {
                host.pump();
                Thread.sleep(10);
            }
        }
    }
}

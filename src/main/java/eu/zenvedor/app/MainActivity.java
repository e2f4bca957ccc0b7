/*
 * Hosts the Capacitor web view and registers the presence plugin. When the activity is created or
 * receives a new intent, it loads a URL carried in the intent into the web view. Only https URLs
 * on the configured deep-link host are loaded.
 */
package eu.zenvedor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import eu.zenvedor.app.presence.PresenceManager;
import eu.zenvedor.app.presence.ZenvedorPresencePlugin;

/**
 * Jediná aktivita: registruje ZenvedorPresence plugin a otvorí cieľ deep linku
 * z notifikácie v rámci WebView.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which builds the bridge that loads the
        // registered plugins.
        registerPlugin(ZenvedorPresencePlugin.class);
        super.onCreate(savedInstanceState);
        openFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
    }

    private void openFromNotification(Intent intent) {
        // Does nothing when there is no intent or the bridge is not set up yet.
        if (intent == null || bridge == null) return;
        String url = intent.getStringExtra(PresenceManager.EXTRA_OPEN_URL);
        if (url == null) return;
        intent.removeExtra(PresenceManager.EXTRA_OPEN_URL); // iba raz pri kliknutí
        Uri u = Uri.parse(url);
        // len vlastný https host – nie ľubovoľná adresa z intentu
        String host = getString(R.string.deep_link_host);
        // Both the scheme and the host must match. For example, http on the right host, or https
        // on any other host, is ignored.
        if (!"https".equals(u.getScheme()) || !host.equals(u.getHost())) return;
        WebView wv = bridge.getWebView();
        // Posting to the WebView queues loadUrl onto its UI thread instead of calling it directly
        // from here.
        if (wv != null) wv.post(() -> wv.loadUrl(url));
    }
}

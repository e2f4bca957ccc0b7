/*
 * Checks the app's two entry points. A process start with a configured, enabled device registers
 * the background BLE scan, a Wi-Fi network callback and the periodic work. A second start after
 * the store is marked revoked removes all three. The activity hosts the ZenvedorPresence plugin
 * and loads a URL from EXTRA_OPEN_URL only when it is https on the deep-link host.
 */
package eu.zenvedor.app.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;

import eu.zenvedor.app.MainActivity;
import eu.zenvedor.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's two starts: the process (ZenvedorApp) and the activity (MainActivity). */
public class AppTest extends PresenceTestBase {

    /**
     * True when a network callback with a PendingIntent is registered, which is how the Wi-Fi wake
     * is detected.
     */
    boolean wifiWakeRegistered() {
        return !shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().isEmpty();
    }

    @Test
    public void processStartRegistersTrackingAndCancelsItOnceRevoked() throws Exception {
        configured(KEY, "sk");
        app.onCreate();
        assertTrue(scanRegistered());
        assertTrue(wifiWakeRegistered());
        assertFalse(work(PresenceManager.WORK_NAME).isFinished());

        // Only the stored flag changes, so the second onCreate has to read it and undo the
        // registrations.
        m.store.setRevoked(true);
        app.onCreate();
        assertFalse(scanRegistered());
        assertFalse(wifiWakeRegistered());
        // work() reports the newest entry, so CANCELLED means the work was cancelled rather than
        // replaced.
        assertEquals(WorkInfo.State.CANCELLED, work(PresenceManager.WORK_NAME));
    }

    @Test
    public void activityHostsThePluginAndOpensOnlyHttpsLinksOnTheDeepLinkHost() throws Exception {
        String site = "https://" + app.getString(R.string.deep_link_host);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(PresenceManager.EXTRA_OPEN_URL, site + "/v/menu")).setup();
        assertNotNull(c.get().getBridge().getPlugin("ZenvedorPresence"));
        WebView wv = c.get().getBridge().getWebView();
        idle();
        assertEquals(site + "/v/menu", shadowOf(wv).getLastLoadedUrl());

        // Same host over http, then https on another host: after each of them the WebView keeps
        // /v/menu.
        for (String url : new String[] { site.replace("https", "http") + "/x", "https://example.org/x" }) {
            c.newIntent(new Intent().putExtra(PresenceManager.EXTRA_OPEN_URL, url));
            idle();
            assertEquals(site + "/v/menu", shadowOf(wv).getLastLoadedUrl());
        }
        // A valid link after the refused ones still loads, so a refusal does not block later
        // intents.
        c.newIntent(new Intent().putExtra(PresenceManager.EXTRA_OPEN_URL, site + "/v/most"));
        idle();
        assertEquals(site + "/v/most", shadowOf(wv).getLastLoadedUrl());
    }
}

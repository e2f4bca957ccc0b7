/*
 * Stand-in for the device around the app under Robolectric (not the app's code). Robolectric runs
 * this class instead of ZenvedorApp (the Test prefix) and so gives each test a fresh process: it
 * does what the device would before ZenvedorApp.onCreate. It initializes WorkManager as the
 * manifest's androidx.startup provider does (Robolectric creates no providers), with an in-memory
 * database that outlives a restart of the same app, drops the PresenceManager of the previous
 * process, and installs a WebView package for Capacitor's version check.
 */
package eu.zenvedor.app;

import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import eu.zenvedor.app.presence.PresenceManager;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowWebView;

public class TestZenvedorApp extends ZenvedorApp {

    @Override
    public void onCreate() {
        WorkManagerImpl wm = WorkManagerImpl.getInstance();
        if (wm == null || wm.getApplicationContext() != this) {
            Configuration cfg = new Configuration.Builder().build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(this, cfg,
                    new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        }
        try {
            Field f = PresenceManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        super.onCreate();
    }
}

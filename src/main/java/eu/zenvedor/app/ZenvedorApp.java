/*
 * On every process start, asks the shared PresenceManager to make sure this device is registered
 * with the presence backend.
 */
package eu.zenvedor.app;

import android.app.Application;

import eu.zenvedor.app.presence.PresenceManager;

/**
 * Hostiteľská aplikácia. Hneď po štarte zabezpečí registráciu zariadenia pri
 * presence backende.
 */
public class ZenvedorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PresenceManager.get(this).ensureRegistered();
    }
}

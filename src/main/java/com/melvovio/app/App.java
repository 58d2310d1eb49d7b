package com.melvovio.app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the static helpers (Localizer, Database, NetworkUtils).
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}

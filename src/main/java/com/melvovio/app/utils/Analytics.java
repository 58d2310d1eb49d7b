package com.melvovio.app.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for the analytics service: it only logs what it would send.
 */
public class Analytics {

    public static final Analytics tracker = new Analytics();

    private void send(String... values) {
        Log.i("Analytics", TextUtils.join(" | ", values));
    }

    public void trackEvent(String category, String action, String label) {
        send("event", category, action, label);
    }

    public void track(String category, String action, String label) {
        send("track", category, action, label);
    }

    public void logAction(String action, String type, String id) {
        send("action", action, type, id);
    }

    public void logAction(String action, String type, String id, String extra) {
        send("action", action, type, id, extra);
    }

    public void logView(String type, String id, String screen) {
        send("view", type, id, screen);
    }

    public void logScreen(String type, String id) {
        send("screen", type, id);
    }
}

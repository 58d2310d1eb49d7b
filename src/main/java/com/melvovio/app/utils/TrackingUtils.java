/*
 * Builds page events as bundles holding module, type and item strings; track only writes the
 * fragment's class name and the bundle to the info log.
 */
package com.melvovio.app.utils;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for page tracking: it only logs the page events it would send.
 */
public class TrackingUtils {

    public static Bundle createEvent(String moduleId, String type, String itemId) {
        Bundle event = new Bundle();
        event.putString("module", moduleId);
        event.putString("type", type);
        event.putString("item", itemId);
        return event;
    }

    public static void track(Fragment fragment, Bundle event) {
        Log.i("Tracking", fragment.getClass().getSimpleName() + " " + event);
    }
}

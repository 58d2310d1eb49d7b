package com.melvovio.app.utils;

import android.content.Context;

public class ActionUtils {

    public static class Prefs {

        /**
         * Notes that the app handed the user to another app (a browser, a social app), so the
         * return is not taken for a fresh start.
         */
        public static void setExternalLaunch(Context context, boolean external) {
            context.getSharedPreferences("actions", Context.MODE_PRIVATE).edit().putBoolean("externalLaunch", external).apply();
        }
    }
}

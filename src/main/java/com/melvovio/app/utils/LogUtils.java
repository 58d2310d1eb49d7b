/*
 * Thin wrappers that pass a tag and message to Android's Log: e at error level, debug at debug
 * level and log at info level.
 */
package com.melvovio.app.utils;

import android.util.Log;

public class LogUtils {

    public static class Logger {

        public static void e(String tag, String message) {
            Log.e(tag, message);
        }

        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void log(String tag, String message) {
            Log.i(tag, message);
        }
    }
}

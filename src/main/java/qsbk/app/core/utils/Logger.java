/*
 * Thin wrapper over android.util.Log: debug messages pass only while the public LOGGABLE flag is
 * true, and errors always pass.
 */
package qsbk.app.core.utils;

import android.util.Log;

/**
 * Debug logging that is on only while LOGGABLE is set (the app sets it on the dev channel);
 * errors are always logged.
 */
public class Logger {
    private static final String DEFAULT_TAG = "qsbk";

    public static boolean LOGGABLE = false;

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}

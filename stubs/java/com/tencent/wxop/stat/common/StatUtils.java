// Stand-in for Tencent MTA's helpers (com.tencent.wxop.stat.common.StatUtils), which are not served.
// Counters and flags live in the stand-in's own preferences file.
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class StatUtils {
    public static final String PREFS = "wxop_stat";
    public static final String KEY_EVENT_INDEX = "event_index";
    public static final String KEY_FIRST_INSTALL_READ = "first_install_read";

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() != 0;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The running number of events made in this install, counting from 1. */
    public static synchronized int getEventIndex(Context context) {
        SharedPreferences prefs = prefs(context);
        int index = prefs.getInt(KEY_EVENT_INDEX, 0) + 1;
        prefs.edit().putInt(KEY_EVENT_INDEX, index).apply();
        return index;
    }

    /** 1 the first time it is asked after the app was installed, 0 after that. */
    public static synchronized int getFirstInstallFlag(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_FIRST_INSTALL_READ, false)) {
            return 0;
        }
        prefs.edit().putBoolean(KEY_FIRST_INSTALL_READ, true).apply();
        return 1;
    }

    /**
     * Seconds between the statistics server's clock and the local one. No server answers here, so
     * the local clock is the reference and the difference is 0.
     */
    public static long getTimeDiff(Context context, boolean refresh) {
        return 0;
    }
}

// Stand-in for the app maker's statistics SDK (com.qiushibaike.statsdk.StatsAgent), which is not
// served. It keeps the events in memory until forceReport, which hands them to the log.
package com.qiushibaike.statsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StatsAgent {
    private static final String TAG = "StatsAgent";

    private static final List<String> sPending = new ArrayList<>();
    private static String sAppKey;
    private static boolean sDebug;
    private static String sAppVersion;
    private static String sChannel;
    private static String sDeviceId;

    public static synchronized void init(String appKey, Context context) {
        sAppKey = appKey;
    }

    public static synchronized void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static synchronized void setAppInfo(String appVersion, String channel, String deviceId) {
        sAppVersion = appVersion;
        sChannel = channel;
        sDeviceId = deviceId;
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(eventId, label);
    }

    public static void onEvent(Context context, String eventId, String label, String arg1, String arg2, String arg3) {
        record(eventId, label, arg1, arg2, arg3);
    }

    public static void onEvent(Context context, String eventId, String label, long value, String arg1, String arg2, String arg3) {
        record(eventId, label, Long.toString(value), arg1, arg2, arg3);
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration, String arg1, String arg2, String arg3) {
        record(eventId, label, "duration=" + duration, arg1, arg2, arg3);
    }

    /**
     * Sends what is pending: the events go to the log, tagged with the app info, and are dropped.
     */
    public static synchronized void forceReport(Context context) {
        for (String event : sPending) {
            Log.i(TAG, sAppKey + " " + sAppVersion + " " + sChannel + " " + sDeviceId + " " + event);
        }
        sPending.clear();
    }

    private static synchronized void record(String eventId, String... fields) {
        StringBuilder event = new StringBuilder(String.valueOf(eventId));
        for (String field : fields) {
            event.append('|').append(field == null ? "" : field);
        }
        sPending.add(event.toString());
        if (sDebug) {
            Log.d(TAG, event.toString());
        }
    }
}

/*
 * Writes debug lines to Android's log under the tag "SSO", unless the caller gives another tag.
 */
package lib.open.qiushibaike.com;

import android.util.Log;

/**
 * Debug log of the sign-in steps.
 */
public class SsoLogger {

    private static final String TAG = "SSO";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

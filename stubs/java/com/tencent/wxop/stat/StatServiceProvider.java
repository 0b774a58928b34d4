// Stand-in for Tencent MTA's service object (com.tencent.wxop.stat.StatServiceProvider), which is not
// served. It keeps the statistics user: a random id made on first use and stored with the day it
// was made; the user is new (type 0) on that day and returning (type 1) after it.
package com.tencent.wxop.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.wxop.stat.common.NetworkInfo2;
import com.tencent.wxop.stat.common.StatUtils;

import java.util.UUID;

public class StatServiceProvider {
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_DAY = "user_day";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static StatServiceProvider sInstance;

    public static synchronized StatServiceProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatServiceProvider();
        }
        return sInstance;
    }

    public synchronized NetworkInfo2 getNetworkInfo(Context context) {
        SharedPreferences prefs = StatUtils.prefs(context);
        long today = System.currentTimeMillis() / DAY_MS;
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_USER_ID, userId).putLong(KEY_USER_DAY, today).apply();
        }
        int userType = prefs.getLong(KEY_USER_DAY, today) == today ? 0 : 1;
        // Platforms since Android 6 hand out no MAC address, so none is sent.
        return new NetworkInfo2(userId, null, userType);
    }
}

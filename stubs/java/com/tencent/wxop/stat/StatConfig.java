// Stand-in for Tencent MTA's configuration (com.tencent.wxop.stat.StatConfig), which is not served.
// The app key and channel come from the manifest's meta-data (TA_APPKEY, InstallChannel); the
// custom user id and the device's mid from the stand-in's preferences.
package com.tencent.wxop.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.wxop.stat.common.StatUtils;

public class StatConfig {
    public static final String KEY_CUSTOM_USER_ID = "custom_user_id";
    public static final String KEY_MID = "mid";

    public static String getAppKey(Context context) {
        return metaData(context, "TA_APPKEY");
    }

    public static String getInstallChannel(Context context) {
        return metaData(context, "InstallChannel");
    }

    public static String getCustomUserId(Context context) {
        return StatUtils.prefs(context).getString(KEY_CUSTOM_USER_ID, null);
    }

    /** The mid stored on this device, or null; none is made here. */
    public static String getLocalMidOnly(Context context) {
        return StatUtils.prefs(context).getString(KEY_MID, null);
    }

    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(name);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }
}

/*
 * Reads install and device facts through the context set by AppServices.init, which must have run
 * before any method without a context parameter is called. The channel is read once from manifest
 * meta-data and kept for the life of the process. Package facts are looked up on every call and
 * fall back to an empty string or zero when the package cannot be found. The storage helpers
 * return free bytes, or 0 when a volume is unavailable.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Facts about the device and this install.
 */
public class DeviceUtils {
    /** The manifest meta-data that names the channel. */
    public static final String CHANNEL_KEY = "UMENG_CHANNEL";
    public static final String DEFAULT_CHANNEL = "official";

    /**
     * Cached after the first lookup, so a later call with another context gets the same value.
     */
    private static String sChannel;

    private static Context context() {
        return AppServices.getInstance().getAppContext();
    }

    public static String getChannel() {
        return getChannel(context());
    }

    /**
     * Synchronized, so concurrent first calls compute and store the channel only once.
     */
    public static synchronized String getChannel(Context context) {
        if (sChannel == null) {
            String channel = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    Object value = info.metaData.get(CHANNEL_KEY);
                    // A numeric manifest value is read back as an Integer, and toString keeps it
                    // usable as text.
                    channel = value != null ? value.toString() : null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Missing meta-data, an empty value and a failed lookup all give DEFAULT_CHANNEL.
            sChannel = channel != null && channel.length() > 0 ? channel : DEFAULT_CHANNEL;
        }
        return sChannel;
    }

    private static PackageInfo packageInfo() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getAPPVersionCode() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    /** When this version was installed or last updated, "yyyy-MM-dd HH:mm". */
    public static String getBuildTime() {
        PackageInfo info = packageInfo();
        // Without package info the time is the epoch, formatted in the device's default time zone.
        long time = info != null ? info.lastUpdateTime : 0;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and callers then get an empty string.
        return id != null ? id : "";
    }

    /** The device id with the model and system, for the server to tell devices apart. */
    public static String getDeviceIdInfo() {
        // For example, id "a1", model "M1" on release 9 give "a1|M1|Android 9".
        return getDeviceId() + "|" + Build.MODEL + "|Android " + Build.VERSION.RELEASE;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        return available(Environment.getDataDirectory());
    }

    public static long getAvailableExternalMemorySize() {
        // Reports 0 while external storage is not mounted.
        return isExternalStorageAvailable() ? available(Environment.getExternalStorageDirectory()) : 0;
    }

    private static long available(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            // The cast comes before the multiply so large volumes do not overflow int: 1,000,000
            // blocks of 4096 bytes give 4,096,000,000.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}

/*
 * Wraps one private SharedPreferences file for the app's typed settings. The wrapper is rebuilt
 * when AppServices' application context changes, so it always reads through the current context.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a put sees the new value.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value settings.
 */
public class PreferenceUtils {
    private static final String NAME = "qsbk_app_prefs";
    private static PreferenceUtils sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PreferenceUtils(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtils instance() {
        Context context = AppServices.getInstance().getAppContext();
        // Contexts are compared by reference, so a different context object, even one for the same
        // app, builds a new wrapper.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new PreferenceUtils(context);
        }
        return sInstance;
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}

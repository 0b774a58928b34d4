/*
 * Single access point for location: it hands out the locating manager, checks the device's
 * providers, and saves and restores the last location. The location is stored in the private
 * preferences file "core_location" as a JSON string together with the time it was saved.
 * saveLastLocationToLocal and getLastSavedLocation must agree on the JSON keys, and the reader can
 * drop stale entries by that time. Preferences come from AppServices' app context, which must
 * exist before either static method runs.
 */
package qsbk.app.core.location;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.AppServices;

/**
 * Where the app gets its location: the locating manager, whether the device's location service
 * is on, and the last good location kept on the device.
 */
public class LocationService {

    private static final String PREFS = "core_location";
    private static final String KEY_LOCATION = "last_location";
    private static final String KEY_TIME = "last_location_time";
    /** How long a saved location counts as recent. */
    private static final long RECENT_MS = 24L * 60 * 60 * 1000;

    /**
     * Created lazily on the first instance() call; the method is synchronized so two threads
     * cannot each make one.
     */
    private static LocationService sInstance;

    private LocationService() {
    }

    public static synchronized LocationService instance() {
        if (sInstance == null) {
            sInstance = new LocationService();
        }
        return sInstance;
    }

    public LocationManager getLastLocationManager() {
        return LocationManagerImpl.instance();
    }

    /**
     * Whether GPS or network locating is switched on.
     */
    public boolean isLocationServiceEnabled(Context context) {
        // This is the platform's LocationManager, not the app's own LocationManager type returned
        // above, hence the full name.
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // True when either GPS or network locating is on; a missing service counts as off.
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public static void saveLastLocationToLocal(LocationInfo info) {
        // Null input saves nothing and leaves the previous entry in place.
        if (info == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // org.json rejects NaN and infinite doubles with a JSONException, so such a coordinate
            // saves nothing; a null place name removes its key, which the reader turns back into
            // null.
            json.put("latitude", info.latitude);
            json.put("longitude", info.longitude);
            json.put("province", info.province);
            json.put("city", info.city);
            json.put("district", info.district);
            json.put("code", info.code);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Location and time are written in one edit so they stay paired; apply writes to disk in
        // the background.
        getPreferences().edit()
                .putString(KEY_LOCATION, json.toString())
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * The last saved location, or null when none was saved; with anyAge false, also null when it
     * was saved more than a day ago.
     */
    public static LocationInfo getLastSavedLocation(boolean anyAge) {
        SharedPreferences prefs = getPreferences();
        String saved = prefs.getString(KEY_LOCATION, null);
        if (saved == null) {
            return null;
        }
        // With RECENT_MS = 86,400,000, an entry saved 25 hours ago is 90,000,000 ms old and gives
        // null; a missing time reads as 0 and always counts as stale.
        if (!anyAge && System.currentTimeMillis() - prefs.getLong(KEY_TIME, 0) > RECENT_MS) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            LocationInfo info = new LocationInfo();
            // getDouble throws when a coordinate is missing, so such an entry gives null through
            // the catch; the names and the code are optional.
            info.latitude = json.getDouble("latitude");
            info.longitude = json.getDouble("longitude");
            info.province = json.optString("province", null);
            info.city = json.optString("city", null);
            info.district = json.optString("district", null);
            // A missing code reads as 0.
            info.code = json.optInt("code");
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences getPreferences() {
        return AppServices.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

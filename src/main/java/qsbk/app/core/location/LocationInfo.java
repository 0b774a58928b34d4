/*
 * Holds one located place; isValid is the check a caller makes before using it.
 */
package qsbk.app.core.location;

import android.text.TextUtils;

/**
 * A located place: coordinates, the place names and the locating result code.
 */
public class LocationInfo {

    /** The coordinate value of "no location known". */
    public static final double NON_LOCATION = -1000;

    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;
    public int code;

    /**
     * Whether the place is known: it has coordinates and a city.
     */
    public boolean isValid() {
        // A freshly made LocationInfo has 0 coordinates, not NON_LOCATION, so its validity rests
        // on city alone; e.g. (0, 0) with a city set is valid.
        return latitude != NON_LOCATION && longitude != NON_LOCATION && !TextUtils.isEmpty(city);
    }
}

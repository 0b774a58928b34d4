/*
 * Reads the active network from ConnectivityManager through the application context in
 * AppServices, to tell whether the device is connected and what kind of link it uses. A missing
 * context, manager or active network all count as offline. The detailed type reports Wi-Fi first,
 * then groups mobile subtypes by generation, and gives a generic label to anything else.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Whether and how the device is online.
 */
public class NetworkUtils {
    private static NetworkUtils sInstance;

    public static synchronized NetworkUtils getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkUtils();
        }
        return sInstance;
    }

    private NetworkInfo activeNetwork() {
        Context context = AppServices.getInstance().getAppContext();
        // A null context or service both lead to a null network, which callers read as offline.
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** "WiFi", "2G", "3G", "4G" or "Mobile"; null when offline. */
    public String getNetworkDetailType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }
        // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet or Bluetooth, are
        // also reported as "Mobile".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "Mobile";
        }
        // Mobile subtypes are grouped by generation; subtypes not listed here, including unknown
        // and newer ones, fall to "Mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Mobile";
        }
    }
}

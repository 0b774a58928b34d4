/*
 * A lazily created singleton that forwards to AppServices; it returns the user info provider the
 * host registered there, or null before setUserInfoProvider is called.
 */
package qsbk.app.core.utils;

import qsbk.app.core.provider.UserInfoProvider;

/**
 * The providers the host app registered with AppServices, for library code.
 */
public class AppUtils {
    private static AppUtils sInstance;

    public static synchronized AppUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AppUtils();
        }
        return sInstance;
    }

    public UserInfoProvider getUserInfoProvider() {
        return AppServices.getInstance().getUserInfoProvider();
    }
}

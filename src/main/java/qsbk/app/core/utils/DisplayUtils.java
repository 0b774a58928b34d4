/*
 * Converts units and reads screen metrics from the app context's resources, falling back to the
 * system resources until AppServices.init sets a context. The status-bar height comes from the
 * platform dimension when it exists and is 24 dp otherwise. The navigation-bar helpers act only
 * from API 19 on.
 */
package qsbk.app.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen sizes and unit conversion.
 */
public class DisplayUtils {

    private static Resources resources() {
        Context context = AppServices.getInstance().getAppContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    public static int dp2Px(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dp * resources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return resources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        Resources res = resources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // The fallback at density 3 is 72 px.
        return id > 0 ? res.getDimensionPixelSize(id) : dp2Px(24);
    }

    public static void setTransparentNavigationBar(Activity activity) {
        setTransparentNavigationBar(activity, true);
    }

    /** Lets the screen draw under a see-through navigation bar, or gives the bar back its own space. */
    public static void setTransparentNavigationBar(Activity activity, boolean transparent) {
        // Does nothing without an activity or before API 19, where the translucent navigation flag
        // does not exist.
        if (activity == null || Build.VERSION.SDK_INT < 19) {
            return;
        }
        Window window = activity.getWindow();
        if (transparent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /** The Xiaomi MIX phones, whose screens reach the bottom edge. */
    public static boolean isXiaoMiMix() {
        // The model prefix is compared in upper case, so "Mix 2" matches, and the manufacturer
        // must equal "Xiaomi" ignoring case.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
                && Build.MODEL.toUpperCase().startsWith("MIX");
    }
}

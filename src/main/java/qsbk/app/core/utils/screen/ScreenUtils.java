/*
 * Reads the default display's metrics through the activity's WindowManager to give the screen
 * width and height in pixels.
 */
package qsbk.app.core.utils.screen;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size of the screen an activity is shown on, in pixels.
 */
public class ScreenUtils {

    /**
     * A fresh DisplayMetrics is filled on every call, so each size reflects the display as it is
     * at that moment.
     */
    private static DisplayMetrics metrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }
}

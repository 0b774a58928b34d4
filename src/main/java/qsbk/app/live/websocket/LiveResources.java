/*
 * Picks the resources that change with the calendar or with a theme from the server. The
 * like-heart array switches during the Spring Festival window, and theme colours and downloaded
 * pictures are applied to views. Each decorate method leaves the view untouched on null, empty or
 * unusable input, so callers need not check first.
 */
package qsbk.app.live.websocket;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;

import qsbk.app.core.utils.DownloadedResources;
import qsbk.app.core.utils.Logger;
import qsbk.app.live.R;

/**
 * Resources that depend on the season or on the theme the server configures.
 */
public class LiveResources {
    private static final String TAG = "LiveResources";

    /**
     * The Spring Festival season: from 20 January to 20 February.
     */
    public static boolean isSpringFestival() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is why the check uses the JANUARY and FEBRUARY
        // constants. The window follows the device's default time zone and includes both 20th
        // days.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return (month == Calendar.JANUARY && day >= 20) || (month == Calendar.FEBRUARY && day <= 20);
    }

    /**
     * The hearts a like shows: the festive ones in the Spring Festival season.
     */
    public static int getLoveThemeArrayResId() {
        return isSpringFestival() ? R.array.live_love_spring : R.array.live_love;
    }

    /**
     * Colours the view with a colour of the theme, such as "#ff5a5a"; a missing or bad colour
     * leaves the view as it is.
     */
    public static void decorateViewBackgroundColor(View view, String color) {
        if (view == null || TextUtils.isEmpty(color)) {
            return;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown name or a malformed
            // hex string, e.g. "#ff5a5" with five digits. That error is caught and logged.
            view.setBackgroundColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "bad color " + color);
        }
    }

    /**
     * Shows a downloaded picture of the theme; a missing one leaves the view as it is.
     */
    public static void decorateImageView(ImageView imageView, String name) {
        if (imageView == null || TextUtils.isEmpty(name)) {
            return;
        }
        // The picture is looked up among the downloaded gift resources by name; with no such file
        // the old image stays.
        String path = DownloadedResources.getDownloadedGiftResPath(name);
        if (new File(path).exists()) {
            // decodeFile reads the file on the calling thread and returns null for an undecodable
            // file, which clears the image.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}

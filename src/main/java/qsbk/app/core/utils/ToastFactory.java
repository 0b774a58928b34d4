/*
 * Keeps the last toast it made and cancels it when making the next one, so toasts do not queue up.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes toasts the caller places and shows itself; one at a time, a new one replaces the last.
 */
public class ToastFactory {
    private static Toast sToast;

    public static Toast makeText(Context context, String text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        // Using the application context keeps the static field from holding on to an activity.
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        return sToast;
    }
}

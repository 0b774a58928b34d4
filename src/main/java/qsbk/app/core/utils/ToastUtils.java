/*
 * Shows toasts from any thread using the application context in AppServices. Calls on the main
 * thread show the toast at once; calls from other threads are posted to a Handler on the main
 * looper.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short and long toasts from anywhere; shown on the main thread.
 */
public class ToastUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void Short(int resId) {
        show(text(resId), Toast.LENGTH_SHORT);
    }

    public static void Short(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void Long(int resId) {
        show(text(resId), Toast.LENGTH_LONG);
    }

    public static void Long(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static String text(int resId) {
        Context context = AppServices.getInstance().getAppContext();
        return context != null ? context.getString(resId) : null;
    }

    private static void show(final String msg, final int duration) {
        final Context context = AppServices.getInstance().getAppContext();
        // Nothing is shown without a context or without text; text returns null when there is no
        // context, so a resource id shows nothing then.
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        };
        // Toasts are made on the main thread, so this thread shows it directly and any other
        // thread posts it there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            sHandler.post(show);
        }
    }
}

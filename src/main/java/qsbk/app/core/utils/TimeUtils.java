/*
 * Formats post times as text relative to now, or as clock and date text, and accepts times in
 * either seconds or milliseconds since the epoch.
 */
package qsbk.app.core.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import qsbk.app.core.R;

/**
 * How long ago something happened, as text. Times may be given in seconds or milliseconds.
 */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static long millis(long time) {
        // Values below 10^11 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms.
        // A current time in milliseconds is already above that bound.
        return time < 100000000000L ? time * 1000 : time;
    }

    /** "just now", "5 min ago", "3 h ago", "2 days ago", then the date. */
    public static String getTimePostStr(long time) {
        Context context = AppServices.getInstance().getAppContext();
        long t = millis(time);
        // A time in the future gives a negative delta and therefore "just now".
        long delta = System.currentTimeMillis() - t;
        if (delta < MINUTE) {
            return context.getString(R.string.core_net_time_just_now);
        } else if (delta < HOUR) {
            // Integer division rounds down: 150,000 ms shows as 2 minutes, and 59 minutes 59
            // seconds still shows as 59 minutes.
            return context.getString(R.string.core_net_time_minutes_ago, (int) (delta / MINUTE));
        } else if (delta < DAY) {
            return context.getString(R.string.core_net_time_hours_ago, (int) (delta / HOUR));
        } else if (delta < 7 * DAY) {
            return context.getString(R.string.core_net_time_days_ago, (int) (delta / DAY));
        }
        // From 7 days on, only the date is shown, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
    }

    /** The clock time for today, the day and time this year, else the full date and time. */
    public static String getAccuracyTimePostStr(long time) {
        long t = millis(time);
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(t);
        String pattern;
        // The year is compared first, because the same day of the year in another year must not
        // show just the time.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(t));
    }
}

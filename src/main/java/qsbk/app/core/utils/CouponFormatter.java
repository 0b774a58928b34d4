/*
 * Puts amounts into one of three bands by absolute value. The scaled number is cut, not rounded,
 * to one decimal and a trailing ".0" is dropped, so 19999 gives "1.9w" and 20000 gives "2w".
 */
package qsbk.app.core.utils;

import java.util.Locale;

/**
 * Short text for coupon and diamond amounts: 9999 stays, 12345 becomes "1.2w" (ten thousands),
 * 123456789 becomes "1.2y" (hundred millions).
 */
public class CouponFormatter {

    public static String formatCoupon(long amount) {
        if (Math.abs(amount) < 10000) {
            return Long.toString(amount);
        } else if (Math.abs(amount) < 100000000L) {
            return trim(amount / 10000.0) + "w";
        }
        return trim(amount / 100000000.0) + "y";
    }

    private static String trim(double value) {
        // floor rounds toward negative infinity, so -12345 gives "-1.3w".
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}

/*
 * Checks a resident ID card number's format, its birth date and, for the 18-character form, its
 * check character. It returns a message from resources for the first check that fails.
 */
package qsbk.app.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import qsbk.app.core.R;

/**
 * Checks a resident identity card number: 18 characters (17 digits and a check digit or X) or
 * the old 15 digits, with a real birth date.
 */
public class ValidationUtils {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /** "" for a valid number, otherwise why it is not; a birth date that is no date throws. */
    public static String validate(String idCard) throws ParseException {
        String id = idCard == null ? "" : idCard.trim().toUpperCase(Locale.US);
        String birth;
        if (id.matches("\\d{15}")) {
            // Old 15-digit numbers hold a two-digit year at positions 6 to 11, read as 19yy.
            birth = "19" + id.substring(6, 12);
        } else if (id.matches("\\d{17}[\\dX]")) {
            birth = id.substring(6, 14);
        } else {
            return message(R.string.core_net_idcard_format);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing makes an impossible date, such as 30 February, throw ParseException
        // instead of rolling over into March.
        format.setLenient(false);
        if (format.parse(birth).getTime() > System.currentTimeMillis()) {
            return message(R.string.core_net_idcard_birthday);
        }
        if (id.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // The regex guarantees that positions 0 to 16 are digits. Example: seventeen 1s
                // give the sum of the weights, 100; 100 % 11 = 1 and CHECK_CODES gives '0', so the
                // 18th character must be 0.
                sum += (id.charAt(i) - '0') * WEIGHTS[i];
            }
            if (CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
                return message(R.string.core_net_idcard_check);
            }
        }
        return "";
    }

    private static String message(int resId) {
        return AppServices.getInstance().getAppContext().getString(resId);
    }
}

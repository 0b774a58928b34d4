// Stand-in for Tencent's device id helper (com.tencent.mid.util.MidUtil), which is not served.
package com.tencent.mid.util;

public class MidUtil {

    /** A mid is valid when it is set; "0" marks a missing one. */
    public static boolean isMidValid(String mid) {
        return mid != null && mid.trim().length() != 0 && !"0".equals(mid);
    }
}

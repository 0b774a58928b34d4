/*
 * Tells the app's editions apart by the running package name: the remix edition by exact match,
 * the others by name suffix.
 */
package qsbk.app.core.utils;

import android.content.Context;

/**
 * Which of the app's packages this is: the main one or one of its alternate editions.
 */
public class PackageUtils {
    public static final String PACKAGE_REMIX = "qsbk.app.remix";

    public static boolean isPackageRemix(Context context) {
        return PACKAGE_REMIX.equals(context.getPackageName());
    }

    public static boolean isPackageLSJXC(Context context) {
        // This is a suffix test, so any package name ending in ".lsjxc" matches, whatever comes
        // before it.
        return context.getPackageName().endsWith(".lsjxc");
    }

    public static boolean isPackageYGBH(Context context) {
        return context.getPackageName().endsWith(".ygbh");
    }

    public static boolean isPackageFSS(Context context) {
        return context.getPackageName().endsWith(".fss");
    }
}

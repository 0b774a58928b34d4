package qsbk.app.core.utils;

/**
 * Values the host app hands the library at start (AppServices.init).
 */
public class AppConstants {
    /** Which app this is; sent to the server as "app". */
    public static int APP_FLAG = 0;
}

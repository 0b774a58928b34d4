/*
 * A lazily created shared logger that joins event and detail with a space and hands them, with the
 * component as tag, to Logger.d.
 */
package qsbk.app.core.utils;

/**
 * Logs what a component did: "component event detail".
 */
public class AppLogger {
    private static AppLogger sInstance;

    public static synchronized AppLogger getInstance() {
        if (sInstance == null) {
            sInstance = new AppLogger();
        }
        return sInstance;
    }

    public void debug(String component, String event, String detail) {
        Logger.d(component, event + " " + detail);
    }
}

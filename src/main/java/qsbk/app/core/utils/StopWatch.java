/*
 * Measures elapsed milliseconds on the elapsedRealtime clock, which changes to the wall clock do
 * not affect.
 */
package qsbk.app.core.utils;

import android.os.SystemClock;

/**
 * Milliseconds since it was made.
 */
public class StopWatch {
    private final long mStart = SystemClock.elapsedRealtime();

    public long getDelta() {
        return SystemClock.elapsedRealtime() - mStart;
    }
}

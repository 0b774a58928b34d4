/*
 * Uses the boot-based elapsed clock, so changes to the wall-clock time do not affect the delta.
 */
package qsbk.app.core.utils;

import android.os.SystemClock;

/**
 * Milliseconds since it was made.
 */
public class DeltaTimer {
    private final long mStart = SystemClock.elapsedRealtime();

    public long getDelta() {
        return SystemClock.elapsedRealtime() - mStart;
    }
}

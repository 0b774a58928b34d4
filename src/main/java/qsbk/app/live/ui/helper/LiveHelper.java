/*
 * Tracks live-room activities in a static list of weak references, so being listed never keeps a
 * finished room in memory. Rooms register with addLiveRoom and deregister with removeLiveRoom, and
 * setStopLive finishes every still-open room and forgets them all. Every method locks on the
 * class, so the list is changed by one thread at a time.
 */
package qsbk.app.live.ui.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open live rooms so that playing something else can close them.
 */
public class LiveHelper {
    private static final List<WeakReference<Activity>> sLiveRooms = new ArrayList<>();

    public static synchronized void addLiveRoom(Activity activity) {
        sLiveRooms.add(new WeakReference<>(activity));
    }

    public static synchronized void removeLiveRoom(Activity activity) {
        // Walking backward lets entries be removed by index without skipping any, and references
        // already cleared are dropped in the same pass.
        for (int i = sLiveRooms.size() - 1; i >= 0; i--) {
            Activity room = sLiveRooms.get(i).get();
            if (room == null || room == activity) {
                sLiveRooms.remove(i);
            }
        }
    }

    /**
     * Closes every open live room, stopping its stream.
     */
    public static synchronized void setStopLive() {
        // Iterates a copy, so the list may change while rooms are finished without breaking the
        // loop.
        for (WeakReference<Activity> reference : new ArrayList<>(sLiveRooms)) {
            Activity room = reference.get();
            // Rooms that are already finishing are skipped.
            if (room != null && !room.isFinishing()) {
                room.finish();
            }
        }
        sLiveRooms.clear();
    }
}

/*
 * Simulates finger drags on the refresh layouts, laid out off-screen at 480 by 800 around an empty
 * RecyclerView. An empty list cannot scroll, so a pull up counts as pulling from the end.
 * SwipeRefreshLayoutBoth must report one BOTTOM refresh, ignore pulls while refreshing, and switch
 * its direction back to TOP when refreshing stops. SwipeRefreshLayoutBottom must ignore short
 * pulls and pulls while disabled.
 */
package qsbk.app.core.widget.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeRefreshLayoutBothTest {

    /**
     * The layouts are never attached to a window, so they are measured and placed by hand to get
     * the size that drag distances are judged against.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * A drag starting at y 600 and moving up in two steps, then lifting. With a distance of 400
     * the moves go to 400 and then 200, 50 ms apart.
     */
    private static void pullUp(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 600 - distance / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 600 - distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 600 - distance, 0));
    }

    /**
     * No adapter and no items, so the list cannot scroll either way.
     */
    private static RecyclerView emptyList(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        return list;
    }

    @Test
    public void pullUpAtTheEndLoadsMoreFromTheBottomOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeRefreshLayoutBoth layout = new SwipeRefreshLayoutBoth(activity);
        layout.addView(emptyList(activity));
        layOut(layout);
        final List<SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection> calls = new ArrayList<>();
        layout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                calls.add(direction);
            }
        });

        // The finger moves up by 400 pixels, half the layout's height.
        pullUp(layout, 400);

        assertEquals(1, calls.size());
        assertEquals(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM, calls.get(0));
        // Stays refreshing until setRefreshing(false) is called.
        assertTrue(layout.isRefreshing());
        assertEquals(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM, layout.getDirection());

        // While refreshing a second pull does nothing; when done the direction is the top again.
        pullUp(layout, 400);
        assertEquals(1, calls.size());
        // Ending the refresh resets the direction to TOP, ready for a pull-down.
        layout.setRefreshing(false);
        assertEquals(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP, layout.getDirection());
    }

    @Test
    public void shortOrDisabledPullDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeRefreshLayoutBottom layout = new SwipeRefreshLayoutBottom(activity);
        layout.addView(emptyList(activity));
        layOut(layout);
        final int[] calls = {0};
        layout.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {
            @Override
            public void onRefresh() {
                calls[0]++;
            }
        });

        // 20 pixels is too short to trigger a refresh.
        pullUp(layout, 20);
        assertEquals(0, calls[0]);

        layout.setEnabled(false);
        // Disabled, the layout ignores the full 400-pixel pull.
        pullUp(layout, 400);
        assertEquals(0, calls[0]);

        layout.setEnabled(true);
        pullUp(layout, 400);
        assertEquals(1, calls[0]);
    }
}

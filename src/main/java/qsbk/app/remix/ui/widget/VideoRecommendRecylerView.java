/*
 * RecyclerView that switches a surrounding SwipeRefreshLayoutBoth on and off during a gesture, so
 * the list and the refresh layout do not both act on it. A press disables refresh, a clearly
 * vertical drag re-enables it, and lifting or cancelling always re-enables it. Touch handling
 * itself stays with RecyclerView, since both overrides return the superclass result.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

public class VideoRecommendRecylerView extends RecyclerView {
    /**
     * Position of the last ACTION_DOWN; later moves measure the drag from here.
     */
    float lastX;
    float lastY;


    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth) {
        this.mSwipeRefreshLayoutBoth = mSwipeRefreshLayoutBoth;
    }

    /**
     * Optional: every use checks for null, so without it the view acts as a plain RecyclerView.
     */
    SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;

    public VideoRecommendRecylerView(Context context) {
        super(context);
    }

    public VideoRecommendRecylerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRecommendRecylerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                if (mSwipeRefreshLayoutBoth != null) {
                    mSwipeRefreshLayoutBoth.setEnabled(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag counts as vertical when it moves more than 10 px vertically and more than
                // twice its horizontal distance. dx 4, dy 12 qualifies (8 < 12); dx 7, dy 12 does
                // not (14 ≥ 12).
                if (Math.abs(y - lastY) > 10
                        && Math.abs(x - lastX) * 2 < Math.abs(y - lastY)) {
                    if (mSwipeRefreshLayoutBoth != null) {
                        mSwipeRefreshLayoutBoth.setEnabled(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeRefreshLayoutBoth != null) {
                    mSwipeRefreshLayoutBoth.setEnabled(true);
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            // When the list itself is the touch target, later events skip onInterceptTouchEvent,
            // so the end of the gesture must re-enable refresh here as well.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeRefreshLayoutBoth != null) {
                    mSwipeRefreshLayoutBoth.setEnabled(true);
                }
                break;
        }
        return super.onTouchEvent(e);
    }
}

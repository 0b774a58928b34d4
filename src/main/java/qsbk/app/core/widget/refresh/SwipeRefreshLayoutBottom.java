/*
 * Keeps only the pull-up half of the base layout. It reports its content as always scrollable
 * upwards, so a pull-down never begins. The bottom refresh goes to its own listener instead of the
 * base one.
 */
package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A refresh layout that only loads more: pulling up at the end of its list calls the listener,
 * pulling down at the top does nothing.
 */
public class SwipeRefreshLayoutBottom extends SwipeRefreshLayoutBoth {

    public interface BottomRefreshListener {
        void onRefresh();
    }

    private BottomRefreshListener mBottomListener;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(BottomRefreshListener listener) {
        mBottomListener = listener;
    }

    /**
     * Reported as scrollable upwards so a pull-down never starts a refresh.
     */
    @Override
    public boolean canChildScrollUp() {
        // The base SwipeRefreshLayout starts a pull-down only when its child cannot scroll up, so
        // returning true blocks it for any content.
        return true;
    }

    @Override
    protected void onBottomRefresh() {
        // Replaces the base call, so a listener set through the base overload receives no BOTTOM
        // calls.
        if (mBottomListener != null) {
            mBottomListener.onRefresh();
        }
    }
}

/*
 * Pull-down refreshes are handled by the base layout through an internal listener. Pull-up is
 * detected here by watching every touch that passes through dispatchTouchEvent. A pull-up longer
 * than the trigger distance, while the found list cannot scroll further down, moves the spinner
 * towards the bottom and starts refreshing with direction BOTTOM. mDirection keeps that direction
 * until setRefreshing(false), which also puts the spinner back at its default end and the
 * direction back to TOP.
 */
package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * A SwipeRefreshLayout that refreshes both ways: pulling down at the top of its list refreshes
 * from the TOP, pulling up at the end of the list loads more from the BOTTOM. The listener is told
 * the direction, and getDirection() tells it while the refresh runs.
 */
public class SwipeRefreshLayoutBoth extends SwipeRefreshLayout {

    /**
     * Default pull-up distance in dp, converted to pixels in the constructor;
     * setDistanceToTriggerSync replaces it with a pixel value.
     */
    private static final int DEFAULT_TRIGGER_DISTANCE_DP = 64;

    public enum SwipeRefreshLayoutDirection {
        TOP, BOTTOM
    }

    public interface OnRefreshListener {
        void onRefresh(SwipeRefreshLayoutDirection direction);
    }

    private OnRefreshListener mListener;
    private SwipeRefreshLayoutDirection mDirection = SwipeRefreshLayoutDirection.TOP;
    private int mTriggerDistance;
    /**
     * The spinner end as the base layout first set it, used both to restore the spinner and to
     * place it for a bottom refresh.
     */
    private int mDefaultSpinnerEnd;
    private float mDownY;
    /**
     * Keeps a single gesture from starting more than one bottom refresh.
     */
    private boolean mBottomTriggered;

    public SwipeRefreshLayoutBoth(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBoth(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTriggerDistance = (int) (DEFAULT_TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density);
        // Captured before anything changes the end target, so it holds the default.
        mDefaultSpinnerEnd = getProgressViewEndOffset();
        // This takes over the base class's own listener. Passing a plain
        // SwipeRefreshLayout.OnRefreshListener to the inherited method would replace this wrapper
        // and lose the direction.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mDirection = SwipeRefreshLayoutDirection.TOP;
                if (mListener != null) {
                    mListener.onRefresh(SwipeRefreshLayoutDirection.TOP);
                }
            }
        });
    }

    /**
     * Overloads the base method rather than overriding it, because the listener type differs.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * The direction of the refresh running, or of the last one.
     */
    public SwipeRefreshLayoutDirection getDirection() {
        return mDirection;
    }

    @Override
    public void setDistanceToTriggerSync(int distance) {
        super.setDistanceToTriggerSync(distance);
        // Kept in step so that pull-up needs the same distance as pull-down.
        mTriggerDistance = distance;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (!refreshing) {
            // The next refresh starts from the top unless a pull-up says otherwise.
            mDirection = SwipeRefreshLayoutDirection.TOP;
            setProgressViewEndTarget(false, mDefaultSpinnerEnd);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only vertical travel from the down point counts; horizontal movement is not
                // checked.
                mDownY = ev.getY();
                mBottomTriggered = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // mDownY minus the current y is positive when the finger moves up. At density 3
                // the default needs more than 192 px.
                if (!mBottomTriggered && mDownY - ev.getY() > mTriggerDistance && canRefreshFromBottom()) {
                    mBottomTriggered = true;
                    refreshFromBottom();
                }
                break;
            default:
                break;
        }
        // The event always goes on to the base class, so pull-down handling and child touches are
        // unaffected.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Whether a pull-up now loads more: enabled, not refreshing, and the list is at its end.
     */
    protected boolean canRefreshFromBottom() {
        if (!isEnabled() || isRefreshing()) {
            return false;
        }
        View target = findScrollingTarget(this);
        // Nothing loads from the bottom when no list is found; canScrollVertically(1) returning
        // false means the end is reached.
        return target != null && !target.canScrollVertically(1);
    }

    protected void refreshFromBottom() {
        mDirection = SwipeRefreshLayoutDirection.BOTTOM;
        // The spinner is shown near the bottom edge for a load-more.
        int end = getHeight() - 2 * mDefaultSpinnerEnd;
        if (end > 0) {
            setProgressViewEndTarget(false, end);
        }
        // Calls the base method directly; this class's override only does extra work when
        // refreshing is set to false.
        super.setRefreshing(true);
        onBottomRefresh();
    }

    protected void onBottomRefresh() {
        if (mListener != null) {
            mListener.onRefresh(SwipeRefreshLayoutDirection.BOTTOM);
        }
    }

    /**
     * The list inside: the first child (depth first) that scrolls vertically by itself, or can
     * scroll vertically now (a vertical pager).
     */
    private static View findScrollingTarget(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // The known scrolling types match even when they cannot scroll right now, such as a
            // short list. Any other view matches only if it can scroll at this moment.
            if (child instanceof RecyclerView || child instanceof AbsListView || child instanceof ScrollView
                    || child instanceof android.support.v4.widget.NestedScrollView
                    || child.canScrollVertically(1) || child.canScrollVertically(-1)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findScrollingTarget((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

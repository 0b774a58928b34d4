/*
 * Tracks vertical finger movement in screen coordinates. While the list cannot scroll further up,
 * downward movement becomes extra layout height on the parallax image. Half of each move is
 * applied, capped at the zoom ratio times the rest height. While the image is taller than its rest
 * height the move is consumed, so the list itself does not scroll. Release or cancel animates the
 * height back and may call the refresh listener first. setImageViewToParallax must be called after
 * the image has been laid out, because the height read then becomes the rest height.
 */
package qsbk.app.core.widget.parallax;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;

/**
 * A RecyclerView whose header image stretches when the list, already at its top, is pulled
 * further down, up to setViewsBounds times its height. On release the image springs back, and a
 * pull of at least half that extra height calls the refresh listener.
 */
public class ParallaxRecyclerView extends RecyclerView {

    private static final long RESTORE_DURATION = 200;

    private ImageView mImageView;
    /**
     * Rest height of the image. While it is -1 or 0 the stretch stays off, because onTouchEvent
     * requires it to be above zero.
     */
    private int mImageViewHeight = -1;
    private double mZoomRatio = 2;
    /**
     * -1 means there is no previous position; the first MOVE sets it when no DOWN was seen here.
     */
    private float mLastY = -1;
    private SwipeRefreshLayoutBottom.BottomRefreshListener mRefreshListener;

    public ParallaxRecyclerView(Context context) {
        super(context);
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(SwipeRefreshLayoutBottom.BottomRefreshListener listener) {
        mRefreshListener = listener;
    }

    public boolean hasSetParallaxImageView() {
        return mImageView != null;
    }

    public void setImageViewToParallax(ImageView imageView) {
        mImageView = imageView;
        // Read only once. An image not yet laid out gives 0, and the stretch then stays off.
        mImageViewHeight = imageView.getHeight();
    }

    /**
     * How many times its height the image may stretch to.
     */
    public void setViewsBounds(double zoomRatio) {
        mZoomRatio = zoomRatio;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mImageView != null && mImageViewHeight > 0) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates do not move when the list's own content shifts as the
                    // image grows.
                    mLastY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = ev.getRawY();
                    if (mLastY < 0) {
                        mLastY = y;
                    }
                    float dy = y - mLastY;
                    mLastY = y;
                    // Any smaller value, such as a negative MATCH_PARENT or WRAP_CONTENT height,
                    // counts as the rest height.
                    int height = mImageView.getLayoutParams().height;
                    if (height < mImageViewHeight) {
                        height = mImageViewHeight;
                    }
                    boolean stretched = height > mImageViewHeight;
                    // Stretching starts only on a downward move with the list at its top, but once
                    // the image is stretched, upward moves shrink it again.
                    if (!canScrollVertically(-1) && (dy > 0 || stretched)) {
                        // Example with rest height 300 and ratio 2: a 100 px pull adds 50, giving
                        // 350, and the height always stays between 300 and 600.
                        int newHeight = (int) Math.max(mImageViewHeight,
                                Math.min(mImageViewHeight * mZoomRatio, height + dy / 2));
                        setImageHeight(newHeight);
                        if (newHeight > mImageViewHeight) {
                            // Returning true keeps the event from the list so it does not scroll
                            // while the image is stretched; back at rest height the event falls
                            // through to normal scrolling.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mLastY = -1;
                    restore();
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setImageHeight(int height) {
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.height = height;
        mImageView.setLayoutParams(lp);
    }

    private void restore() {
        int height = mImageView.getLayoutParams().height;
        if (height <= mImageViewHeight) {
            return;
        }
        // The threshold is half the extra room. With rest height 300 and ratio 2 the pull needs at
        // least 150 extra, so a release at 450 or more refreshes. The listener is called before
        // the spring-back starts.
        if (mRefreshListener != null && height - mImageViewHeight >= mImageViewHeight * (mZoomRatio - 1) / 2) {
            mRefreshListener.onRefresh();
        }
        // Animates the layout height back to the rest height over 200 ms.
        ValueAnimator animator = ValueAnimator.ofInt(height, mImageViewHeight);
        animator.setDuration(RESTORE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setImageHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}

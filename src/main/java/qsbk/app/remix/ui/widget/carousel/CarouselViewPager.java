/*
 * Auto-advances a ViewPager one page every four seconds while it is attached, and holds that
 * advance back around touches. A single-thread scheduler created in onAttachedToWindow ticks on a
 * background thread and posts the page change to the UI thread. The touch overrides keep
 * mIsTouching and mTouchingTime current, so a tick is skipped while a finger is down and for two
 * seconds after. An optional bound refresh view is disabled during a gesture on the pager. It is
 * re-enabled when the gesture ends or turns mostly vertical. setLifeCycle steers the ticks: RESUME
 * advances, PAUSE does nothing and DESTROY stops the scheduler.
 */
package qsbk.app.remix.ui.widget.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import qsbk.app.core.utils.Logger;

public class CarouselViewPager extends ViewPager {

    /**
     * Built anew on every attach and shut down on detach or on a DESTROY tick; it is null while no
     * timer runs.
     */
    private ScheduledExecutorService mCarouselTimer;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LifeCycle {

    }

    public static final int RESUME = 0;
    public static final int PAUSE = 1;
    public static final int DESTROY = 2;

    /**
     * Read from the scheduler thread on each tick; only RESUME and DESTROY change what a tick
     * does.
     */
    @LifeCycle
    private int mLifeCycle = RESUME;

    private View mRefreshView;
    private boolean mIsTouching = false;
    /**
     * Wall-clock time of the last intercepted DOWN or MOVE; a posted advance is dropped unless
     * more than 2000 ms have passed since then.
     */
    private long mTouchingTime = 0;
    private float xDown, yDown, xDiff, yDiff;

    private final long mScheduledTime = 4000;

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLifeCycle(@LifeCycle int lifeCycle) {
        this.mLifeCycle = lifeCycle;
    }

    public void bindRefreshView(View view) {
        mRefreshView = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sent on every event, so an enclosing parent cannot take the gesture away from the pager.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d("banner", "onTouchEvent:" + ev.getAction());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouching = false;
                if (mRefreshView != null)
                    mRefreshView.setEnabled(true);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d("banner", "onInterceptTouchEvent:" + ev.getAction());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mRefreshView != null)
                    mRefreshView.setEnabled(false);
                // DOWN records the start point and falls through to the MOVE case, where both
                // diffs then come out as zero.
                xDown = ev.getX();
                yDown = ev.getY();
            case MotionEvent.ACTION_MOVE:
                mIsTouching = true;
                mTouchingTime = System.currentTimeMillis();
                xDiff = Math.abs(ev.getX() - xDown);
                yDiff = Math.abs(ev.getY() - yDown);
                // A drag counts as vertical once it passes 10 px and is more than twice its
                // horizontal travel, e.g. 30 down and 5 across, and the refresh view is then
                // enabled again.
                if (yDiff > 10) {
                    if (yDiff > xDiff * 2 && mRefreshView != null) {
                        mRefreshView.setEnabled(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouching = false;
                if (mRefreshView != null)
                    mRefreshView.setEnabled(true);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isAttachToWindow = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachToWindow = true;
        shutdownTimer();
        mCarouselTimer = Executors.newSingleThreadScheduledExecutor();
        mCarouselTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                switch (mLifeCycle) {
                    case RESUME:
                        // Runs on the scheduler thread, so the page change is posted to the UI
                        // thread; a pager with one page or none is left alone.
                        if (!mIsTouching) {
                            if (getAdapter() != null && getAdapter().getCount() > 1) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because a touch may have
                                        // started between the tick and this run.
                                        if (!(System.currentTimeMillis() - mTouchingTime > 2000)) return;

                                        setCurrentItem(getCurrentItem() + 1);
                                    }
                                });
                            }
                        }
                        break;
                    case DESTROY:
                        shutdownTimer();
                        break;
                }
            }
        }, mScheduledTime, mScheduledTime, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachToWindow = false;
        shutdownTimer();
    }

    private void shutdownTimer() {
        // Shutting down stops further periodic ticks; clearing the field lets the next attach
        // build a fresh scheduler.
        if (mCarouselTimer != null && !mCarouselTimer.isShutdown()) {
            mCarouselTimer.shutdown();
        }
        mCarouselTimer = null;
    }

    public boolean isAttachToWindow() {
        return isAttachToWindow;
    }
}

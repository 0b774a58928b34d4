/*
 * Draws a full-width track with a level bar filled from the left in proportion to volume over max.
 * Each setVolume call makes it visible, and it hides itself 1.5 seconds after the last call.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.R;

/**
 * A thin bar that shows the media volume for a moment after it changes, then hides itself.
 */
public class VolumeControllerView extends View {

    private static final long SHOW_DURATION = 1500;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mVolume;
    private int mMaxVolume;

    /**
     * Posted on this view's own queue so that removeCallbacks can find it and drop it.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public VolumeControllerView(Context context) {
        this(context, null);
    }

    public VolumeControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(getResources().getColor(R.color.core_volume_track));
        mLevelPaint.setColor(getResources().getColor(R.color.core_volume_level));
    }

    /**
     * Shows the volume out of max; direction is the AudioManager adjustment that changed it.
     */
    public void setVolume(int volume, int maxVolume, int direction) {
        // Clamped to the range 0 to maxVolume, so the bar never draws past the track or leftwards.
        mVolume = Math.max(0, Math.min(volume, maxVolume));
        mMaxVolume = maxVolume;
        setVisibility(VISIBLE);
        invalidate();
        // Dropping the pending hide first restarts the timer, so a run of changes keeps the bar
        // shown until 1.5 seconds after the last one.
        removeCallbacks(mHide);
        postDelayed(mHide, SHOW_DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, mTrackPaint);
        // With no max yet only the track is drawn, and no division by zero happens. For example,
        // volume 7 of 15 on a 300 px wide view fills 140 px.
        if (mMaxVolume > 0) {
            canvas.drawRect(0, 0, width * mVolume / (float) mMaxVolume, height, mLevelPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending hide from running after the view has left the window.
        removeCallbacks(mHide);
        super.onDetachedFromWindow();
    }
}

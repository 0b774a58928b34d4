/*
 * Draws a horizontal recording progress bar whose length is mProgress out of mMaxRecordTime,
 * either as one bar or split into segments at beat positions given in the same units. With beats
 * set, each position closes a filled segment marked by a divider line, and progress past the last
 * position adds a trailing segment. Without beats, the bar stays in the highlight color until
 * progress passes mMinLength. Progress and beat changes go through refreshProgress, which posts at
 * most one redraw at a time and only while the view is attached.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

/**
 * Recording progress bar with dividers drawn at the beat positions.
 */
public class BeatPositionProgressView extends View {

    /**
     * Used in array order: each segment starts where the previous divider ended.
     */
    private int beatPositions[];
    private TextPaint mProgressPaint;
    private TextPaint mDividerPaint;
    private TextPaint mHighLightPaint;

    private int mDividerColor = 0;
    private float mDividerWidth = 3f;

    private int mProgressColor = 0xFFFFFFFF;
    private int mHighLightColor = 0xFFFF0000;

    /**
     * Without beat positions, progress at or below this value is drawn in the highlight color.
     */
    private int mMinLength = 3000;

    private int mMax = 100;
    private boolean mIndeterminate;
    private boolean mAttached;
    private long mProgress;
    /**
     * Full length of the bar; while it is 0, setProgress clamps every value to 0 and onDraw draws
     * no beat segments.
     */
    private long mMaxRecordTime;

    public BeatPositionProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public BeatPositionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BeatPositionProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RecordProgressView, defStyle, 0);

        // Attributes are read by index in the RecordProgressView styleable, so the order of that
        // declaration decides which index holds divider color, divider width, progress color,
        // highlight color, minimum length and max.
        mDividerColor  = a.getColor(0, mDividerColor);
        mDividerWidth  = a.getDimension(1, mDividerWidth);

        mProgressColor = a.getColor(2, mProgressColor);
        mHighLightColor = a.getColor(3, mHighLightColor);

        mMinLength = a.getInt(4, mMinLength);
        mMax = a.getInt(5, mMax);

        a.recycle();
        mProgressPaint = new TextPaint();
        mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setTextAlign(Paint.Align.LEFT);

        mDividerPaint = new TextPaint();
        mDividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mDividerPaint.setTextAlign(Paint.Align.LEFT);

        mHighLightPaint = new TextPaint();
        mHighLightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mHighLightPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Copies the color and width fields into the three paints; the setters call it after changing
     * a field.
     */
    private void invalidateTextPaintAndMeasurements() {
        mProgressPaint.setColor(mProgressColor);

        mDividerPaint.setColor(mDividerColor);
        mDividerPaint.setStrokeWidth(mDividerWidth);

        mHighLightPaint.setColor(mHighLightColor);
        mHighLightPaint.setStrokeWidth(mDividerWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        int progressWidth = 0;
        if(mMaxRecordTime > 0){
            // Long arithmetic keeps contentWidth * mProgress from overflowing int; a 300 px bar at
            // 7500 of 15000 gives 150 px.
            progressWidth = (int) (contentWidth * mProgress / mMaxRecordTime);
        }

        if(beatPositions != null && mMaxRecordTime > 0){
            float lastEndPosition = 0;
            long lastDividerPosition = 0;
            float dividerPosition = 0;
            for (int i = 0 ; i < beatPositions.length ; i++){
                lastDividerPosition = beatPositions[i];
                // Integer division happens before the float conversion, so positions are whole
                // pixels; with 300 px, a max of 15000 and a beat at 5000 this gives 100, which the
                // next step moves back to 97.
                dividerPosition = (contentWidth * lastDividerPosition / mMaxRecordTime);
                // The divider is placed just left of its beat so that the line ends at the beat
                // position; a beat closer to the start than one divider width is pinned at 0.
                if(dividerPosition - mDividerWidth > 0) {
                    dividerPosition -= mDividerWidth;
                } else {
                    dividerPosition = 0;
                }

                // Each beat closes a segment that starts after the previous divider; in the
                // example, the first segment spans 0 to 97 and the line is centred at 98.5.
                canvas.drawRect(paddingLeft + lastEndPosition, paddingTop, paddingLeft + dividerPosition, contentHeight, mProgressPaint);
                canvas.drawLine(paddingLeft + dividerPosition + mDividerWidth / 2, paddingTop,
                        paddingLeft + dividerPosition + mDividerWidth / 2, contentHeight, mDividerPaint);

                // The next segment starts after this divider, at 100 in the example.
                lastEndPosition = dividerPosition + mDividerWidth;
            }

            // Progress past the last beat adds a trailing segment up to the current progress
            // width; otherwise only the beat segments show.
            if(mProgress > lastDividerPosition){
                canvas.drawRect(paddingLeft + lastEndPosition, paddingTop, paddingLeft + progressWidth, contentHeight, mProgressPaint);
            }
        }else{
            // Without beats, a short recording shows in the highlight color and switches to the
            // progress color once it exceeds mMinLength.
            if(mProgress > mMinLength) {
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft+progressWidth, contentHeight, mProgressPaint);
            }else{
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft+progressWidth, contentHeight, mHighLightPaint);
            }
        }
    }

    public void setBeatPositions(int[] beatPositions) {
        this.beatPositions = beatPositions;
        refreshProgress();
    }

    public void setMaxRecordTime(long maxRecordTime){
        this.mMaxRecordTime = maxRecordTime;
    }

    /**
     * Gets the divider color (in ARGB format).
     *
     * @return The divider color (in ARGB format).
     */
    public int getDividerColor() {
        return mDividerColor;
    }

    /**
     * Sets the divider color.
     *
     * @param exampleColor The divider color (in ARGB format).
     */
    public void setDividerColor(int exampleColor) {
        mDividerColor = exampleColor;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the divider width (in pixels).
     *
     * @return The divider width (in pixels).
     */
    public float getDividerWidth() {
        return mDividerWidth;
    }

    /**
     * Sets the divider width.
     *
     * @param dimension The divider width (in pixels).
     */
    public void setDividerWidth(float dimension) {
        mDividerWidth = dimension;
        invalidateTextPaintAndMeasurements();
    }


    public int getMax() {
        return mMax;
    }

    /**
     * Indicate whether this progress bar is in indeterminate mode.
     *
     * @return true if the progress bar is in indeterminate mode
     */
    public synchronized boolean isIndeterminate() {
        return mIndeterminate;
    }

    /**
     * Enables the indeterminate mode for this progress bar. Once enabled it
     * cannot be turned off, and progress updates are ignored.
     *
     * @param indeterminate true to enable the indeterminate mode
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public synchronized void setIndeterminate(boolean indeterminate) {
        // Only a change from false to true is applied, so once indeterminate mode is on it stays
        // on.
        if (!mIndeterminate && indeterminate != mIndeterminate) {
            mIndeterminate = indeterminate;
        }
    }

    public long getProgress() {
        return mProgress;
    }

    /**
     * Returns false when indeterminate or when the clamped value equals the current one; otherwise
     * stores it and schedules a redraw. With a max of 15000, 20000 is stored as 15000.
     */
    public synchronized boolean setProgress(long progress) {
        if (mIndeterminate) {
            return false;
        }

        progress = constrain(progress, 0, mMaxRecordTime);
        if (progress == mProgress) {
            // No change from current.
            return false;
        }

        mProgress = progress;
        refreshProgress();
        return true;
    }

    private long constrain(long amount, long low, long high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    /**
     * Created on the first refresh and reused for every post.
     */
    private RefreshProgressRunnable mRefreshProgressRunnable;

    /**
     * Set while a redraw is queued, so a burst of setProgress calls posts only once; cleared when
     * the runnable runs or the view detaches.
     */
    private boolean mRefreshIsPosted;

    /*
     * Coordinator to the view hierarchy that updates the progress on the
     * UI thread.
     */
    private class RefreshProgressRunnable implements Runnable {
        @Override
        public void run() {
            synchronized(BeatPositionProgressView.this) {
                doRefreshProgress();

                // When the refresh is done, update the flag so another refresh can be posted.
                mRefreshIsPosted = false;
            }
        }
    }

    private void refreshProgress() {
        if (mRefreshProgressRunnable == null) {
            mRefreshProgressRunnable = new RefreshProgressRunnable();
        }

        // Nothing is queued while detached; onAttachedToWindow redraws once by itself.
        if (mAttached && !mRefreshIsPosted) {
            post(mRefreshProgressRunnable);
            mRefreshIsPosted = true;
        }
    }

    private synchronized void doRefreshProgress() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIndeterminate) {
        }
        synchronized (this) {
            // Redraws on attach to show any progress or beats set while detached.
            doRefreshProgress();
        }
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndeterminate) {
        }
        if (mRefreshProgressRunnable != null) {
            // Drops a queued redraw and resets the flag, so a later attach can post again.
            removeCallbacks(mRefreshProgressRunnable);
            mRefreshIsPosted = false;
        }
        super.onDetachedFromWindow();
        mAttached = false;
    }
}

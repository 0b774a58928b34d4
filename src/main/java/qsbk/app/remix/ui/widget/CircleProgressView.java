/*
 * Draws a ring made of a background circle and a colored arc whose sweep is mProgress out of
 * mMaxProgress. While visible, a runnable redraws every 12 ms and, when rotation is enabled, turns
 * the arc's start by 5 degrees each time, so the arc spins. The loop ends once progress reaches
 * the maximum, when the view is hidden, or when it is detached. setProgress only stores the value,
 * and the next animation frame draws it.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

public class CircleProgressView extends View {

    private static final int REFRESH_INTERNAL = 12;//刷新间隔 ms

    private int mMaxProgress = 100;//总进度
    private int mCircleColor = 0xFFFFFFFF;//有色部分颜色
    private int mBackgroundColor = 0xFF888888;//背景环色
    private float mCircleWidth = 12;//圆环宽度
    private boolean mRotateEnable = true;//是否可以滚动
    private long mProgress = 5;
    private RectF oval = new RectF();
    /**
     * 270 degrees is the top of the circle in Canvas angles, so an unrotated arc starts at 12
     * o'clock.
     */
    private float mStartAngle = 270f;

    private Paint mBackgroundPaint;
    private Paint mCirclePaint;
    private Handler mHandler = new Handler();
    private boolean continueRefresh = true;
    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            setStartAngle();
            postInvalidate();
            if(continueRefresh){
                // When progress has reached the maximum, one more frame is still posted, and that
                // frame ends the loop.
                if(mProgress >= mMaxProgress){
                    continueRefresh = false;
                }
                postDelayed(mRefreshRunable, REFRESH_INTERNAL);
            }
        }
    };

    private void setStartAngle(){
        // At 5 degrees per 12 ms frame, a full turn takes 72 frames, about 0.86 s.
        if(mRotateEnable)
            mStartAngle = (mStartAngle + 5) % 360;
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyle, 0);
        mMaxProgress = a.getInt(0, mMaxProgress);
        mCircleColor  = a.getColor(1, mCircleColor);
        mBackgroundColor  = a.getColor(2, mBackgroundColor);
        mCircleWidth  = a.getDimension(3, mCircleWidth);
        mRotateEnable = a.getBoolean(4, mRotateEnable);
        a.recycle();

        mCirclePaint = new Paint();
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStrokeWidth(mCircleWidth);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStrokeWidth(mCircleWidth);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setAntiAlias(true);
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is centred at half the width on both axes, and the radius is reduced by half
        // the stroke so the stroke stays inside; a 100 px view with a 12 px stroke gives radius
        // 44.
        int w = this.getWidth()/2;
        int r = (int)(w - mCircleWidth/2);
        oval.set(w-r, w-r, w+r, w+r);
        canvas.drawCircle(w, w, r, mBackgroundPaint);
        // The sweep is proportional to progress: 25 of 100 gives 90 degrees, truncated by integer
        // arithmetic.
        canvas.drawArc(oval, mStartAngle, mProgress * 360 / mMaxProgress, false, mCirclePaint);

    }

    public synchronized boolean setProgress(long progress) {

        // The lower bound of 5 keeps a short arc visible; with the default maximum of 100 it is at
        // least 18 degrees.
        progress = constrain(progress, 5, mMaxProgress);
        if (progress == mProgress) {
            // No change from current.
            return false;
        }

        mProgress = progress;
        return true;
    }

    private long constrain(long amount, long low, long high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE){
            continueRefresh = true;
            // Becoming visible restarts the loop; hiding only clears the flag, so the loop stops
            // at its next frame.
            mHandler.postDelayed(mRefreshRunable, REFRESH_INTERNAL);
        }else{
            continueRefresh = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        continueRefresh = false;
    }
}

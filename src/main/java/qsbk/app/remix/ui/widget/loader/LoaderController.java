/*
 * Draws a loading placeholder bar on a view's canvas: a fixed background rectangle plus a
 * foreground rectangle that grows from the left while an endless linear animation runs. The owning
 * view forwards its draw and size-change callbacks here. Each animation frame recomputes drawWidth
 * from the view's width and asks the view to invalidate. Size and colour settings must be set
 * before init(), which builds the paints and animator from them. stopLoading() cancels the
 * animation and hides the bar until a later size change restarts it for a view that has no value.
 */
package qsbk.app.remix.ui.widget.loader;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

public class LoaderController {


    public static final int FOREGROUND_COLOR = Color.GRAY;
    public static final int BACKGROUND_COLOR = Color.TRANSPARENT;
    public static final float MIN_WEIGHT = 0.f;
    public static final float MAX_WEIGHT = 1.f;
    public static final int ANIMATION_DURATION = 2000;

    private ValueAnimator valueAnimator;
    private ILoaderView loaderView;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private float widthWeight = 1.f;
    private float heightWeight = 1.f;
    private float drawWidth;
    private int animationDuration = ANIMATION_DURATION;
    private int backgroundColor = BACKGROUND_COLOR;
    private int foregroundColor = FOREGROUND_COLOR;
    /**
     * Set by stopLoading and cleared when onSizeChanged restarts the animator; while it is set,
     * onDraw draws nothing.
     */
    private boolean mStop = false;

    public LoaderController(ILoaderView yview) {
        loaderView = yview;
    }

    public void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        backgroundPaint.setColor(backgroundColor);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        foregroundPaint.setColor(foregroundColor);
        setValueAnimator(ValueAnimator.INFINITE);
    }

    public void onDraw(Canvas canvas) {
        if (mStop)
            return;

        // Vertical inset that centres the bar: with heightWeight 0.5 on a 100 px canvas the inset
        // is 25, so the bar spans 25 to 75.
        float height = (canvas.getHeight() * (1 - heightWeight)) / 2;
        float width = canvas.getWidth();
        float lastWidth = width * widthWeight;
        canvas.drawRect(0, height, lastWidth, canvas.getHeight() - height, backgroundPaint);
        canvas.drawRect(0, height, drawWidth, canvas.getHeight() - height, foregroundPaint);
    }

    public void onSizeChanged() {
        // Restarts only while the view still has no value, which is how LoaderTextView resumes
        // after being attached again.
        if (valueAnimator != null && !loaderView.valueSet()) {
            valueAnimator.start();
            mStop = false;
        }
    }

    /**
     * Clamps to MIN_WEIGHT..MAX_WEIGHT, so 1.5 becomes 1 and -0.2 becomes 0.
     */
    private float validateWeight(float val) {
        if (val > MAX_WEIGHT) {
            val = MAX_WEIGHT;
        } else if (val < MIN_WEIGHT) {
            val = MIN_WEIGHT;
        }
        return val;
    }

    /**
     * Needs init() to have run first, since the animator is created there.
     */
    public void stopLoading() {
        valueAnimator.cancel();
        mStop = true;
    }

    private void setValueAnimator(int repeatCount) {
        valueAnimator = ValueAnimator.ofFloat(0.f, 1.f);
        valueAnimator.setRepeatCount(repeatCount);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Example: a width of 200, a widthWeight of 0.5 and an animated value of 0.4 give
                // a 40 px foreground.
                drawWidth = loaderView.getWidth() * widthWeight * (float) animation.getAnimatedValue();
                loaderView.invalidate();
            }
        });
    }

    public void setHeightWeight(float heightWeight) {
        this.heightWeight = validateWeight(heightWeight);
    }

    public void setWidthWeight(float widthWeight) {
        this.widthWeight = validateWeight(widthWeight);
    }

    public void setAnimateDuration(int duration) {
        this.animationDuration = duration;
    }

    public void setForegroundColor(int color) {
        this.foregroundColor = color;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }
}

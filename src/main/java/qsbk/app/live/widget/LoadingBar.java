/*
 * Scrolls a horizontally tiled bitmap to the left while started. Each onDraw draws tiles from
 * mOffset until the clip width is covered. If started, it then shifts mOffset left and schedules
 * another redraw mSpeed ms later, looping until stop clears isStarted.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

/**
 * 进度条循环
 * <p/>
 */
public class LoadingBar extends ImageView {

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingBar(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(canvas==null ||mBitmap==null || mBitmap.isRecycled())
            return;
        canvas.getClipBounds(clipBounds);
        // Wraps the offset into (-bitmap width, 0] so the first tile always covers the left edge.
        while (mOffset <= -mBitmap.getWidth()) {
            mOffset += mBitmap.getWidth();
        }
        float offset = mOffset;
        for (int i = 0; offset < clipBounds.width(); i++) {
            int bw = mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, offset, 0, null);
            offset += bw;
        }
        if (isStarted) {
            mOffset -= mEveryStepMoved;
            postInvalidateDelayed(mSpeed);
        }
    }

    private float mOffset;
    private Bitmap mBitmap;
    private boolean isStarted;
    private float mEveryStepMoved;
    private Rect clipBounds = new Rect();
    private int mSpeed = 25;

    private void init() {
        // 1000/25/10 is 4 in integer arithmetic, so each 25 ms frame moves dp2Px(20)/40 px, which
        // is 20 dp per second.
        mEveryStepMoved = (float) DisplayUtils.dp2Px(20) / (1000 / mSpeed / 10) / 10.0f;
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_connecting);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            System.gc();
        }
    }

    public void show(int delay) {
        setVisibility(VISIBLE);
        if (!isStarted) {
            isStarted = true;
            // The first redraw waits at least one frame interval.
            postInvalidateDelayed(delay>mSpeed?delay:mSpeed);
        }
    }

    public void stop() {
        if (isStarted) {
            isStarted = false;
            // This last redraw does not reschedule because isStarted is now false.
            invalidate();
        }
    }

    public void hide() {
        stop();
        setVisibility(GONE);
    }

    public void releaseResource() {
        hide();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * 设置移动速度
     * @param dp 以dp为单位的距离
     */
    public void setSpeed(int dp) {
        // With the same formula as init, dp is the distance moved per second.
        mEveryStepMoved = (float) DisplayUtils.dp2Px(dp) / (1000 / mSpeed / 10) / 10.0f;
        if (isStarted) {
            invalidate();
        }
    }
}

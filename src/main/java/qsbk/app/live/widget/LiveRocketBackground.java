/*
 * Scrolls a background image downward in an endless loop. On the first draw with a nonzero size,
 * createRepeater stacks the drawable into one bitmap tall enough to cover the view, and two copies
 * are drawn at firstY and secondY, one directly above the other. A Handler tick every SPEED_TIME
 * ms, started by show, moves and wraps both positions and then redraws. clear stops the ticks,
 * resets the positions and recycles the bitmap so the next draw rebuilds it.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

/**
 * 背景上下循环播放
 * <p/>
 */
public class LiveRocketBackground extends ImageView {

    public LiveRocketBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveRocketBackground(Context context) {
        this(context, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            // Built here because the view size is unknown until layout. It stays null after an
            // OutOfMemoryError, so the next draw tries again.
            if (mBitmap == null) {
                mBitmap = createRepeater(width, height);
                if (mBitmap != null) {
                    // Replaces the truncated length set in createRepeater with the exact height of
                    // the stacked bitmap when scaled to the view width.
                    mDrawLength = mBitmap.getHeight() * width / mBitmap.getWidth();
                }
            }
            if (mBitmap != null) {
                canvas.clipRect(0, 0, width, height);
                srcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                destRect.set(0, (int) firstY, (int) width, (int) (firstY + mDrawLength));
                destRect2.set(0, (int) secondY, (int) width, (int) (secondY + mDrawLength));
                canvas.drawBitmap(mBitmap, srcRect, destRect, null);
                canvas.drawBitmap(mBitmap, srcRect, destRect2, null);
            }
        }
    }

    private float firstY = 0, secondY = 0;
    private Bitmap mBitmap;
    private float mOffset;

    private void init() {
        // Step per tick is dp2Px(2000)/40 px. For example, 6000 px gives 150 px every 25 ms.
        mOffset = DisplayUtils.dp2Px(2000) / 4.0f / 10.0f;
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Drops any other pending tick so repeated show calls never run two loops at once.
                mHandler.removeMessages(MSG_ANIM);
                switch (msg.what) {
                    case MSG_ANIM:
                        setVisibility(VISIBLE);
                        firstY += mOffset;
                        // With mDrawLength 1500 and a step of 150, firstY goes from 0 to 150 and
                        // secondY would be 1650, so it becomes -1350, keeping the second copy
                        // above the first. Once firstY passes 1500, it jumps to -1500 and secondY
                        // becomes 0.
                        if (firstY > mDrawLength) {
                            firstY = -mDrawLength;
                        }
                        secondY = firstY + mDrawLength;
                        if (secondY > mDrawLength) {
                            secondY = firstY - mDrawLength;
                        }
                        //布局可能被隐藏了，不需要继续刷新
                        if (getVisibility() == VISIBLE) {
                            mHandler.sendEmptyMessageDelayed(MSG_ANIM, SPEED_TIME);
                            postInvalidate();
                        }
                        break;
                }
            }
        };
    }

    private float mDrawLength;

    public Bitmap createRepeater(float width, float height) {
        Bitmap bit = null;
        try {
            bit = BitmapFactory.decodeResource(getResources(), R.drawable.live_rocket_bg);
            if (bit != null) {
                int hByw = (int) width * bit.getHeight() / bit.getWidth();
                // Rounded-up tile count, plus one more when the height is not an exact multiple.
                // For example, hByw 300 and height 1000 give 4 and then 5, so mDrawLength is 1500.
                int repeater = (int) ((hByw + height - 1) / hByw);
                if (hByw < height && (int) (height) % hByw != 0) {
                    repeater++;
                }
                int bitmapWidth = bit.getWidth();
                int bitmapHeight = bit.getHeight() * repeater;
                mDrawLength = hByw * repeater;
                // On the first build both positions are 0, so the second copy goes one full length
                // above the first.
                if (secondY == firstY) {
                    secondY = firstY - mDrawLength;
                    if (secondY < -mDrawLength) {
                        secondY = firstY + mDrawLength;
                    }
                }
                Bitmap tot_bit = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(tot_bit);
                for (int i = 0; i < repeater; i++) {
                    c.drawBitmap(bit, 0, i * bit.getHeight(), null);
                }
                bit.recycle();
                bit = tot_bit;
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            System.gc();
            return null;
        }
        return bit;
    }

    /**
     * Restarts the tick loop after delay ms; the first tick makes the view visible.
     */
    public void show(int delay) {
        mHandler.removeMessages(MSG_ANIM);
        mHandler.sendEmptyMessageDelayed(MSG_ANIM, delay);
    }

    public void clear() {
        mHandler.removeMessages(MSG_ANIM);
        setVisibility(GONE);
        firstY = 0;
        secondY = 0;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private Handler mHandler;

    private final static int MSG_ANIM = 1;
    private final int SPEED_TIME = 25;

    Rect srcRect = new Rect();
    Rect destRect = new Rect();
    Rect destRect2 = new Rect();
}

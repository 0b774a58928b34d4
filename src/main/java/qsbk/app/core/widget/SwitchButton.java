/*
 * Draws a pill-shaped on/off switch: a rounded rectangle in the current color and a white round
 * knob whose center x is mCurrentDist. The geometry comes from the view height in onSizeChanged,
 * and the knob travels between the off position mDist + mBtnRadius and the on position mWidth -
 * mDist - mBtnRadius. A tap toggles the switch through trigger. A drag past the touch slop moves
 * the knob with the finger and snaps to the nearer side on release. Both paths end in
 * switchAnimate, which slides the knob, blends the background color, and then reports on or off to
 * the TriggerListener.
 */
package qsbk.app.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import qsbk.app.core.R;
import qsbk.app.core.utils.DisplayUtils;

/**
 * 开关按钮
 */
public class SwitchButton extends Button {
    private final Paint paint;
    private int mOnColor;//开启背景色
    private int mOffColor;//关闭背景色
    private int mCurrentColor;//当前背景色
    private int mBtnColor = Color.WHITE;//圆按钮颜色，默认为白色
    private int mDist = DisplayUtils.dp2Px(2);//圆按钮与view边界的距离，默认为距离2dp
    private int mWidth;//view宽度
    private int mHeight;//view高度
    private int mCorner;//背景矩形的圆角
    private int mBtnRadius;//圆按钮半径
    private int mCurrentDist;//圆按钮圆心距离view边界处的距离
    private boolean mDownFlag = false;
    private boolean mMoveFlag = false;
    private int mTouchSlop;//滑动的阈值
    private int mTouchX, mTouchY;
    private boolean isOn = true;

    private RectF mRectF;
    private TriggerListener mOnTriggerListener;

    public interface TriggerListener {
        void on();

        void off();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        mRectF = new RectF();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwitchButton, defStyleAttr, 0);
        // The on color falls back to yellow and the off color to gray when the XML does not set
        // them.
        mOnColor = a.getColor(R.styleable.SwitchButton_OnColor, Color.parseColor("#FFFDDB2E"));//默认为黄色
        mOffColor = a.getColor(R.styleable.SwitchButton_bgOffColor, Color.GRAY);//默认为灰色
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCurrentDist = mDist + mBtnRadius;
        this.setClickable(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        // Example with a 4-pixel mDist on a 100x40 view: the corner is 20, the knob radius is 16,
        // and the knob center sits at 80 when on and 20 when off, always at y 20.
        mCorner = mHeight / 2;//rectf的圆角矩形
        mBtnRadius = mHeight / 2 - mDist;
        // A state set before layout, through init or trigger, is placed here once the size is
        // known.
        if (isOn) {
            mCurrentDist = mWidth - mDist - mBtnRadius;
            mCurrentColor = mOnColor;
        } else {
            mCurrentDist = mDist + mBtnRadius;
            mCurrentColor = mOffColor;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw bkground
        paint.setColor(mCurrentColor);
        mRectF.set(0, 0, mWidth, mHeight);
        canvas.drawRoundRect(mRectF, mCorner, mCorner, paint);
        //draw circle
        paint.setColor(mBtnColor);
        canvas.drawCircle(mCurrentDist, mDist + mBtnRadius, mBtnRadius, paint);
    }

    /**
     * 切换状态，无动画效果
     * @param isOn
     */
    public void init(boolean isOn) {
        // Sets the state, position and color directly, with no animation, no listener call and no
        // invalidate, so the change shows on the next redraw.
        this.isOn = isOn;
        if (isOn) {
            mCurrentDist = mWidth - mDist - mBtnRadius;
            mCurrentColor = mOnColor;
        } else {
            mCurrentDist = mDist + mBtnRadius;
            mCurrentColor = mOffColor;
        }
    }

    /**
     * 有动画效果
     */
    public void trigger(boolean on) {
        // Before the first layout mWidth is 0, so only isOn is stored and onSizeChanged places the
        // knob later.
        isOn = on;
        if (mWidth > 0) {
            if (on) {
                // ValueAnimator takes the current mCurrentDist as its start value, so assigning
                // the end position on the next line does not cut the animation short. The update
                // listener then overwrites the position each frame and also sets the color.
                switchAnimate(mWidth - mDist - mBtnRadius);
                mCurrentDist = mWidth - mDist - mBtnRadius;
            } else {
                switchAnimate(mDist + mBtnRadius);
                mCurrentDist = mDist + mBtnRadius;
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch returns false, Button's own handling gets the event, and because the view is
        // clickable it performs the click.
        return touch(event) || super.onTouchEvent(event);
    }

    private boolean touch(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Every event, including ACTION_DOWN, moves the knob center to the finger x, clamped to
        // the two end positions. In the 100-pixel example an x of 95 becomes 80 and an x of 5
        // becomes 20.
        mCurrentDist = x;
        if (mCurrentDist > mWidth - mDist - mBtnRadius) {
            mCurrentDist = mWidth - mDist - mBtnRadius;
        } else if (mCurrentDist < mDist + mBtnRadius) {
            mCurrentDist = mDist + mBtnRadius;
        }
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                if (new Rect(0, 0, getWidth(), getHeight()).contains(x, y)) {
                    mDownFlag = true;
                    // Asks the parent not to intercept, so a scrolling container does not take
                    // over a press or drag on the switch.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    mTouchX = x;
                    mTouchY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // per is the knob's progress from off (0) to on (1). In the example an x of 50
                // gives (50 - 20) / 60 = 0.5, which mixes each color channel halfway.
                float per = (float) (mCurrentDist - mDist - mBtnRadius) / (mWidth - mDist * 2 - mBtnRadius * 2);
                if (mDownFlag) {
                    // The first move past the slop only switches from press mode to drag mode.
                    // Color blending and redraws start with the move events that follow.
                    if (Math.abs(x - mTouchX) > mTouchSlop || Math.abs(y - mTouchY) > mTouchSlop) {
                        mMoveFlag = true;
                        mDownFlag = false;
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                } else if (mMoveFlag) {
                    int currentRed = (int) (Color.red(mOffColor) + (Color.red(mOnColor) - Color.red(mOffColor)) * per);
                    int currentGreen = (int) (Color.green(mOffColor) + (Color.green(mOnColor) - Color.green(mOffColor)) * per);
                    int currentBlue = (int) (Color.blue(mOffColor) + (Color.blue(mOnColor) - Color.blue(mOffColor)) * per);
                    mCurrentColor = Color.argb(255, currentRed, currentGreen, currentBlue);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoveFlag) {
                    int endDist = 0;
                    // A drag released exactly at the middle counts as off: in the example, 50 <=
                    // 50 leaves the switch off.
                    if (mCurrentDist <= mWidth / 2) {
                        isOn = false;
                        mCurrentColor = mOffColor;
                        endDist = mDist + mBtnRadius;
                    } else {
                        isOn = true;
                        mCurrentColor = mOnColor;
                        endDist = mWidth - mDist - mBtnRadius;
                    }
                    switchAnimate(endDist);
                    mMoveFlag = false;
                } else {
                    // An up or cancel with no drag flips the state. The animation starts from the
                    // touched position, because mCurrentDist was set to the finger x above.
                    isOn = !isOn;
                    trigger(isOn);
                }
                mDownFlag = false;
                break;
        }
        return false;
    }

    /**
     * 动画
     *
     * @param endDist 最终距离
     */
    private void switchAnimate(final int endDist) {
        ValueAnimator animator = ValueAnimator.ofInt(mCurrentDist, endDist);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentDist = (Integer) animation.getAnimatedValue();
                // Uses the same linear blend as during a drag, so the color follows the knob while
                // it animates, with alpha fixed at 255.
                float per = (float) (mCurrentDist - mDist - mBtnRadius) / (mWidth - mDist * 2 - mBtnRadius * 2);
                int currentRed = (int) (Color.red(mOffColor) + (Color.red(mOnColor) - Color.red(mOffColor)) * per);
                int currentGreen = (int) (Color.green(mOffColor) + (Color.green(mOnColor) - Color.green(mOffColor)) * per);
                int currentBlue = (int) (Color.blue(mOffColor) + (Color.blue(mOnColor) - Color.blue(mOffColor)) * per);
                mCurrentColor = Color.argb(255, currentRed, currentGreen, currentBlue);
                invalidate();
            }
        });
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOnTriggerListener != null) {
                    // The listener fires only when the animation ends at one of the two end
                    // positions, as computed at that moment.
                    if (endDist == mDist + mBtnRadius) {
                        mOnTriggerListener.off();
                    } else if (endDist == mWidth - mDist - mBtnRadius) {
                        mOnTriggerListener.on();
                    }
                }
            }
        });
        animator.start();
    }

    public void setTriggerListener(TriggerListener listener) {
        this.mOnTriggerListener = listener;
    }
}

/*
 * Draws a wheel of 24 equal slots coloured by role, a white pointer from the centre, and the
 * remaining betting seconds as a number in the middle. doCountDown starts a once-a-second
 * countdown by reposting a Runnable. startRoll ends that countdown and animates mPointerAngle to
 * the middle of a slot of the winning role. onDraw reads the current count and angle on every
 * frame. Both the repost and the animator are stopped when the view leaves the window.
 */
package qsbk.app.live.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import qsbk.app.core.utils.DisplayUtils;

/**
 * The wheel of the roll-table game: slots of the six roles around a pointer (role 1 pays 2 times
 * and fills half the wheel, up to roles 4 to 6 with one slot each). It counts the betting time
 * down in its middle and, for the result, spins the pointer onto a slot of the winning role.
 */
public class RollTableView extends View {
    /**
     * Role of each slot, clockwise from the top. Role 1 has 12 slots, role 2 has 6, role 3 has 3,
     * and roles 4, 5 and 6 have one each, which makes 24.
     */
    private static final int[] SLOT_ROLES = {1, 2, 1, 3, 1, 2, 1, 4, 1, 2, 1, 5, 1, 2, 1, 3, 1, 2, 1, 6, 1, 2, 1, 3};
    private static final int SLOTS = SLOT_ROLES.length;
    /**
     * Indexed by role minus one, so roles must stay between 1 and 6 or onDraw goes out of bounds.
     */
    private static final int[] COLORS = {0xffe5533d, 0xfff0b429, 0xff3d9be5, 0xff4caf50, 0xff9c27b0, 0xff00bcd4};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Degrees clockwise from the top. It grows past 360 during a spin and is reduced only when the
     * next spin starts.
     */
    private float mPointerAngle;
    private long mCountDown;
    private ValueAnimator mRollAnimator;

    private final Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops reposting once the count reaches 0, so the loop ends by itself. The last tick
            // redraws with 0, and onDraw then hides the number.
            if (mCountDown > 0) {
                mCountDown--;
                invalidate();
                postDelayed(this, 1000);
            }
        }
    };

    public RollTableView(Context context) {
        this(context, null);
    }

    public RollTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the seconds left to bet, counting down each second.
     */
    public void doCountDown(long seconds) {
        // Removes any pending tick first, so repeated calls never run two countdowns at once.
        removeCallbacks(mCountDownRunnable);
        // A negative value is clamped to 0, which draws no number and lets the first tick stop
        // right away.
        mCountDown = Math.max(0, seconds);
        invalidate();
        postDelayed(mCountDownRunnable, 1000);
    }

    /**
     * Spins the pointer for the given time and stops it on a slot of the winning role.
     */
    public void startRoll(int result, int durationMs) {
        int slot = 0;
        // Takes the first slot of the winning role. For role 1 that is always slot 0. A result
        // with no slot also keeps slot 0.
        for (int i = 0; i < SLOTS; i++) {
            if (SLOT_ROLES[i] == result) {
                slot = i;
                break;
            }
        }
        // The countdown ends when the spin starts, so its number does not show over the spinning
        // wheel.
        removeCallbacks(mCountDownRunnable);
        mCountDown = 0;
        if (mRollAnimator != null) {
            mRollAnimator.cancel();
        }
        // Starts from the current angle within one turn, so the pointer does not jump and the
        // range does not keep growing from spin to spin.
        float start = mPointerAngle % 360;
        // Three full turns, then to the centre of the slot, where each slot is 15°. For role 4,
        // slot 7 gives 1080 + 105 + 7.5 = 1192.5, which points at 112.5°, the middle of the
        // 105–120° arc of slot 7.
        float end = 360 * 3 + slot * 360f / SLOTS + 180f / SLOTS;
        mRollAnimator = ValueAnimator.ofFloat(start, end);
        mRollAnimator.setDuration(durationMs);
        // The deceleration makes the pointer slow down as it reaches the slot.
        mRollAnimator.setInterpolator(new DecelerateInterpolator());
        mRollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPointerAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mRollAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown repost and the spin, so neither keeps calling invalidate on a view
        // that is no longer shown.
        removeCallbacks(mCountDownRunnable);
        if (mRollAnimator != null) {
            mRollAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The wheel fits the smaller side and is centred, so a view that is not square leaves
        // empty space on the longer side.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f;
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.FILL);
        float sweep = 360f / SLOTS;
        for (int i = 0; i < SLOTS; i++) {
            mPaint.setColor(COLORS[SLOT_ROLES[i] - 1]);
            // Angles are offset by -90 because Canvas measures from the right side (3 o'clock).
            // With the offset, slot 0 starts at the top, which matches the pointer's zero.
            canvas.drawArc(mRect, i * sweep - 90, sweep, true, mPaint);
        }
        mPaint.setColor(Color.WHITE);
        // The same Paint draws the arcs, pointer and text. The colour and width set here also
        // apply to the countdown text.
        mPaint.setStrokeWidth(DisplayUtils.dp2Px(3));
        double a = Math.toRadians(mPointerAngle - 90);
        // The pointer reaches 80% of the radius. It uses the same -90 offset as the slots, so
        // angle 0 points straight up.
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(a) * r * 0.8), cy + (float) (Math.sin(a) * r * 0.8), mPaint);
        if (mCountDown > 0) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(r / 2);
            // The baseline sits r/6 below the centre, so text r/2 tall appears roughly centred
            // vertically.
            canvas.drawText(String.valueOf(mCountDown), cx, cy + r / 6, mPaint);
        }
    }
}

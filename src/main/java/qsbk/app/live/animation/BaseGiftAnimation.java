/*
 * Holds the host state that gift animations share: the LargeGiftLayout they draw into, its size,
 * and the start time of the current gift. Subclasses implement onLoadAnim to add views or to draw
 * in onDraw, and schedule later steps on the parent's handler through postDelayed. Every path that
 * ends a gift must call postNextAnim, which hands control back through parent.onAnimEnd. attach
 * must come before loadAnim, because every helper reaches through parent.
 */
package qsbk.app.live.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * A full-screen gift animation played by a LargeGiftLayout. It is attached once, when it first
 * plays, and then plays one gift at a time; when a gift's animation is over it calls
 * postNextAnim so the layout moves on to the next gift.
 */
public abstract class BaseGiftAnimation {
    protected Context context;
    protected LargeGiftLayout parent;
    /**
     * Size of the play area; attach falls back to the screen size when the parent has none yet.
     */
    protected int mWidth;
    protected int mHeight;
    /** When the current gift started to play. */
    protected long mTimeStamp;

    public void attach(Context context, LargeGiftLayout parent) {
        this.context = context;
        this.parent = parent;
        // A parent not yet laid out reports 0, so the screen size is used instead.
        mWidth = parent.getWidth() > 0 ? parent.getWidth() : DisplayUtils.getScreenWidth();
        mHeight = parent.getHeight() > 0 ? parent.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isAttached() {
        return parent != null;
    }

    public abstract long getGiftId();

    /**
     * Plays the gift: places the sender's info, then runs the animation.
     */
    public void loadAnim(GiftInfo giftInfo) {
        mTimeStamp = System.currentTimeMillis();
        // The sender info is placed before the subclass starts, so the animation can count on it
        // being visible.
        setUserInfoPosition(parent.mUserInfoLayout);
        onLoadAnim(giftInfo);
    }

    protected abstract void onLoadAnim(GiftInfo giftInfo);

    /**
     * Puts the sender's info at the top, centred.
     */
    protected void setUserInfoPosition(View userInfoLayout) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
        lp.topMargin = DisplayUtils.dp2Px(90);
        // Centres the layout horizontally: a 1080 px area with a 400 px wide layout gives a 340 px
        // left margin. Width and height come from the layout's current size, so it must already
        // have been measured.
        lp.leftMargin = (mWidth - userInfoLayout.getWidth()) / 2;
        userInfoLayout.setLayoutParams(lp);
        userInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when decoding runs out of memory; termAnimIfBitmapInvalid then treats the gift
     * as failed.
     */
    protected Bitmap getGiftBitmap(int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Ends the gift at once when a picture it needs could not be loaded.
     */
    protected boolean termAnimIfBitmapInvalid(GiftInfo giftInfo, Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                // Moves on to the next gift. A subclass should return as soon as this gives true
                // so the rest of its animation does not also run.
                postNextAnim();
                return true;
            }
        }
        return false;
    }

    protected void addView(View view) {
        parent.addView(view);
    }

    protected void removeAnimView(View view) {
        parent.removeView(view);
    }

    protected void postNextAnim() {
        parent.onAnimEnd();
    }

    protected void postDelayed(Runnable runnable, long delay) {
        // Uses the parent's handler so that removeCallbacks below cancels the same runnable.
        parent.mHandler.postDelayed(runnable, delay);
    }

    protected void removeCallbacks(Runnable runnable) {
        parent.mHandler.removeCallbacks(runnable);
    }

    protected void invalidate() {
        parent.invalidate();
    }

    /**
     * True when gifts are waiting, so an animation may shorten itself.
     */
    protected boolean isMessageOverload() {
        // More than two waiting gifts, that is three or more, counts as overloaded.
        return parent.getPendingCount() > 2;
    }

    public void onDraw(Canvas canvas) {
    }

    public void releaseResource() {
    }
}

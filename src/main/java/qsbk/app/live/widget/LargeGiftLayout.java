/*
 * Plays full-screen gift animations one at a time. The constructor registers one BaseGiftAnimation
 * per gift id. addGift queues only gifts whose id is registered. playNext takes the head of the
 * queue, attaches its animation to this layout on first use, fills the user info views and hands
 * the gift over. The animation must call onAnimEnd when it finishes; that clears mCurrent, and 300
 * ms later mNextRunnable plays the next gift. mCurrent being non-null is the "playing" state that
 * every path checks, and onDraw passes drawing to it.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import qsbk.app.core.utils.AppServices;
import qsbk.app.live.R;
import qsbk.app.live.animation.BalloonAnimation;
import qsbk.app.live.animation.BaseGiftAnimation;
import qsbk.app.live.animation.CarAnimation;
import qsbk.app.live.animation.ChristmasGiftAnim;
import qsbk.app.live.animation.HalloweenGiftAnimation;
import qsbk.app.live.animation.LiquidGiftAnimation;
import qsbk.app.live.animation.MoonGoddessGiftAnim;
import qsbk.app.live.animation.PlaneGiftAnim;
import qsbk.app.live.animation.RocketGiftAnimation;
import qsbk.app.live.animation.ShipGiftAnimation;
import qsbk.app.live.model.GiftInfo;

/**
 * The layer of full-screen gift animations. Gifts wait in a queue and play one after another,
 * each with the animation of its gift id, under the sender's avatar, name and text.
 */
public class LargeGiftLayout extends RelativeLayout {
    /**
     * Starts INVISIBLE; onAnimEnd hides it again and resets its translation, so no offset set
     * during one gift carries over to the next.
     */
    public View mUserInfoLayout;
    public Handler mHandler = new Handler();

    /**
     * Keyed by getGiftId; if two animations shared an id, the later one in the constructor's list
     * would replace the earlier.
     */
    private final Map<Long, BaseGiftAnimation> mAnimations = new HashMap<>();
    private final LinkedList<GiftInfo> mPending = new LinkedList<>();
    private BaseGiftAnimation mCurrent;

    /**
     * Checks mCurrent again because addGift may have started a gift during the 300 ms gap;
     * playNext would otherwise replace that gift mid-play.
     */
    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrent == null) {
                playNext();
            }
        }
    };

    public LargeGiftLayout(Context context) {
        this(context, null);
    }

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the current animation would never
        // draw.
        setWillNotDraw(false);
        for (BaseGiftAnimation animation : new BaseGiftAnimation[]{new CarAnimation(), new ShipGiftAnimation(),
                new BalloonAnimation(), new PlaneGiftAnim(), new RocketGiftAnimation(), new MoonGoddessGiftAnim(),
                new HalloweenGiftAnimation(), new LiquidGiftAnimation(), new ChristmasGiftAnim()}) {
            mAnimations.put(animation.getGiftId(), animation);
        }
        mUserInfoLayout = View.inflate(context, R.layout.live_large_gift_user_info, null);
        mUserInfoLayout.setVisibility(INVISIBLE);
        addView(mUserInfoLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * False for null and for any gift id with no registered animation.
     */
    public boolean isSupportLargeAnim(GiftInfo giftInfo) {
        return giftInfo != null && mAnimations.containsKey(giftInfo.getGiftId());
    }

    /**
     * Queues the gift; it plays at once when nothing else is playing. Gifts without an
     * animation here are dropped.
     */
    public void addGift(GiftInfo giftInfo) {
        if (!isSupportLargeAnim(giftInfo)) {
            return;
        }
        mPending.add(giftInfo);
        // Starts only when idle; otherwise the gift waits for onAnimEnd.
        if (mCurrent == null) {
            playNext();
        }
    }

    public int getPendingCount() {
        return mPending.size();
    }

    private void playNext() {
        GiftInfo giftInfo = mPending.poll();
        if (giftInfo == null) {
            // With an empty queue the layout becomes idle, so the next addGift plays at once.
            mCurrent = null;
            return;
        }
        mCurrent = mAnimations.get(giftInfo.getGiftId());
        // Each animation is attached once and reused for later gifts with the same id;
        // releaseResource releases only the attached ones.
        if (!mCurrent.isAttached()) {
            mCurrent.attach(getContext(), this);
        }
        AppServices.getInstance().getImageProvider().loadAvatar((ImageView) mUserInfoLayout.findViewById(R.id.iv_avatar), giftInfo.getUserAvatar());
        ((TextView) mUserInfoLayout.findViewById(R.id.tv_name)).setText(giftInfo.getUserName());
        ((TextView) mUserInfoLayout.findViewById(R.id.tv_gift_text)).setText(giftInfo.getText());
        // The gift is handed over last, after the avatar, name and text are set.
        mCurrent.loadAnim(giftInfo);
    }

    /**
     * Called by the animation when its gift is over.
     */
    public void onAnimEnd() {
        mUserInfoLayout.setVisibility(INVISIBLE);
        mUserInfoLayout.setTranslationX(0);
        mUserInfoLayout.setTranslationY(0);
        // Cleared at once rather than after the delay: a gift added in the 300 ms gap starts
        // through addGift, and the delayed runnable then sees mCurrent set and does nothing.
        mCurrent = null;
        mHandler.postDelayed(mNextRunnable, 300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing extra while idle.
        if (mCurrent != null) {
            mCurrent.onDraw(canvas);
        }
    }

    /**
     * Empties the queue, releases only the animations that were attached, and cancels a pending
     * mNextRunnable, so no further gift starts.
     */
    public void releaseResource() {
        mPending.clear();
        for (BaseGiftAnimation animation : mAnimations.values()) {
            if (animation.isAttached()) {
                animation.releaseResource();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        mCurrent = null;
    }
}

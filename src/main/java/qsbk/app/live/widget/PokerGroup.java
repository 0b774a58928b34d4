/*
 * Shows up to three overlapping card images in a row, all face down at first. loadPokers turns
 * cards face up from the left, and startPokeGroupAnim plays the entry animation. Pictures come
 * only from getPokerDrawable, which a subclass replaces to draw faces. Before a new round, call
 * reset so cards from the previous hand do not stay visible. mAnim holds the one running
 * animation, so a new start or a cancel can stop it.
 */
package qsbk.app.live.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.DiceGameResult;

/**
 * A role's hand of cards, face down until loadPokers turns them up. A card is a number 0..51;
 * the subclass gives its picture.
 */
public class PokerGroup extends LinearLayout {
    /**
     * The fixed number of card views; loadPokers never reads past this many values.
     */
    private static final int POKER_COUNT = 3;
    /**
     * Created once in the constructor and never replaced, so the same three views are reused for
     * every hand.
     */
    private final ImageView[] mPokers = new ImageView[POKER_COUNT];
    private AnimatorSet mAnim;

    public PokerGroup(Context context) {
        this(context, null);
    }

    public PokerGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PokerGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < POKER_COUNT; i++) {
            mPokers[i] = new ImageView(context);
            // Each card is 24 by 34 dp. From the second card on, a negative left margin of 10 dp
            // makes it overlap the one before, so three cards take 24 + 14 + 14 = 52 dp.
            LayoutParams lp = new LayoutParams(DisplayUtils.dp2Px(24), DisplayUtils.dp2Px(34));
            lp.leftMargin = i == 0 ? 0 : -DisplayUtils.dp2Px(10);
            addView(mPokers[i], lp);
        }
        // Runs after all views exist, so every card starts with the back image.
        reset();
    }

    protected Drawable getPokerDrawable(int poker) {
        // The base class ignores the card number and always returns the back, so cards only show
        // faces when a subclass replaces this method.
        return getResources().getDrawable(R.drawable.live_game_catanddog_poker_back_popbull);
    }

    /**
     * Turns all cards face down.
     */
    public void reset() {
        for (ImageView poker : mPokers) {
            poker.setImageResource(R.drawable.live_game_catanddog_poker_back_popbull);
        }
    }

    public void loadPokers(DiceGameResult result) {
        if (result != null) {
            loadPokers(result.getResultGroup());
        }
    }

    /**
     * Shows the given cards face up from the left; the rest stay face down.
     */
    public void loadPokers(List<Integer> pokers) {
        // Only the first min(size, 3) cards change, and the rest keep whatever they showed before.
        // A hand of two after a hand of three leaves the old third card visible unless reset was
        // called. A null list changes nothing.
        for (int i = 0; pokers != null && i < pokers.size() && i < POKER_COUNT; i++) {
            mPokers[i].setImageDrawable(getPokerDrawable(pokers.get(i)));
        }
    }

    /**
     * The hand slides in from the left and grows to full size.
     */
    public void startPokeGroupAnim() {
        // Cancels an animation that may still be running, so two sets never drive the same
        // properties at once.
        cancelPokeGroupAnim();
        setVisibility(View.VISIBLE);
        mAnim = new AnimatorSet();
        // All three animators run together. The view starts 40 dp to the left at zero scale and
        // ends in place at full size after 320 ms.
        mAnim.playTogether(ObjectAnimator.ofFloat(this, View.TRANSLATION_X, -DisplayUtils.dp2Px(40), 0),
                ObjectAnimator.ofFloat(this, View.SCALE_X, 0, 1),
                ObjectAnimator.ofFloat(this, View.SCALE_Y, 0, 1));
        mAnim.setDuration(320);
        mAnim.start();
    }

    public void cancelPokeGroupAnim() {
        if (mAnim != null) {
            mAnim.cancel();
            // Dropped after cancelling, so a second call does nothing. A cancelled animation
            // leaves the view at the offset and scale it had reached.
            mAnim = null;
        }
    }
}

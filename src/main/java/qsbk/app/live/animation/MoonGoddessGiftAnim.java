/*
 * Plays a timed gift animation in which a dimmed black backdrop, a moon image, a goddess image and
 * the parent's user-info panel move together over a large-gift layout. attach sizes the goddess
 * and moon from the layout width. onLoadAnim then builds the views and places them just
 * off-screen: the goddess and panel off the left edge near the bottom, the moon off the right edge
 * at the top. It starts four animator sets together, each lasting 7500 ms: moon, goddess and panel
 * arrive by 2500 ms, hold until 5500 ms, then all shift by the same vector toward the moon's start
 * while fading to half opacity. Each image view is removed when its own set ends, and the end of
 * the goddess set also posts the next animation.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class MoonGoddessGiftAnim extends BaseGiftAnimation {

    /**
     * Goddess size in pixels, set in attach: 80% of mWidth wide, with the height being width /
     * 1.33; for mWidth 1000 this gives 800 x 601.
     */
    private int moonGoddessWidth;// 女神宽度
    private int moonGoddessHeight;// 女神高度

    /**
     * The moon is a square whose side is half of mWidth; the moon and return-vector maths use
     * moonWidth for vertical distances too, so the two must stay equal.
     */
    private int moonWidth;// 月亮宽度
    private int moonHeight;// 月亮高度

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);
        moonGoddessWidth = (int) (mWidth * 0.8);
        moonGoddessHeight = (int) (moonGoddessWidth / 1.33);

        moonWidth = (int) (mWidth * 0.5);
        moonHeight = (int) (mWidth * 0.5);
    }

    @Override
    public long getGiftId() {
        return 31;
    }

    @Override
    protected void setUserInfoPosition(View view) {
        // Keeps the panel's current measured size; a panel not yet laid out reports 0 width and
        // height, giving a zero-size layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        // Starts the panel a quarter goddess-height below the goddess's top and shifted left by
        // the goddess width, like the goddess; with mHeight 1600 and goddess height 601 the top is
        // 1200 + 150 = 1350.
        params.topMargin = (int) (mHeight * 0.75 + moonGoddessHeight * 0.25);
        params.leftMargin = -moonGoddessWidth;

        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(params);
    }

    @Override
    public void onLoadAnim(final GiftInfo giftInfo) {

        Bitmap giftBitmap = getGiftBitmap(R.drawable.live_moongoddess);
        Bitmap moonBitmap = getGiftBitmap(R.drawable.live_moon);


        // When this returns true no view has been created or added yet, so there is nothing to
        // remove.
        if (termAnimIfBitmapInvalid(giftInfo, giftBitmap, moonBitmap)) {
            return;
        }


        final ImageView iv_bg = new ImageView(context);
        // Solid black, made translucent only by the alpha animation, so the backdrop dims the
        // stage rather than hiding it.
        iv_bg.setBackgroundColor(context.getResources().getColor(R.color.black));
        final ImageView iv_moonGoddess = new ImageView(context);
        iv_moonGoddess.setImageBitmap(giftBitmap);
        final ImageView iv_moon = new ImageView(context);
        iv_moon.setImageBitmap(moonBitmap);

        // Each setter also adds its view to the layout, which must happen before the animators
        // start, since their end listeners remove these same views.
        setBg(iv_bg);
        setMoonPosition(iv_moon);
        setMoonGoddessPosition(iv_moonGoddess);

        AnimatorSet animatorSetBg = getBgAnimator(iv_bg);
        AnimatorSet animatorSetMoonGoddess = getMoonGoddessAnimator(iv_moonGoddess);
        AnimatorSet animatorSetMoon = getMoonAnimator(iv_moon);
        // The panel belongs to the parent, so it gets no removal listener; after its set ends it
        // stays at its final translation and 0.5 alpha.
        AnimatorSet animatorSetChangEUserInfo = getChangEUserInfoAnimator(parent.mUserInfoLayout);

        animatorSetBg.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(iv_bg);
            }
        });
        // Only the goddess set posts the next animation; its phases total 2500 + 5 x 600 + 2000 =
        // 7500 ms, the same length as the other three sets, so it ends together with them.
        animatorSetMoonGoddess.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(iv_moonGoddess);
                postNextAnim();
            }
        });
        animatorSetMoon.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(iv_moon);
            }
        });

        // Started together, the sets share phase boundaries at 2500 and 5500 ms, which keeps the
        // goddess and panel locked to the moon's movement.
        animatorSetBg.start();
        animatorSetMoonGoddess.start();
        animatorSetMoon.start();
        animatorSetChangEUserInfo.start();
    }


    private void setBg(ImageView bgAnim) {
        // Fills the whole layout so the dimming covers everything behind the moon and goddess.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        bgAnim.setVisibility(View.VISIBLE);
        bgAnim.setLayoutParams(params);
        addView(bgAnim);


    }

    private void setMoonGoddessPosition(ImageView moonGoddessAnim) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(moonGoddessWidth, moonGoddessHeight);
        // Starts at 75% of the layout height, fully past the left edge by its own width.
        params.topMargin = (int) (mHeight * 0.75);
        params.leftMargin = -moonGoddessWidth;

        moonGoddessAnim.setVisibility(View.VISIBLE);
        moonGoddessAnim.setLayoutParams(params);
        addView(moonGoddessAnim);
    }

    private void setMoonPosition(ImageView moonAnim) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(moonWidth, moonHeight);
        params.topMargin = 0;
        // A negative right margin with ALIGN_PARENT_RIGHT puts the moon just past the right edge,
        // at the top.
        params.rightMargin = -moonWidth;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        moonAnim.setVisibility(View.VISIBLE);
        moonAnim.setLayoutParams(params);
        addView(moonAnim);
    }


    private AnimatorSet getMoonGoddessAnimator(ImageView view) {
        AnimatorSet animatorSetMoonGoddess = new AnimatorSet();
        AnimatorSet animatorSetMove = new AnimatorSet();
        AnimatorSet animatorSetVibration = new AnimatorSet();
        AnimatorSet animatorSetScaleAlphaDown = new AnimatorSet();

        // Moving right by half of (mWidth + goddess width) centers the goddess: with mWidth 1000
        // and width 800 its left goes from -800 to 100, which is (1000 - 800) / 2.
        int distanceMoveX = (int) ((mWidth + moonGoddessWidth) * 0.5);

        // Lifts the goddess by a quarter of the layout height plus a quarter of its own; with
        // mHeight 1600 and height 601 its top goes from 1200 to 650.
        int distanceMoveY = (int) (mHeight * 0.25 + moonGoddessHeight * 0.25);

        // The final leg adds exactly the moon's return vector, (mWidth + moonWidth) / 2 right and
        // (mHeight - moonWidth) / 2 up, so the goddess travels with the moon; in the example that
        // is 750 right and 550 up.
        int distanceDownX = (int) (distanceMoveX + (mWidth + moonWidth) * 0.5);
        int distanceDownY = (int) (distanceMoveY + (mHeight - moonWidth) * 0.5);

        animatorSetMove.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0.0f, distanceMoveX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0.0f, -distanceMoveY),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.2f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.2f, 1.0f));
        animatorSetMove.setDuration(2500);

        // Bobs 10 dp around the resting height: up, down, up, down, back to rest; each step starts
        // where the previous one ended, so there is no jump.
        int distanceVibration = DisplayUtils.dp2Px(10);
        animatorSetVibration.playSequentially(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -distanceMoveY, -(distanceMoveY + distanceVibration)),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(distanceMoveY + distanceVibration), -(distanceMoveY - distanceVibration)),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(distanceMoveY - distanceVibration), -(distanceMoveY + distanceVibration)),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(distanceMoveY + distanceVibration), -(distanceMoveY - distanceVibration)),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(distanceMoveY - distanceVibration), -distanceMoveY));
        // AnimatorSet.setDuration applies to each child, so each of the five bobs takes 600 ms,
        // 3000 ms in all, filling the hold until 5500 ms.
        animatorSetVibration.setDuration(600);

        animatorSetScaleAlphaDown.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, distanceMoveX, distanceDownX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -distanceMoveY, -distanceDownY),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.5f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.8f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.8f));
        animatorSetScaleAlphaDown.setDuration(2000);

        // Phases of 2500, 3000 and 2000 ms, matching the hold and return timing of the moon and
        // panel.
        animatorSetMoonGoddess.playSequentially(animatorSetMove, animatorSetVibration, animatorSetScaleAlphaDown);

        return animatorSetMoonGoddess;
    }

    private AnimatorSet getMoonAnimator(ImageView view) {
        AnimatorSet animatorSetMoon = new AnimatorSet();
        AnimatorSet animatorSetFrom = new AnimatorSet();
        AnimatorSet animatorSetPause = new AnimatorSet();
        AnimatorSet animatorSetScaleAlphaUp = new AnimatorSet();
        AnimatorSet animatorSetTo = new AnimatorSet();

        // Offsets that center the moon: with mWidth 1000, side 500 and mHeight 1600 it moves 750
        // left and 550 down, so its left goes from 1000 to 250 and its top from 0 to 550.
        int distanceMoveX = (int) ((mWidth + moonWidth) * 0.5);
        int distanceMoveY = (int) ((mHeight - moonWidth) * 0.5);

        // A translation that does not change keeps the moon off-screen for the first second,
        // delaying its entry.
        animatorSetFrom.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0.0f, 0)
        );
        animatorSetFrom.setDuration(1000);

        animatorSetScaleAlphaUp.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, -distanceMoveX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, distanceMoveY),
                ObjectAnimator.ofFloat(view, View.ALPHA, 0.2f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 0.8f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.8f, 1.0f));
        animatorSetScaleAlphaUp.setDuration(1500);

        // Holds the moon centered for 3000 ms so the goddess bobbing and the panel pause happen
        // around it.
        animatorSetPause.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -distanceMoveX, -distanceMoveX));
        animatorSetPause.setDuration(3000);

        // Returns the moon to its off-screen start while it fades to half opacity and shrinks to
        // 0.8.
        animatorSetTo.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -distanceMoveX, 0),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, distanceMoveY, 0.0f),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.5f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.8f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.8f));
        animatorSetTo.setDuration(2000);

        // 1000 + 1500 + 3000 + 2000 = 7500 ms, with the return leg starting at 5500 ms like the
        // goddess and panel legs.
        animatorSetMoon.playSequentially(animatorSetFrom, animatorSetScaleAlphaUp, animatorSetPause, animatorSetTo);
        return animatorSetMoon;
    }

    private AnimatorSet getChangEUserInfoAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet animatorSetMove = new AnimatorSet();
        AnimatorSet animatorSetPause = new AnimatorSet();
        AnimatorSet animatorSetUserToMoon = new AnimatorSet();
        // Sizes come from parent.mUserInfoLayout, the same view onLoadAnim passes in, so it must
        // already be laid out.
        int userWidth = parent.mUserInfoLayout.getWidth();
        int userHeight = parent.mUserInfoLayout.getHeight();

        // Centers the panel horizontally from its start at minus the goddess width: its left ends
        // at (mWidth - userWidth) / 2.
        int distanceMoveX = (int) (moonGoddessWidth + mWidth * 0.5 - userWidth * 0.5);
        // Puts the panel's bottom 10 dp above the centered moon's top; with mHeight 1600, moon
        // 500, goddess height 601 and panel height 100, the top goes from 1350 to 450 - 10 dp, so
        // the bottom sits at 550 - 10 dp.
        int distanceMoveY = userHeight + DisplayUtils.dp2Px(10) + (int) (mHeight * 0.75 - (mHeight - moonHeight) * 0.5 + moonGoddessHeight * 0.25);

        // The same moon return vector the goddess uses, so the panel leaves alongside the moon.
        int distanceDownX = (int) (distanceMoveX + (mWidth + moonWidth) * 0.5);
        int distanceDownY = (int) (distanceMoveY + (mHeight - moonWidth) * 0.5);

        // Alpha is pinned at 1 for the move because the last leg leaves the panel at 0.5.
        animatorSetMove.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0.0f, distanceMoveX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0.0f, -distanceMoveY),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.0f));
        animatorSetMove.setDuration(2500);

        animatorSetPause.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, distanceMoveX, distanceMoveX)
        );
        animatorSetPause.setDuration(3000);

        animatorSetUserToMoon.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, distanceMoveX, distanceDownX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -distanceMoveY, -distanceDownY),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.5f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.0f));
        animatorSetUserToMoon.setDuration(2000);

        animatorSet.playSequentially(animatorSetMove, animatorSetPause, animatorSetUserToMoon);
        return animatorSet;
    }

    private AnimatorSet getBgAnimator(View view) {
        // Fades in, holds and fades out in phases of 2500, 3000 and 2000 ms, matching the other
        // sets.
        AnimatorSet animatorSetBgStart = new AnimatorSet();
        AnimatorSet animatorSetBgPause = new AnimatorSet();
        AnimatorSet animatorSetBgEnd = new AnimatorSet();
        AnimatorSet animatorSetBg = new AnimatorSet();

        // The backdrop never goes above 0.3 alpha, so the live view stays visible behind it.
        ObjectAnimator objectAnimatorFrom = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 0.3f);
        animatorSetBgStart.setDuration(2500);
        animatorSetBgStart.play(objectAnimatorFrom);

        ObjectAnimator objectAnimatorPause = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 0.3f);
        animatorSetBgPause.setDuration(3000);
        animatorSetBgPause.play(objectAnimatorPause);

        ObjectAnimator objectAnimatorTo = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 0.0f);
        animatorSetBgEnd.setDuration(2000);
        animatorSetBgEnd.play(objectAnimatorTo);

        animatorSetBg.playSequentially(animatorSetBgStart, animatorSetBgPause, animatorSetBgEnd);

        return animatorSetBg;
    }
}

/*
 * Plays a large-gift animation in which an ejection image rises from below the parent's bottom
 * edge to its vertical center while shrinking, then hands off to a centered main image, three
 * small droplet images and the sender info overlay. The follow-up animators all start together
 * inside the ejection's end listener. The main animator's end listener is the single cleanup
 * point: it removes the images, hides the overlay and calls postNextAnim. attach must run before
 * onLoadAnim, because every size field is derived from mWidth there.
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

public class LiquidGiftAnimation extends BaseGiftAnimation {

    /**
     * Pixel sizes of the five images, set in attach and read by the position helpers and
     * animators.
     */
    private int mainWidth;
    private int mainHeight;

    private int ejectionWidth;
    private int ejectionHeight;

    private int upWidth;
    private int upHeight;

    private int downWidth;
    private int downHeight;

    private int rightDownWidth;
    private int rightDownHeight;

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);

        // Every size scales from the main width so the layout follows the parent width; for
        // example, mWidth 1000 gives mainWidth 800, mainHeight 752 and upWidth 32.
        mainWidth = (int) (mWidth * 0.8);
        mainHeight = (int) (mainWidth * 0.94);

        ejectionWidth = (int) (mainWidth * 0.57);
        ejectionHeight = (int) (ejectionWidth * 1.11);

        upWidth = (int) (mainWidth * 0.04);
        upHeight = (int) (mainWidth * 0.04);

        downWidth = (int) (mainWidth * 0.06);
        downHeight = (int) (mainWidth * 0.06);

        rightDownWidth = (int) (mainWidth * 0.06);
        rightDownHeight = (int) (mainWidth * 0.06);
    }

    @Override
    public long getGiftId() {
        return 40;
    }

    @Override
    protected void setUserInfoPosition(View userInfoLayout) {
        RelativeLayout.LayoutParams userLp = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
        // getY() is getTop() plus the current translationY, so the first two terms cancel any
        // leftover translation and the visible top lands 90dp down.
        userLp.topMargin = -(int) userInfoLayout.getY() + userInfoLayout.getTop() + DisplayUtils.dp2Px(90);
        // The same cancellation applies on the X axis, and the last term centers the layout
        // horizontally within mWidth.
        userLp.leftMargin = -(int) userInfoLayout.getX() + userInfoLayout.getLeft() + (mWidth - userInfoLayout.getWidth()) / 2;
        userInfoLayout.setLayoutParams(userLp);
        // The overlay stays hidden during the ejection phase and is only made visible when the
        // ejection animator ends.
        userInfoLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadAnim(GiftInfo giftInfo) {

        Bitmap mainBitmap = getGiftBitmap(R.drawable.live_anim_unknow_liquid_main);
        Bitmap ejectionBitmap = getGiftBitmap(R.drawable.live_anim_unknow_liquid_ejection);
        Bitmap upBitmap = getGiftBitmap(R.drawable.live_anim_unknow_liquid_up);
        Bitmap downBitmap = getGiftBitmap(R.drawable.live_anim_unknow_liquid_down);
        Bitmap rightDownBitmap = getGiftBitmap(R.drawable.live_anim_unknow_liquid_rightdown);

        // If termAnimIfBitmapInvalid reports a problem with any of the five bitmaps, nothing is
        // added and no animator starts.
        if (termAnimIfBitmapInvalid(giftInfo, mainBitmap, ejectionBitmap, upBitmap, downBitmap, rightDownBitmap)) return;

        final ImageView ivUp = new ImageView(context);
        ivUp.setImageBitmap(upBitmap);
        // The droplets and main image are placed now but kept invisible until the ejection
        // finishes, so the ejection plays alone first.
        ivUp.setVisibility(View.INVISIBLE);
        setUpPosition(ivUp);

        final ImageView ivDown = new ImageView(context);
        ivDown.setImageBitmap(downBitmap);
        ivDown.setVisibility(View.INVISIBLE);
        setDownPosition(ivDown);

        final ImageView ivRightDown = new ImageView(context);
        ivRightDown.setImageBitmap(rightDownBitmap);
        ivRightDown.setVisibility(View.INVISIBLE);
        setRightDownPosition(ivRightDown);

        final ImageView ivMain = new ImageView(context);
        ivMain.setImageBitmap(mainBitmap);
        ivMain.setVisibility(View.INVISIBLE);
        setMainPosition(ivMain);

        final ImageView ivEjection = new ImageView(context);
        ivEjection.setImageBitmap(ejectionBitmap);
        // The ejection image is left visible because its animator starts immediately.
        setEjectionPosition(ivEjection);

        AnimatorSet ejectionAnim = getEjectionAnimator(ivEjection);
        ejectionAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The ejection view is removed before the next phase, so it never overlaps the
                // main image.
                removeAnimView(ivEjection);

                ivMain.setVisibility(View.VISIBLE);
                AnimatorSet mainAnim = getMainAnimator(ivMain);
                mainAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        removeAnimView(ivUp);
                        removeAnimView(ivRightDown);
                        removeAnimView(ivMain);
                        removeAnimView(ivDown);

                        // The overlay is hidden and its alpha reset to 1 after its fade, so a
                        // later animation does not start with it transparent.
                        parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
                        parent.mUserInfoLayout.setAlpha(1.0f);

                        postNextAnim();
                    }
                });
                // The main animator lasts 2040 ms, as long as the longest sibling animator, so its
                // end listener is where every view is cleaned up.
                mainAnim.start();

                parent.mUserInfoLayout.setVisibility(View.VISIBLE);
                AnimatorSet userAnim = getUserInfoAnimator(parent.mUserInfoLayout);
                userAnim.start();

                ivUp.setVisibility(View.VISIBLE);
                AnimatorSet upAnim = getUpAnimator(ivUp);
                upAnim.start();

                ivDown.setVisibility(View.VISIBLE);
                AnimatorSet downAnim = getDownAnimator(ivDown);
                downAnim.start();

                ivRightDown.setVisibility(View.VISIBLE);
                AnimatorSet rightDownAnim = getRightDownAnimator(ivRightDown);
                rightDownAnim.start();
            }
        });
        ejectionAnim.start();
    }

    private void setMainPosition(ImageView ivMain) {
        RelativeLayout.LayoutParams lpMain = new RelativeLayout.LayoutParams(mainWidth, mainHeight);
        // With ALIGN_PARENT_BOTTOM, a bottom margin of half the leftover height centers the main
        // image vertically; for example, mHeight 1600 and mainHeight 752 give a margin of 424.
        lpMain.bottomMargin = (mHeight - mainHeight) * 1 / 2;
        lpMain.leftMargin = (mWidth - mainWidth) / 2;
        lpMain.rightMargin = (mWidth - mainWidth) / 2;
        lpMain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ivMain.setLayoutParams(lpMain);
        addView(ivMain);
    }

    private void setEjectionPosition(ImageView ivEjection) {
        RelativeLayout.LayoutParams lpEjection = new RelativeLayout.LayoutParams(ejectionWidth, ejectionHeight);
        // A negative bottom margin equal to its height places the ejection image just below the
        // parent's bottom edge.
        lpEjection.bottomMargin = -ejectionHeight;
        lpEjection.leftMargin = (mWidth - ejectionWidth) / 2;
        lpEjection.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ivEjection.setLayoutParams(lpEjection);
        addView(ivEjection);
    }

    private void setUpPosition(ImageView ivUp) {
        RelativeLayout.LayoutParams lpUp = new RelativeLayout.LayoutParams(upWidth, upHeight);
        // This puts the up droplet's top flush with the main image's top edge, 47.3% of the way
        // across the main image.
        lpUp.bottomMargin = (mHeight + mainHeight) / 2 - upHeight;
        lpUp.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.473);
        lpUp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ivUp.setLayoutParams(lpUp);
        addView(ivUp);
    }

    private void setDownPosition(ImageView ivDown) {
        RelativeLayout.LayoutParams lpDown = new RelativeLayout.LayoutParams(downWidth, downHeight);
        // The down droplet's bottom sits on the main image's bottom edge, 44.3% of the way across.
        lpDown.bottomMargin = (mHeight - mainHeight) / 2;
        lpDown.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.443);
        lpDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ivDown.setLayoutParams(lpDown);
        addView(ivDown);
    }

    private void setRightDownPosition(ImageView ivRightDown) {
        RelativeLayout.LayoutParams lpRightDown = new RelativeLayout.LayoutParams(rightDownWidth, rightDownHeight);
        // The right droplet's bottom sits 16.4% of the main height above the main image's bottom,
        // near its right edge at 92.1%.
        lpRightDown.bottomMargin = (mHeight - mainHeight) / 2 + (int) (mainHeight * 0.164);
        lpRightDown.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.921);
        lpRightDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ivRightDown.setLayoutParams(lpRightDown);
        addView(ivRightDown);
    }

    private AnimatorSet getMainAnimator(View view) {
        AnimatorSet anim = new AnimatorSet();

        // no-op translation that keeps the view still before it fades out
        AnimatorSet hold = new AnimatorSet();
        hold.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0));
        hold.setDuration(1560);

        AnimatorSet hide = new AnimatorSet();
        // The fade starts after the 1560 ms hold, so the main image is gone 2040 ms after it
        // appears.
        hide.play(ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0));
        hide.setDuration(480);

        anim.playSequentially(hold, hide);
        anim.setTarget(view);
        return anim;
    }

    private AnimatorSet getUserInfoAnimator(View view) {
        AnimatorSet anim = new AnimatorSet();

        AnimatorSet show = new AnimatorSet();
        // The constant alpha only holds the overlay fully opaque for 1560 ms, so its fade lines up
        // with the main image's fade.
        show.playTogether(ObjectAnimator.ofFloat(view, View.ALPHA, 1, 1));
        show.setDuration(1560);

        AnimatorSet hide = new AnimatorSet();
        hide.play(ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0));
        hide.setDuration(480);

        anim.playSequentially(show, hide);

        anim.setTarget(view);
        return anim;
    }

    private AnimatorSet getEjectionAnimator(View view) {
        AnimatorSet animTranslate = new AnimatorSet();
        animTranslate.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -ejectionHeight, -(mHeight + ejectionHeight) * 1 / 2));
        animTranslate.setDuration(240);

        AnimatorSet animScale = new AnimatorSet();
        // The shrink to 60% runs for the same 240 ms as the rise, so both finish together.
        animScale.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.6f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.6f));

        animScale.setDuration(240);

        AnimatorSet ejection = new AnimatorSet();
        ejection.playTogether(animTranslate, animScale);

        ejection.setTarget(view);
        return ejection;
    }


    private AnimatorSet getUpAnimator(View view) {
        AnimatorSet anim = new AnimatorSet();

        AnimatorSet translate = new AnimatorSet();
        // The droplet moves up by its own height in 80 ms, then holds 1480 ms and fades 480 ms,
        // totaling 2040 ms to match the main image.
        translate.play(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -upHeight));
        translate.setDuration(80);

        ObjectAnimator show = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 1);
        show.setDuration(1480);

        ObjectAnimator hide = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
        hide.setDuration(480);

        anim.playSequentially(translate, show, hide);
        anim.setTarget(view);
        return anim;
    }

    private AnimatorSet getDownAnimator(View view) {
        AnimatorSet anim = new AnimatorSet();

        AnimatorSet translate = new AnimatorSet();
        // The droplet first drops by its own height, so its top meets the main image's bottom
        // edge.
        translate.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, downHeight));
        translate.setDuration(80);

        AnimatorSet hold = new AnimatorSet();
        hold.play(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, downHeight, downHeight));
        hold.setDuration(440);

        AnimatorSet fall = new AnimatorSet();
        // The end value adds the gap between the main image's bottom and the parent's bottom, so
        // the droplet finishes just past the parent's bottom edge after 760 ms in total. It is not
        // faded; it is removed when the main animator ends.
        fall.play(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, downHeight, (mHeight - mainHeight) / 2 + downHeight));
        fall.setDuration(240);

        anim.playSequentially(translate, hold, fall);
        anim.setTarget(view);
        return anim;
    }

    private AnimatorSet getRightDownAnimator(View view) {
        AnimatorSet anim = new AnimatorSet();

        AnimatorSet translate = new AnimatorSet();
        // Integer division truncates the offsets; for example, a width and height of 48 give a
        // shift of 38 to the right and 27 down.
        translate.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, rightDownWidth * 4 / 5),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, rightDownHeight * 4 / 7));
        translate.setDuration(80);

        ObjectAnimator show = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 1);
        show.setDuration(1480);

        ObjectAnimator hide = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
        hide.setDuration(480);

        anim.playSequentially(translate, show, hide);
        anim.setTarget(view);
        return anim;
    }
}

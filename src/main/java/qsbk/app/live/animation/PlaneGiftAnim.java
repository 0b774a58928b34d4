/*
 * Flies a plane image in from off the left edge, across the layout and out past the right edge,
 * with the user info view carried along the same path. attach sizes the plane from mWidth.
 * onLoadAnim adds the plane and builds two identical animator sets from getPlaneFullAnimator, one
 * for the plane and one for mUserInfoLayout, then starts them together. Only the plane's set has
 * an end listener; it removes the plane and calls postNextAnim.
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

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class PlaneGiftAnim extends BaseGiftAnimation {
    private int planeWidth, planeHeight;

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);
        planeWidth = mWidth;
        // The plane spans the full width and is 0.6 times as tall.
        planeHeight = (int) (mWidth * 0.6);
    }

    @Override
    public long getGiftId() {
        return 15;
    }


    @Override
    protected void setUserInfoPosition(View mUserInfoLayout) {
        RelativeLayout.LayoutParams userInfoParams =
                new RelativeLayout.LayoutParams(mUserInfoLayout.getWidth(), mUserInfoLayout.getHeight());
        userInfoParams.topMargin = mHeight / 4;
        // This margin puts the user info's centre on the plane's centre. With planeWidth 1080 and
        // width 400, the margin is -740, so the centre sits at -540, the same as the plane's
        // centre at -1080 + 540.
        userInfoParams.leftMargin = -(planeWidth + mUserInfoLayout.getWidth()) / 2;
        mUserInfoLayout.setVisibility(View.VISIBLE);
        mUserInfoLayout.setLayoutParams(userInfoParams);
    }

    @Override
    public void onLoadAnim(GiftInfo gift) {
        final Bitmap planeBitmap = getGiftBitmap(R.drawable.live_plane_full);
        if (termAnimIfBitmapInvalid(gift, planeBitmap)) return;
        final ImageView plane_full = new ImageView(context);
        plane_full.setImageBitmap(planeBitmap);

        setPlanePosition(plane_full);

        final AnimatorSet planeFullAnimator = getPlaneFullAnimator(plane_full);
        // Giving the user info the same path keeps it fixed relative to the plane for the whole
        // 7000 ms flight.
        final AnimatorSet userInfoAnimator = getPlaneFullAnimator(parent.mUserInfoLayout);
        planeFullAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(plane_full);
                postNextAnim();
            }
        });
        planeFullAnimator.start();
        userInfoAnimator.start();
    }

    private void setPlanePosition(ImageView plane_full) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(planeWidth, planeHeight);
        params.topMargin = mHeight / 4;
        // The negative margin starts the plane fully off the left edge, at the same height as the
        // user info.
        params.leftMargin = -planeWidth;
        plane_full.setLayoutParams(params);
        addView(plane_full);
    }

    private AnimatorSet getPlaneFullAnimator(View plane) {
        final AnimatorSet totalAnimator = new AnimatorSet();
        final AnimatorSet animatorSet1 = new AnimatorSet();
        // In the first 1000 ms the plane moves right by half of mWidth plus planeWidth, so with
        // planeWidth equal to mWidth its left edge reaches 0. It also rises by mHeight/16 in
        // integers; mHeight 1920 gives 240 and then 120.
        animatorSet1.playTogether(ObjectAnimator.ofFloat(plane, View.TRANSLATION_X, 0, (mWidth + planeWidth) * 1 / 2),
                ObjectAnimator.ofFloat(plane, View.TRANSLATION_Y, 0, -mHeight / 8 * 1 / 2));
        animatorSet1.setDuration(1000);

        final AnimatorSet animatorSet3 = new AnimatorSet();
        // A slow 5000 ms glide covers only one eighth of the total distance, to 5/8; with mHeight
        // 1920, Y reaches -150.
        animatorSet3.playTogether(ObjectAnimator.ofFloat(plane, View.TRANSLATION_X, (mWidth + planeWidth) * 1 / 2, (mWidth + planeWidth) * 5 / 8),
                ObjectAnimator.ofFloat(plane, View.TRANSLATION_Y, -mHeight / 8 * 1 / 2, -mHeight / 8 * 5 / 8));
        animatorSet3.setDuration(5000);

        final AnimatorSet animatorSet4 = new AnimatorSet();
        // The final 1000 ms takes the left edge to mWidth, fully off the right side, and Y to
        // -mHeight/8.
        animatorSet4.playTogether(ObjectAnimator.ofFloat(plane, View.TRANSLATION_X, (mWidth + planeWidth) * 5 / 8, mWidth + planeWidth),
                ObjectAnimator.ofFloat(plane, View.TRANSLATION_Y, -mHeight / 8 * 5 / 8, -mHeight / 8));
        animatorSet4.setDuration(1000);

        totalAnimator.playSequentially(animatorSet1, animatorSet3, animatorSet4);
        totalAnimator.setTarget(plane);

        return totalAnimator;
    }
}

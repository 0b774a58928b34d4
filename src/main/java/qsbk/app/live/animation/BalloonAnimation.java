/*
 * Floats a balloon image and the user-info layout together from below the bottom edge of the
 * parent up and out of view, then hands control to the next animation. attach sizes the balloon
 * from the parent width. onLoadAnim stops early if the bitmap is invalid. Otherwise it stacks the
 * balloon just under the user info and runs the same three-stage rise on both views. Only the
 * balloon's animator has an end listener, which removes the balloon and calls postNextAnim.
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

/**
 * 气球类
 */
public class BalloonAnimation extends BaseGiftAnimation {

    private int balloonWidth;// 气球的宽度
    private int balloonHeight;// 气球的高度

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);

        // Height keeps a fixed aspect ratio to the width, truncated to int; a width of 1000 gives
        // a height of 1110.
        balloonWidth = mWidth;
        //气球高度
        balloonHeight = (int) (mWidth * 1.11);
    }

    @Override
    public long getGiftId() {
        return 14L;
    }

    /**
     * 设置用户信息的显示位置
     *
     * @param view 用户信息布局
     */
    @Override
    protected void setUserInfoPosition(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        // The negative bottom margin equal to the view's own height puts the user info fully below
        // the parent's bottom edge, so it starts hidden and rises into view. The left margin
        // centres it horizontally.
        layoutParams.bottomMargin = -view.getHeight();
        layoutParams.leftMargin = (mWidth - view.getWidth()) / 2;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onLoadAnim(final GiftInfo giftInfo) {
        Bitmap balloonFullBitmap = getGiftBitmap(R.drawable.live_balloon_full);
        // Returning here means no view is added and no listener is set, so this method never
        // reaches postNextAnim on this path.
        if (termAnimIfBitmapInvalid(giftInfo, balloonFullBitmap)) {
            return;
        }

        final ImageView balloonFull = new ImageView(context);
        balloonFull.setImageBitmap(balloonFullBitmap);
        setBalloonPosition(balloonFull);

        AnimatorSet balloonAnimator = getBalloonFullAnimator(balloonFull);
        // The user info gets an animator from the same factory, so it rises by the same distances
        // over the same durations and stays directly above the balloon.
        AnimatorSet nameAnimator = getBalloonFullAnimator(parent.mUserInfoLayout);

        balloonAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(balloonFull);
                // Runs only after the balloon view has been removed. The user-info layout is moved
                // but not removed here.
                postNextAnim();
            }
        });

        balloonAnimator.start();
        nameAnimator.start();
    }

    /**
     * 设置气球的显示位置
     *
     * @param imageView 气球
     */
    private void setBalloonPosition(ImageView imageView) {
        RelativeLayout.LayoutParams balloonFullLayoutParams = new RelativeLayout.LayoutParams(balloonWidth, balloonHeight);
        // The balloon's bottom sits balloonHeight plus the user-info height below the parent's
        // bottom, so its top lines up with the bottom of the hidden user info. This needs
        // mUserInfoLayout to have been measured already, or getHeight is 0.
        balloonFullLayoutParams.bottomMargin = -(balloonHeight + parent.mUserInfoLayout.getHeight());
        //气球水平居中
        balloonFullLayoutParams.leftMargin = (mWidth - balloonWidth) / 2;
        balloonFullLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imageView.setLayoutParams(balloonFullLayoutParams);

        addView(imageView);
    }

    /**
     * 气球飘动动画
     *
     * @param view 气球
     */
    private AnimatorSet getBalloonFullAnimator(View view) {
        AnimatorSet balloonFullAnimatorSet = new AnimatorSet();

        AnimatorSet balloonFullAnimatorSet1 = new AnimatorSet();
        // With D = user-info height + mHeight + balloonHeight, the view rises to D/4 in 1 s, to
        // 5D/8 over 5 s, then to D in 1 s, using integer division. For example, 100 + 1000 + 900
        // gives D = 2000 and Y steps 0, -500, -1250, -2000. X stays at 0 throughout.
        balloonFullAnimatorSet1.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0,
                        -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight)
                        * 1 / 4));
        balloonFullAnimatorSet1.setDuration(1000);

        AnimatorSet balloonFullAnimatorSet2 = new AnimatorSet();
        balloonFullAnimatorSet2.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight)
                                * 1 / 4, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 5 / 8));
        balloonFullAnimatorSet2.setDuration(5000);

        AnimatorSet balloonFullAnimatorSet3 = new AnimatorSet();
        balloonFullAnimatorSet3.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight)
                                * 5 / 8, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight)));
        balloonFullAnimatorSet3.setDuration(1000);

        balloonFullAnimatorSet.playSequentially(balloonFullAnimatorSet1,
                balloonFullAnimatorSet2,
                balloonFullAnimatorSet3);
        balloonFullAnimatorSet.setTarget(view);

        return balloonFullAnimatorSet;
    }
}

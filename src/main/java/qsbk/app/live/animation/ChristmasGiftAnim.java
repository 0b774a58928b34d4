/*
 * Plays a two-stage gift animation inside a LargeGiftLayout. First a box drops in from above,
 * shakes and bursts into four particle showers. Then a cartoon figure, man or deer depending on
 * the parity of mTimeStamp, bobs in the centre under falling snow and flies off up and to the
 * left. attach must run before onLoadAnim: it sizes the box, cartoon and text from mWidth and adds
 * the one-pixel snow emitter view that onLoadAnim uses later. onLoadAnim starts the box at once
 * and the cartoon after 1250 ms; the cartoon's end listener removes both views, stops the snow and
 * calls postNextAnim.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.animation.leonids.ParticleSystem;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class ChristmasGiftAnim extends BaseGiftAnimation {
    /**
     * The box is square, with its side equal to half the layout width.
     */
    private int boxHeight, boxWidth;
    private int cartoonHeight, cartoonWidth;
    private int textWidth, textHeight;
    private ParticleSystem snowParticleSystem;
    /**
     * Each burst system is built with a pool of NUM_EXPLODE particles and fired with NUM_EXPLODE
     * particles in one shot, so every burst uses its whole pool.
     */
    private ParticleSystem explodePs1, explodePs2, explodePs3, explodePs4;
    private final int NUM_EXPLODE = 50;
    private View snowView;

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);

        // All sizes scale with mWidth. For example, mWidth 1000 gives a 500x500 box, a cartoon 650
        // high and an 800x114 text area, because 800/7 truncates to 114.
        boxWidth = (int) (mWidth * 0.5);
        boxHeight = boxWidth;
        cartoonHeight = (int) (mWidth * 0.65);
        textWidth = (int) (mWidth * 0.8);
        textHeight = textWidth / 7;

        snowView = new View(context);
        // The emitter is a one-pixel-high strip lifted 10dp above the layout's top edge with 30dp
        // side margins. Snow comes from its bottom edge, so flakes start just above the visible
        // area and spread across its width, less the margins.
        RelativeLayout.LayoutParams snowViewParams = new RelativeLayout.LayoutParams(mWidth, 1);
        snowViewParams.topMargin = -DisplayUtils.dp2Px(10);
        snowViewParams.leftMargin = DisplayUtils.dp2Px(30);
        snowViewParams.rightMargin = DisplayUtils.dp2Px(30);
        parent.addView(snowView, ViewGroup.LayoutParams.MATCH_PARENT, snowViewParams);
    }

    @Override
    public long getGiftId() {
        return 43;
    }

    @Override
    protected void setUserInfoPosition(View mUserInfoLayout) {
        RelativeLayout.LayoutParams userInfoParams =
                new RelativeLayout.LayoutParams(mUserInfoLayout.getWidth(), mUserInfoLayout.getHeight());
        // getY() is getTop() plus translationY, so this margin cancels any translation left on the
        // view and puts its drawn top 80dp down. The left margin works the same way and centres
        // it: mWidth 1000 and width 400 give a drawn X of 300.
        userInfoParams.topMargin = -(int) mUserInfoLayout.getY() + mUserInfoLayout.getTop() + DisplayUtils.dp2Px(80);
        userInfoParams.leftMargin = -(int) mUserInfoLayout.getX() + mUserInfoLayout.getLeft() + (mWidth - mUserInfoLayout.getWidth()) / 2;
        mUserInfoLayout.setLayoutParams(userInfoParams);
        // The view stays hidden during the box stage; onLoadAnim shows it at 1250 ms and hides it
        // again at 4200 ms.
        mUserInfoLayout.setVisibility(View.INVISIBLE);
    }



    private void setChristmasTextPosition(View text) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, textHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = parent.mUserInfoLayout.getHeight() + DisplayUtils.dp2Px(75);
        text.setLayoutParams(params);
    }

    @Override
    protected void onLoadAnim(final GiftInfo gift) {
        Bitmap boxBitmap = getGiftBitmap(R.drawable.christmas_box);
        Bitmap deerBitmap = getGiftBitmap(R.drawable.christmas_deer);
        Bitmap manBitmap = getGiftBitmap(R.drawable.christmas_man);
        // If termAnimIfBitmapInvalid returns true for any of the three bitmaps, no view or
        // animator is built.
        if (termAnimIfBitmapInvalid(gift, boxBitmap, deerBitmap, manBitmap)) return;
        final ImageView cartoon = new ImageView(context);
        // setCartoonPosition calls isCartoonMan again to choose the aspect ratio, so both calls
        // must agree for the bitmap to get its matching size.
        cartoon.setImageBitmap(isCartoonMan() ? manBitmap : deerBitmap);
        setCartoonPosition(cartoon);

        final ImageView box = new ImageView(context);
        box.setImageBitmap(boxBitmap);
        setBoxPosition(box);

        // The snow system allows up to 400 flakes, each living 4000 ms. Flakes launch slowly at
        // angles between 70 and 110 degrees, so they spread around straight down, and a small
        // downward acceleration speeds them up as they fall.
        snowParticleSystem = new ParticleSystem((Activity) context, 400, R.drawable.christmas_snow, 4000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 70, 110)
                .setScaleRange(0.1f, 0.5f)
                .setFadeOut(4000, new AccelerateDecelerateInterpolator())
                .setAcceleration(0.0002f, 90);

        // The four burst systems differ only in drawable; each particle lives 600 ms, and
        // initParticleSystem gives all four the same scale, speed, spin and fade.
        explodePs1 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_1, 600L);
        explodePs2 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_2, 600L);
        explodePs3 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_3, 600l);
        explodePs4 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_4, 600L);
        initParticleSystem(explodePs1);
        initParticleSystem(explodePs2);
        initParticleSystem(explodePs3);
        initParticleSystem(explodePs4);

        final AnimatorSet boxAnimatorSet = getBoxAnimator(box);
        boxAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The box is hidden rather than removed, so it keeps its layout position as the
                // origin of the bursts; it is removed only when the cartoon animation ends.
                box.setVisibility(View.INVISIBLE);
                explodePs1.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
                explodePs2.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
                explodePs3.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
                explodePs4.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
            }
        });
        // The box set runs a 440 ms entry plus 16 shake steps of 10 ms, about 600 ms in all, so
        // the bursts finish well before the cartoon appears at 1250 ms.
        boxAnimatorSet.start();

        final AnimatorSet cartoonAnimatorSet = getCartoonAnimator(cartoon);
        cartoonAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This is the single cleanup point for the whole gift: both views are removed and
                // the snow is shut down before the next animation is queued.
                cartoon.setVisibility(View.GONE);
                removeAnimView(cartoon);
                removeAnimView(box);
                // stopEmitting halts new flakes, and cancel then clears the flakes still in
                // flight.
                snowParticleSystem.stopEmitting();
                snowParticleSystem.cancel();
                postNextAnim();
            }
        });

        // The cartoon sequence lasts 3040 ms from 1250 ms, so it ends near 4290 ms, and its
        // fly-off phase starts at 3970 ms. Hiding the user info at 4200 ms removes it during that
        // exit.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
            }
        }, 4200L);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Snow is emitted at 30 particles per second from the bottom edge of snowView, and
                // it starts at the same moment the cartoon appears.
                snowParticleSystem.emitWithGravity(snowView, Gravity.BOTTOM, 30);
                parent.mUserInfoLayout.setVisibility(View.VISIBLE);
                cartoon.setVisibility(View.VISIBLE);
                cartoonAnimatorSet.start();
            }
        }, 1250L);
    }

    /**
     * These settings are shared by all four burst systems: particles range from 0.2 to 0.8 scale,
     * move at random speeds, spin up to 180 degrees per second and fade over their last 200 ms.
     */
    private void initParticleSystem(ParticleSystem ps) {
        ps.setScaleRange(0.2f, 0.8f);
        ps.setSpeedRange(0.3f, 1.5f);
        ps.setRotationSpeedRange(0, 180);
        ps.setFadeOut(200, new AccelerateInterpolator());
    }

    private void setBoxPosition(ImageView box) {
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(boxWidth, boxHeight);
        // With ALIGN_PARENT_TOP, this top margin centres the box vertically, and the left margin
        // centres it horizontally.
        boxParams.topMargin = (mHeight - boxHeight) / 2;
        boxParams.leftMargin = (mWidth - boxWidth) / 2;
        boxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        box.setLayoutParams(boxParams);
        addView(box);
    }

    private AnimatorSet getBoxAnimator(View box) {
        final ObjectAnimator boxEntryAnimator1 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -(mHeight + boxHeight) / 2, 0);
        boxEntryAnimator1.setDuration(400 + 40);//400 + 40
        final AnimatorSet boxEntryAnimator2 = new AnimatorSet();
        final ObjectAnimator xScaler = ObjectAnimator.ofFloat(box, View.SCALE_X, 0.5f, 1.0f);
        final ObjectAnimator yScaler = ObjectAnimator.ofFloat(box, View.SCALE_Y, 0.5f, 1.0f);
        boxEntryAnimator2.setDuration(400 + 40);//400 + 40
        boxEntryAnimator2.playTogether(xScaler, yScaler);
        AnimatorSet boxEntryAnimator = new AnimatorSet();
        boxEntryAnimator.playTogether(boxEntryAnimator1, boxEntryAnimator2);

        //震动动画
        final ObjectAnimator boxVibrateAnimator1 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 0, -23);
        boxVibrateAnimator1.setDuration(10);
        final ObjectAnimator boxVibrateAnimator2 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -23, 14);
        boxVibrateAnimator2.setDuration(10);
        final ObjectAnimator boxVibrateAnimator3 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 14, -17);
        boxVibrateAnimator3.setDuration(10);
        final ObjectAnimator boxVibrateAnimator4 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -17, 23);
        boxVibrateAnimator4.setDuration(10);
        final ObjectAnimator boxVibrateAnimator5 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 23, -5);
        boxVibrateAnimator5.setDuration(10);
        final ObjectAnimator boxVibrateAnimator6 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -5, 25);
        boxVibrateAnimator6.setDuration(10);
        final ObjectAnimator boxVibrateAnimator7 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 25, 5);
        boxVibrateAnimator7.setDuration(10);
        final ObjectAnimator boxVibrateAnimator8 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 5, 0);
        boxVibrateAnimator8.setDuration(10);

        final ObjectAnimator boxVibrateAnimatorX1 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 0, 23);
        boxVibrateAnimatorX1.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX2 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 23, -15);
        boxVibrateAnimatorX2.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX3 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -15, 0);
        boxVibrateAnimatorX3.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX4 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 0, -11);
        boxVibrateAnimatorX4.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX5 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -11, 20);
        boxVibrateAnimatorX5.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX6 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 20, -10);
        boxVibrateAnimatorX6.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX7 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -10, 5);
        boxVibrateAnimatorX7.setDuration(10);
        final ObjectAnimator boxVibrateAnimatorX8 =
                ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 5, 0);
        boxVibrateAnimatorX8.setDuration(10);

        final AnimatorSet totalAnimator = new AnimatorSet();
        // The entry, with its drop and scale played together, runs first; the shake steps follow
        // one after another in Y/X pairs.
        totalAnimator.playSequentially(boxEntryAnimator,
                boxVibrateAnimator1, boxVibrateAnimatorX1,
                boxVibrateAnimator2, boxVibrateAnimatorX2,
                boxVibrateAnimator3, boxVibrateAnimatorX3,
                boxVibrateAnimator4, boxVibrateAnimatorX4,
                boxVibrateAnimator5, boxVibrateAnimatorX5,
                boxVibrateAnimator6, boxVibrateAnimatorX6,
                boxVibrateAnimator7, boxVibrateAnimatorX7,
                boxVibrateAnimator8, boxVibrateAnimatorX8);
        totalAnimator.setTarget(box);

        return totalAnimator;
    }

    private void setCartoonPosition(ImageView cartoon) {
        final boolean  isCartoonMan = isCartoonMan();
        // The width keeps a 520:644 ratio to the height for the man and 697:643 for the deer,
        // using integer division. With cartoonHeight 650, the man is 524 wide and the deer 704
        // wide.
        cartoonWidth = isCartoonMan ? (cartoonHeight * 520 / 644) : (cartoonHeight * 697 / 643);
        RelativeLayout.LayoutParams cartonParams =
                new RelativeLayout.LayoutParams(cartoonWidth, cartoonHeight);
        cartonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cartoon.setLayoutParams(cartonParams);
        addView(cartoon);
        // The cartoon is added now but kept GONE until the runnable posted for 1250 ms shows it
        // and starts its animator.
        cartoon.setVisibility(View.GONE);
    }

    private AnimatorSet getCartoonAnimator(View cartoon) {
        // The 120 ms scale-up from zero runs alongside the start of the bob sequence, not before
        // it.
        final AnimatorSet cartoonEnterScaleAnimator = new AnimatorSet();
        final ObjectAnimator cartoonEnterXScaler = ObjectAnimator.ofFloat(cartoon, View.SCALE_X, 0, 1);
        final ObjectAnimator cartoonEnterYScaler = ObjectAnimator.ofFloat(cartoon, View.SCALE_Y, 0, 1);
        cartoonEnterScaleAnimator.setDuration(120);
        cartoonEnterScaleAnimator.playTogether(cartoonEnterXScaler, cartoonEnterYScaler);

        //进场1动画
        final ObjectAnimator cartoonEntry1Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, 0, -13);
        cartoonEntry1Animator.setDuration(80);

        final ObjectAnimator cartoonEntry2Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -13, -64);
        cartoonEntry2Animator.setDuration(200);

        final ObjectAnimator cartoonEntry3Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -64, -4);
        cartoonEntry3Animator.setDuration(160);
        final ObjectAnimator cartoonEntry4Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -4, -13);
        cartoonEntry4Animator.setDuration(240);
        final ObjectAnimator cartoonEntry5Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -13, -65);
        cartoonEntry5Animator.setDuration(280);
        final ObjectAnimator cartoonEntry6Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -65, -35);
        cartoonEntry6Animator.setDuration(640);
        final ObjectAnimator cartoonEntry7Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -35, -65);
        cartoonEntry7Animator.setDuration(640);
        final ObjectAnimator cartoonEntry8Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -65, -35);
        cartoonEntry8Animator.setDuration(480);
        final ObjectAnimator cartoonEntry9Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_X, 0, -460);
        final ObjectAnimator cartoonEntry10Animator = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -35, -1120);
        final AnimatorSet scaleOutAnimator = new AnimatorSet();
        final ObjectAnimator cartoonScaleX = ObjectAnimator.ofFloat(cartoon, View.SCALE_X, 1, 0);
        final ObjectAnimator cartoonScaleY = ObjectAnimator.ofFloat(cartoon, View.SCALE_Y, 1, 0);
        scaleOutAnimator.playTogether(cartoonScaleX, cartoonScaleY);
        final AnimatorSet moveAnimatorSet1 = new AnimatorSet();
        moveAnimatorSet1.playTogether(cartoonEntry9Animator, cartoonEntry10Animator, scaleOutAnimator);
        // Setting the duration on the set forces all three children to 320 ms. Together they move
        // the cartoon 460 px left and up to -1120 px while shrinking it to nothing.
        moveAnimatorSet1.setDuration(10 * 32);
        final AnimatorSet totalAnimatorSet = new AnimatorSet();
        totalAnimatorSet.playSequentially(cartoonEntry1Animator, cartoonEntry2Animator, cartoonEntry3Animator,
                cartoonEntry4Animator, cartoonEntry5Animator, cartoonEntry6Animator,
                cartoonEntry7Animator, cartoonEntry8Animator, moveAnimatorSet1);
        totalAnimatorSet.setTarget(cartoon);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(cartoonEnterScaleAnimator, totalAnimatorSet);
        animatorSet.setTarget(cartoon);

        return animatorSet;
    }

    private boolean isCartoonMan() {
        // An even timestamp selects the man; an odd one selects the deer.
        return mTimeStamp % 2 == 0;
    }
}

/*
 * Drives a car image from fully off the parent's left edge to fully off its right edge, with two
 * wheel views and the user-info layout following the same path. Each wheel spins through a
 * self-reposting handler runnable that swaps in one of four pre-rotated wheel bitmaps every 150
 * ms. Those bitmaps are cached in the shared soft-reference array wheels and rebuilt when cleared
 * or recycled. The car animator's end listener removes the car, cancels both runnables and calls
 * postNextAnim, while each wheel animator removes its own view. releaseResource clears the handler
 * and recycles the cached bitmaps.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.SoftReference;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class CarAnimation extends BaseGiftAnimation {
    private int carWidth;// 汽车宽度
    private int carHeight;// 汽车高度

    /**
     * Frame index into wheels for the view passed to rotateBackWheel, advanced by
     * setCarWheelDegree and cycling 0 to 3. rotateIndex2 does the same for the view passed to
     * rotateWheel, via setBackCarWheelDegree.
     */
    private int rotateIndex;
    private int rotateIndex2;
    /**
     * Holds copies of the wheel bitmap rotated 90, 180, 270 and 360 degrees, shared by both
     * wheels. It is built lazily in createWheelBitmapIfRecycled and set back to null by
     * releaseResource.
     */
    private SoftReference<Bitmap>[] wheels;

    /**
     * Each runnable is created once and reposts itself. They are kept in fields so the car's end
     * listener can remove them from the handler.
     */
    private Runnable mRotateRunnable;
    private Runnable mBackRotateRunnable;

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);

        carWidth = mWidth;
        // 汽车高度按宽度比例计算
        carHeight = (int) (mWidth * 0.614);
    }

    @Override
    public long getGiftId() {
        return 7L;
    }

    /**
     * 设置用户信息的位置，就在汽车上方
     *
     * @param view 用户信息的布局
     */
    @Override
    protected void setUserInfoPosition(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        // The top margin puts the user info's bottom at mHeight/4, the car's top. The left margin
        // puts its centre at -carWidth/2, the car's centre. Because the same animator then moves
        // both views, the info stays directly above the car.
        layoutParams.topMargin = mHeight / 4 - view.getHeight();
        layoutParams.leftMargin = -(carWidth + view.getWidth()) / 2;
        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onLoadAnim(final GiftInfo giftInfo) {
        Bitmap carFullBitmap = getGiftBitmap(R.drawable.live_car_full);
        Bitmap carWheelBitmap = getGiftBitmap(R.drawable.live_car_wheel);

        if (termAnimIfBitmapInvalid(giftInfo, carFullBitmap, carWheelBitmap)) {
            return;
        }

        // Views are added in the order back wheel, car, front wheel, and that order is their
        // stacking order.
        final ImageView backCarWheel = new ImageView(context);
        backCarWheel.setImageBitmap(carWheelBitmap);
        //设置后轮的位置
        setBackCarWheelPosition(backCarWheel);
        //汽车后轮旋转
        rotateBackWheel(backCarWheel);

        //设置汽车的位置
        final ImageView carFull = new ImageView(context);
        carFull.setImageBitmap(carFullBitmap);
        setCarFullPosition(carFull);

        final ImageView frontCarWheel = new ImageView(context);
        frontCarWheel.setImageBitmap(carWheelBitmap);
        //设置前轮的位置
        setFrontCarWheelPosition(frontCarWheel);
        //前轮的轮子转动
        rotateWheel(frontCarWheel);

        // The car, the user info and both wheels all get animators from one factory, so they share
        // the same path and timing. The wheels' fixed offsets from the car's start therefore keep
        // them on the car.
        AnimatorSet carAnimator = getCarFullAnimator(carFull);
        AnimatorSet nameAnimator = getCarFullAnimator(parent.mUserInfoLayout);
        carAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(carFull);
                // Removing the runnables stops the 150 ms wheel loops once the views are gone.
                // Nulling them lets a later rotate call create fresh ones.
                if (mRotateRunnable != null) {
                    removeCallbacks(mRotateRunnable);
                    mRotateRunnable = null;
                }
                if (mBackRotateRunnable != null) {
                    removeCallbacks(mBackRotateRunnable);
                    mBackRotateRunnable = null;
                }
                postNextAnim();
            }
        });

        AnimatorSet frontCarWheelAnimator = getCarFullAnimator(frontCarWheel);
        frontCarWheelAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(frontCarWheel);
            }
        });

        AnimatorSet backCarWheelAnimator = getCarFullAnimator(backCarWheel);
        backCarWheelAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(backCarWheel);
            }
        });

        carAnimator.start();
        nameAnimator.start();
        frontCarWheelAnimator.start();
        backCarWheelAnimator.start();
    }

    /**
     * 设置汽车后轮旋转动画
     *
     * @param imageView 汽车后轮
     */
    private void rotateBackWheel(final ImageView imageView) {
        // While messages are overloaded, nothing is rescheduled, so the loop ends and the wheel
        // stays on its current frame.
        if (isMessageOverload()) {
            return;
        }
        if (mBackRotateRunnable == null) {
            mBackRotateRunnable = new Runnable() {
                @Override
                public void run() {
                    setCarWheelDegree(imageView);
                    rotateBackWheel(imageView);
                }
            };
        }
        // Each run swaps one frame and then calls this method again, which reposts the same
        // runnable. Each frame is a 90-degree step, so one full turn takes 600 ms.
        postDelayed(mBackRotateRunnable, 150);
    }

    /**
     * 设置汽车轮子旋转动画
     *
     * @param imageView 汽车前轮
     */
    private void rotateWheel(final ImageView imageView) {
        if (isMessageOverload()) {
            return;
        }
        if (mRotateRunnable == null) {
            mRotateRunnable = new Runnable() {
                @Override
                public void run() {
                    setBackCarWheelDegree(imageView);
                    rotateWheel(imageView);
                }
            };
        }
        postDelayed(mRotateRunnable, 150);
    }

    /**
     * 设置汽车前轮位置
     *
     * @param imageView 汽车前轮
     */
    private void setFrontCarWheelPosition(ImageView imageView) {
        //轮子的宽度和高度
        RelativeLayout.LayoutParams frontWheelLayoutParams = new RelativeLayout.LayoutParams((int) (carHeight * 0.32 * 0.5),
                (int) (carHeight * 0.32));
        frontWheelLayoutParams.topMargin = mHeight / 4 + (int) (carHeight * 0.48);
        // The left edge sits 36.9% of the car's width in from the car's starting left edge; with
        // carWidth 1000 that is -631.
        frontWheelLayoutParams.leftMargin = -carWidth + (int) (carWidth * 0.369);

        // This must follow setImageBitmap, because the rotation cache is built from the bitmap the
        // view already displays.
        createWheelBitmapIfRecycled(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setRotation(-10.15f);
        imageView.setLayoutParams(frontWheelLayoutParams);

        addView(imageView);
    }

    /**
     * 设置汽车后轮位置
     *
     * @param imageView 汽车后轮
     */
    private void setBackCarWheelPosition(ImageView imageView) {
        //轮子的宽度和高度
        RelativeLayout.LayoutParams backWheelLayoutParams = new RelativeLayout.LayoutParams((int) (carHeight * 0.32 * 0.3145),
                (int) (carHeight * 0.32 * 0.805));
        backWheelLayoutParams.topMargin = mHeight / 4 + (int) (carHeight * 0.306);
        backWheelLayoutParams.leftMargin = -carWidth + (int) (carWidth * 0.048);

        createWheelBitmapIfRecycled(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setRotation(-5.45f);
        imageView.setLayoutParams(backWheelLayoutParams);

        addView(imageView);
    }

    /**
     * 轮胎的转动
     *
     * @param imageView 汽车后轮
     */
    private void setCarWheelDegree(ImageView imageView) {
        createWheelBitmapIfRecycled(imageView);
        // Guards against a cache that was never built, for example when overload skipped it. The
        // index still advances modulo 4 either way.
        if(wheels != null && rotateIndex < wheels.length) {
            imageView.setImageBitmap(wheels[rotateIndex].get());
        }
        rotateIndex = (rotateIndex + 1) % 4;
    }

    /**
     * 轮胎的转动
     *
     * @param imageView 汽车前轮
     */
    private void setBackCarWheelDegree(ImageView imageView) {
        createWheelBitmapIfRecycled(imageView);
        if(wheels != null && rotateIndex2 < wheels.length) {
            imageView.setImageBitmap(wheels[rotateIndex2].get());
        }
        rotateIndex2 = (rotateIndex2 + 1) % 4;
    }

    /**
     * Fills the rotation cache from the bitmap the view currently shows, and only when that bitmap
     * exists and is not recycled. It does nothing during message overload.
     */
    private void createWheelBitmapIfRecycled(ImageView imageView) {
        if (isMessageOverload()) {
            return;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap tmp = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;
        if (tmp != null && !tmp.isRecycled()) {
            // Builds all four frames at once, so entry k holds the bitmap rotated by (k + 1) * 90
            // degrees.
            if (wheels == null || wheels.length == 0) {
                Matrix matrix = new Matrix();
                //leastInMemoryKinds:90 180 270 360
                wheels = new SoftReference[4];
                for (int i = 1; i <= 4; i++) {
                    matrix.setRotate(i * 90);
                    wheels[i - 1] = new SoftReference<Bitmap>(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true));
                }
            }
            // Rebuilds only the two entries about to be shown, using the matching angle. For
            // example, rotateIndex 2 gets 270 degrees.
            if (wheels[rotateIndex] == null || (wheels[rotateIndex].get() == null || wheels[rotateIndex].get().isRecycled())) {
                Matrix matrix = new Matrix();
                matrix.setRotate((rotateIndex +1 ) * 90);
                wheels[rotateIndex] = new SoftReference<Bitmap>(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true));
            }
            if (wheels[rotateIndex2] == null || (wheels[rotateIndex2].get() == null || wheels[rotateIndex2].get().isRecycled())) {
                Matrix matrix = new Matrix();
                matrix.setRotate((rotateIndex2 +1 ) * 90);
                wheels[rotateIndex2] = new SoftReference<Bitmap>(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true));
            }
        }
    }

    /**
     * 设置汽车位置
     *
     * @param view 汽车
     */
    private void setCarFullPosition(View view) {
        // The car starts just past the parent's left edge, with its top at a quarter of the
        // parent's height.
        RelativeLayout.LayoutParams carFullLayoutParams = new RelativeLayout.LayoutParams(carWidth, carHeight);
        carFullLayoutParams.topMargin = mHeight / 4;
        carFullLayoutParams.leftMargin = -carWidth;
        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(carFullLayoutParams);
        addView(view);
    }

    /**
     * 大汽车的移动动画
     * 三段动画
     * 时长分别是1秒、5秒、1秒
     *
     * @param view 汽车
     */
    private AnimatorSet getCarFullAnimator(View view) {
        AnimatorSet carFullAnimatorSet = new AnimatorSet();

        AnimatorSet carFullSubAnimatorSet1 = new AnimatorSet();
        // X covers mWidth + carWidth in three stages, to 1/2 in 1 s, to 5/8 over 5 s, then to the
        // full distance in 1 s. Y drifts down mHeight/8 in the same proportions. For example,
        // widths of 1000 and 1000 give X steps 0, 1000, 1250, 2000, and mHeight 1600 gives Y steps
        // 0, 100, 125, 200.
        carFullSubAnimatorSet1.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0,
                        (mWidth + carWidth) * 1 / 2),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, (mHeight / 8) * 1 / 2));
        carFullSubAnimatorSet1.setDuration(1000);

        AnimatorSet carFullSubAnimatorSet2 = new AnimatorSet();
        carFullSubAnimatorSet2.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        (mWidth + carWidth) * 1 / 2, (mWidth + carWidth) * 5 / 8),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, (mHeight / 8) * 1 / 2,
                        (mHeight / 8) * 5 / 8));
        carFullSubAnimatorSet2.setDuration(5000);

        AnimatorSet carFullSubAnimatorSet3 = new AnimatorSet();
        carFullSubAnimatorSet3.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        (mWidth + carWidth) * 5 / 8, mWidth + carWidth),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, (mHeight / 8) * 5 / 8,
                        (mHeight / 8)));
        carFullSubAnimatorSet3.setDuration(1000);

        carFullAnimatorSet.playSequentially(carFullSubAnimatorSet1,
                carFullSubAnimatorSet2,
                carFullSubAnimatorSet3);
        carFullAnimatorSet.setTarget(view);

        return carFullAnimatorSet;
    }

    @Override
    public void releaseResource() {
        // A null token removes every pending callback and message on the parent's handler, not
        // only this animation's wheel loops.
        parent.mHandler.removeCallbacksAndMessages(null);
        if(wheels != null && wheels.length > 0) {
            for(int i=0;i<wheels.length;i++){
                SoftReference<Bitmap> softReference = wheels[i];
                if(softReference != null) {
                    Bitmap bitmap = softReference.get();
                    if(bitmap != null && !bitmap.isRecycled() ) {
                        bitmap.recycle();
                    }
                }
            }
            // Nulling the array makes the next createWheelBitmapIfRecycled call build a fresh set
            // of rotated bitmaps.
            wheels = null;
        }
    }
}

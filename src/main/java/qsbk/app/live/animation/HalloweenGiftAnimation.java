/*
 * Plays a full-screen Halloween gift effect inside a LargeGiftLayout. onLoadAnim builds a dimmed
 * black backdrop, four corner clouds, a moon, three bats, a large evil figure and six stars as
 * ImageViews. Each view is added hidden and made visible when its own postDelayed start time
 * arrives. Sizes are computed once in attach as fractions of mWidth and mHeight, and every
 * position is a fraction of those too, so setAllSize must run before onLoadAnim builds any view.
 * Each element removes its view through removeAnimView when its animator ends, and only the moon's
 * end listener calls postNextAnim.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class HalloweenGiftAnimation extends BaseGiftAnimation {
    /**
     * Pixel sizes of each element, filled by setAllSize. The setters use them as layout width and
     * height, and also subtract half of them to turn a center point into a top-left margin.
     */
    private int cloud_top_left_width, cloud_top_left_height;
    private int cloud_top_right_width, cloud_top_right_height;
    private int cloud_bottom_left_width, cloud_bottom_left_height;
    private int cloud_bottom_right_width, cloud_bottom_right_height;

    private int bat1_width, bat1_height;
    private int bat2_width, bat2_height;
    private int bat3_width, bat3_height;

    private int evil_width, evil_height;

    private int moon_width, moon_height;

    private int star_width, star_height;
    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        // setAllSize reads mWidth and mHeight, so it is called only after super.attach has run.
        super.attach(context, parent);
        setAllSize();
    }

    @Override
    public long getGiftId() {
        return 34;
    }

    @Override
    protected void setUserInfoPosition(View v) {
        // Centers v horizontally over the evil figure's starting box and puts v's bottom edge on
        // that box's top edge. Example with mWidth 1000, mHeight 2000, evil 647x702 and v 200x100:
        // top = 1340 - 351 - 100 = 889 and left = 1385 - 323.5 + 223.5 = 1285. v's center is then
        // 1385, the same as the figure's center at 1.385*mWidth.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
        lp.topMargin = (int) (mHeight*0.67-evil_height*0.5-v.getHeight());
        lp.leftMargin = (int)(mWidth*1.385-evil_width*0.5+(evil_width-v.getWidth())*0.5);
        v.setLayoutParams(lp);
    }

    @Override
    protected void onLoadAnim(GiftInfo gift) {
        // Every delay below is measured from this call. The backdrop and first cloud start at
        // once, the other clouds within 200 ms, bats at 500 to 1000 ms, the moon at 520 ms, stars
        // at 640 to 1120 ms, and the evil figure and user info at 1320 ms. The call order is also
        // the order in which addView receives the views.
        setBgAnim();
        setCloudAnim();
        setMoonAnim();
        setBatAnim();
        setEvilAnim();
        setStarAnim();

        setUserInfoAnim();
    }

    private void setCloudAnim() {
        // 9 to 12 are the RelativeLayout rule constants ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP,
        // ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM, so the four clouds pin to the four corners
        // of the layout.
        ImageView c1_view = setCloud(9, 10, cloud_top_left_width, cloud_top_left_height, getGiftBitmap(R.drawable.live_cloud_top_left));
        ImageView c2_view = setCloud(11, 10, cloud_top_right_width, cloud_top_right_height, getGiftBitmap(R.drawable.live_cloud_top_right));
        ImageView c3_view = setCloud(9, 12, cloud_bottom_left_width, cloud_bottom_left_height, getGiftBitmap(R.drawable.live_cloud_bottom_left));
        ImageView c4_view = setCloud(11, 12, cloud_bottom_right_width, cloud_bottom_right_height, getGiftBitmap(R.drawable.live_cloud_bottom_right));

        // Each cloud gets two independently posted scalings: a 320 ms grow from 0 to 1, then a
        // shrink to 0 that starts at 5600 or 5720 ms. c1 finishes at 5720 + 240 = 5960 ms, the
        // same moment the backdrop fade ends.
        doCloudAnim(c1_view, 0, 320, 0.0f, 1.0f);
        doCloudAnim(c1_view, 5720, 240, 1.0f, 0.0f);

        doCloudAnim(c2_view, 120, 320, 0.0f, 1.0f);
        doCloudAnim(c2_view, 5600, 280, 1.0f, 0.0f);

        doCloudAnim(c3_view, 200, 320, 0.0f, 1.0f);
        doCloudAnim(c3_view, 5600, 280, 1.0f, 0.0f);

        doCloudAnim(c4_view, 80, 320, 0.0f, 1.0f);
        doCloudAnim(c4_view, 5720, 240, 1.0f, 0.0f);
    }

    private void setAllSize() {
        //cloud
        cloud_top_left_width = (int)(0.361 * mWidth);
        cloud_top_left_height = (int)(0.121 * mHeight);

        cloud_top_right_width = (int)(0.343 * mWidth);
        cloud_top_right_height = (int)(0.335 * mHeight);

        cloud_bottom_left_width = (int)(0.386 * mWidth);
        cloud_bottom_left_height = (int)(0.341 * mHeight);

        cloud_bottom_right_width =(int)(0.478 * mWidth);
        cloud_bottom_right_height = (int)(0.141 * mHeight);

        //bat
        bat1_width =  (int)(0.300 * mWidth);
        bat1_height = (int)(0.08 * mHeight);

        bat2_width =  (int)(0.150 * mWidth);
        bat2_height = (int)(0.08 * mHeight);

        bat3_width =  (int)(0.09 * mWidth);
        // bat3 and the stars take both sides from the width, so they stay square whatever the
        // aspect ratio, e.g. mWidth 720 gives 31 px stars from 31.68.
        bat3_height = bat3_width;

        //evil
        evil_width = (int)(0.647 * mWidth);
        evil_height = (int)(0.351 * mHeight);

        //moon
        moon_width = (int)(0.880 * mWidth);
        moon_height = (int)(0.534 * mHeight);

        //star
        star_width = star_height = (int)(0.044 * mWidth);
    }

    private ImageView setCloud(int alignLeftOrRight, int alignTopOrBottom, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // The pivot sits on the aligned corner, so scaling grows out of that screen corner and
        // shrinks back into it. Only ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP are tested; any other
        // value puts the pivot on the right or bottom edge, using the same width and height given
        // to the layout params.
        if (alignLeftOrRight == RelativeLayout.ALIGN_PARENT_LEFT) {
            view.setPivotX(0);
        } else {
            view.setPivotX(width);
        }

        if (alignTopOrBottom == RelativeLayout.ALIGN_PARENT_TOP) {
            view.setPivotY(0);
        } else {
            view.setPivotY(height);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(alignLeftOrRight);
        lp.addRule(alignTopOrBottom);
        view.setLayoutParams(lp);
        addView(view);
        // Views start invisible so nothing shows before the delayed runnable sets them visible;
        // every setter in this class follows the same pattern.
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Waits preStart ms, then scales X and Y together from startScale to endScale over the given
     * duration. Only a shrink to exactly 0 removes the view at its end. The grow call therefore
     * leaves the view in place for the later shrink call on the same view.
     */
    private void doCloudAnim(final ImageView target, final long preStart, final long during, final float startScale, final float endScale) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setVisibility(View.VISIBLE);
                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, View.SCALE_X, startScale, endScale);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, View.SCALE_Y, startScale, endScale);
                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(scaleXAnim, scaleYAnim);
                animator.setDuration(during);
                if (endScale == 0) {
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            removeAnimView(target);
                        }
                    });
                }
                animator.start();
            }
        }, preStart);
    }

    private void setBatAnim() {
        // Each bat is centered at 1.04 to 1.09 times mWidth across and 0.637 of mHeight down, so
        // its center starts right of the layout. For mWidth 1000 and a 300 px bat1, the left
        // margin is 1067 - 150 = 917. A translation of -1144 then carries its left edge to -227.
        ImageView bat1_view = setBat((int)(mWidth * 1.067 - 0.5*bat1_width), (int)(mHeight * 0.637 - 0.5*bat1_height), bat1_width, bat1_height, getGiftBitmap(R.drawable.live_bat_1));
        ImageView bat2_view = setBat((int)(mWidth * 1.040 - 0.5*bat2_width), (int)(mHeight * 0.637 - 0.5*bat2_height), bat2_width, bat2_height, getGiftBitmap(R.drawable.live_bat_2));
        ImageView bat3_view = setBat((int)(mWidth * 1.089 - 0.5*bat3_width), (int)(mHeight * 0.637 - 0.5*bat3_height), bat3_width, bat3_height, getGiftBitmap(R.drawable.live_bat_3));

        // All three bats travel for 800 ms. bat2 ends at scale 1.0 rather than 0, so it keeps its
        // size to the end, but it is still removed when its set finishes.
        doBatAnim(bat1_view, 800, (int)(-1.144*mWidth), (int)(-0.485*mHeight), 800, 400, 1.28f, 2.0f, 200, 0.0f, 200);
        doBatAnim(bat2_view, 500, (int)(-1.095*mWidth), (int)(-0.218*mHeight), 800, 400, 1.0f, 1.5f, 200, 1.0f, 200);
        doBatAnim(bat3_view, 1000, (int)(-1.165*mWidth), (int)(-0.400*mHeight), 800, 400, 1.18f, 2.0f, 200, 0.0f, 200);
    }

    private ImageView setBat(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Three parts start together: a translation over transDuration, a growth from startScale to
     * middleScale over scaleUpDuration, and a shrink to endScale that waits keepDuration and then
     * runs for scaleDownDuration. With the values passed (800, 200, 400, 200), the shrink runs
     * from 400 to 600 ms, so the bat holds endScale for the last 200 ms of travel. The whole set
     * ends with the 800 ms translation, at which point the view is removed.
     */
    private void doBatAnim(final ImageView target, final long preStart, final int transHorizontalLen, final int transVerticalLen, final long transDuration, final long keepDuration, final float startScale, final float middleScale,  final long scaleUpDuration, final float endScale, final long scaleDownDuration) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setVisibility(View.VISIBLE);

                ObjectAnimator trans_x_anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, 0.0f, transHorizontalLen);
                ObjectAnimator trans_y_anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0.0f, transVerticalLen);
                AnimatorSet _trans = new AnimatorSet();
                _trans.playTogether(trans_x_anim, trans_y_anim);
                _trans.setDuration(transDuration);

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, View.SCALE_X, startScale, middleScale);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, View.SCALE_Y, startScale, middleScale);
                AnimatorSet set_1 = new AnimatorSet();
                set_1.playTogether(scaleXAnim, scaleYAnim);
                set_1.setDuration(scaleUpDuration);

                ObjectAnimator scaleXAnim2 = ObjectAnimator.ofFloat(target, View.SCALE_X, middleScale, endScale);
                ObjectAnimator scaleYAnim2 = ObjectAnimator.ofFloat(target, View.SCALE_Y, middleScale, endScale);
                AnimatorSet set_2 = new AnimatorSet();
                set_2.playTogether(scaleXAnim2, scaleYAnim2);
                set_2.setStartDelay(keepDuration);
                set_2.setDuration(scaleDownDuration);

                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(_trans, set_1, set_2);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeAnimView(target);
                    }
                });
                animator.start();
            }
        }, preStart);
    }

    private void setEvilAnim() {
        // The figure is centered at 1.385*mWidth across and 0.67*mHeight down, right of the
        // layout. setUserInfoPosition uses the same center, which keeps the user info over the
        // figure. The figure starts at 1320 ms, slides in for 680 ms, shakes for 3000 ms and
        // slides out for 760 ms, so it is removed at 5760 ms.
        ImageView eviliew = setEvil((int)(mWidth * 1.385 - 0.5*evil_width), (int)(mHeight * 0.670 - 0.5*evil_height), evil_width, evil_height, getGiftBitmap(R.drawable.live_evil));

        doEvilAnim(eviliew, 1320, (int)(-0.870*mWidth), (int)(-0.211*mHeight), 680, 3000, (int)(-1.725*mWidth), (int)(-0.445*mHeight), 760, true);
    }

    private ImageView setEvil(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Plays trans_init, then either three shake steps or a 3000 ms hold, then trans_end, one after
     * another. The translations set absolute translationX and translationY values, so each stage
     * starts from the exact value the previous stage left, and the view does not jump. The end
     * listener removes the target only when it is an ImageView; a target of any other type stays
     * attached.
     */
    private void doEvilAnim(final View target, final long preStart, final int init_x, final int init_y, final long transInitDuration, final long keepDuration, final int finish_x, final int finish_y, final long transEndDuration, final boolean isRandomShake) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setVisibility(View.VISIBLE);

                ObjectAnimator trans_x_anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, 0f, init_x);
                ObjectAnimator trans_y_anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, init_y);
                final AnimatorSet trans_init = new AnimatorSet();
                trans_init.setInterpolator(new AccelerateDecelerateInterpolator());
                trans_init.playTogether(trans_x_anim, trans_y_anim);
                trans_init.setDuration(transInitDuration);



                AnimatorSet shake = new AnimatorSet();
                Random random = new Random();

                int ran_x;
                int ran_y;
                int ran_r;
                // pre_x, pre_y and pre_r hold the offsets already applied, so step i starts where
                // step i-1 ended. nextInt(40) - 20 gives -20 to 19 px or degrees per step, so
                // after the three steps the figure has drifted at most 60 px on each axis from
                // (init_x, init_y).
                int pre_x = 0;
                int pre_y = 0;
                int pre_r = 0;
                AnimatorSet[] shakeAnimArray = new AnimatorSet[3];
                for (int i = 0; i<3; i++) {
                    ran_x = random.nextInt(40) - 20;
                    ran_y = random.nextInt(40) - 20;
                    ran_r = random.nextInt(40) - 20;

                    ObjectAnimator shake_x = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, init_x+pre_x, init_x+pre_x+ran_x);
                    ObjectAnimator shake_y = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, init_y+pre_y, init_y+pre_y+ran_y);
                    ObjectAnimator shake_r = ObjectAnimator.ofFloat(target, View.ROTATION, pre_r, pre_r+ran_r);

                    AnimatorSet s = new AnimatorSet();
                    s.playTogether(shake_x, shake_y, shake_r);
                    s.setDuration(1000);

                    shakeAnimArray[i] = s;

                    pre_r+=ran_r;
                    pre_y+=ran_y;
                    pre_x+=ran_x;
                }

                shake.playSequentially(shakeAnimArray);



                // This constant SCALE_X animation from 1 to 1 changes nothing visible. It only
                // fills 3000 ms between the entry and exit slides when there is no shake, which
                // matches the total of the three 1000 ms shake steps.
                ObjectAnimator keepAnim = ObjectAnimator.ofFloat(target, View.SCALE_X, 1.0f, 1.0f);
                keepAnim.setDuration(3000);

                // With the shake, the exit starts from init plus the accumulated offset. For
                // mWidth 1000, init_x -870 and pre_x 15, it animates from -855 to -1725. Without
                // the shake, it starts from init_x, where trans_init left the view.
                ObjectAnimator trans_ex = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, (isRandomShake? pre_x:0)+init_x, finish_x);
                ObjectAnimator trans_ey = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, (isRandomShake? pre_y:0)+init_y, finish_y);
                AnimatorSet trans_end = new AnimatorSet();
                trans_end.setInterpolator(new AccelerateDecelerateInterpolator());
                trans_end.playTogether(trans_ex, trans_ey);
                trans_end.setDuration(transEndDuration);


                AnimatorSet animator = new AnimatorSet();
                if (isRandomShake) {
                    animator.playSequentially(trans_init, shake, trans_end);
                } else {
                    animator.playSequentially(trans_init, keepAnim, trans_end);
                }

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (target instanceof ImageView) {
                            removeAnimView((ImageView) target);
                        }
                    }
                });
                animator.start();
            }
        }, preStart);
    }

    private void setMoonAnim() {
        // Horizontally centered, with its vertical center at 1.2% of mHeight, so most of the moon
        // starts above the top edge. It starts at 520 ms and its five phases last 240 + 200 + 120
        // + 4400 + 240 = 5200 ms. It therefore ends, and triggers postNextAnim, at 5720 ms.
        ImageView moon_view = setMoon((int)( 0.500 * mWidth - 0.5*moon_width), (int)(mHeight * 0.012 - 0.5*moon_height), moon_width, moon_height, getGiftBitmap(R.drawable.live_evil_moon));

        doMoonAnim(moon_view, 520, mWidth, 240, (int)(mHeight*0.423), 200, (int)(mHeight*0.45), 120, (int)(1.241*mHeight), 4400, 240);
    }

    private ImageView setMoon(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Parameters are used by position. The 3rd value is the first Y translation; the 5th, 7th and
     * 9th are the Y targets of later phases; the 4th, 6th, 8th, 10th and 11th are the five phase
     * durations in order. The phases run in sequence: drop by the 3rd value while scaling from
     * 0.07 to 0.8, tilt to 15 degrees, tilt back to 0, turn to -15 over a long rotation-only
     * phase, then swing to 50 degrees while moving to the 9th value.
     */
    private void doMoonAnim(final ImageView target, final long preStart, final int init_y, final long short_fly_time, final int short_fly_dis , final long long_fly_time, final int mid_fly_dis, final long mid_fly_time, final int long_fly_dis, final long long_fly_time_2, final long long_fly_time_3) {
        final AnimatorSet scale = new AnimatorSet();
        ObjectAnimator ty_1 = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, init_y);
        ObjectAnimator sx_1 = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.07f, 0.80f);
        ObjectAnimator sy_1 = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.07f, 0.80f);
        scale.setDuration(short_fly_time);
        scale.playTogether(ty_1, sx_1, sy_1);

        final AnimatorSet short_fly = new AnimatorSet();
        ObjectAnimator ty = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, init_y, short_fly_dis);
        ObjectAnimator r = ObjectAnimator.ofFloat(target, View.ROTATION, 0f, 15);
        short_fly.setDuration(long_fly_time);
        short_fly.playTogether(ty, r);

        final AnimatorSet mid_fly = new AnimatorSet();
        ObjectAnimator ty_2 = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, short_fly_dis, mid_fly_dis);
        ObjectAnimator r_2 = ObjectAnimator.ofFloat(target, View.ROTATION, 15f, 0);
        mid_fly.setDuration(mid_fly_time);
        mid_fly.playTogether(ty_2, r_2);

        Animator r_3 = ObjectAnimator.ofFloat(target, View.ROTATION, 0f, -15);
        r_3.setDuration(long_fly_time_2);

        final AnimatorSet long_fly = new AnimatorSet();
        ObjectAnimator ty_3 = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, mid_fly_dis, long_fly_dis);
        ObjectAnimator r_4 = ObjectAnimator.ofFloat(target, View.ROTATION, -15f, 50);
        long_fly.setDuration(long_fly_time_3);
        long_fly.playTogether(ty_3, r_4);


        // Unlike the other elements, the whole set is built before the delay, and only its start
        // waits for preStart.
        final AnimatorSet anim = new AnimatorSet();
        anim.playSequentially(scale, short_fly, mid_fly, r_3, long_fly);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(target);

                // This is the only call to postNextAnim in this class. When it runs, the backdrop
                // and clouds still run until 5960 ms, and the stars until 6920 to 7200 ms.
                postNextAnim();
            }
        });

        postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setVisibility(View.VISIBLE);

                anim.start();
            }
        }, preStart);
    }

    private void setStarAnim() {
        // The fifth setStar argument is the starting rotation and the sixth the starting alpha.
        // Some centering terms multiply half the size by the same factor as that star's alpha
        // argument. Because doStarAnim holds for keepDuration minus preStart, each star's main
        // scaling ends at scaleUp + keepDuration + 360 ms after onLoadAnim, e.g. 160 + 6680 + 360
        // = 7200 ms for the first star.
        doStarAnim(setStar((int)(0.586 * mWidth - 0.5*star_width), (int)(mHeight * 0.078 - 0.5*star_height), star_width, star_height, 30.0f, 1f, getGiftBitmap(R.drawable.live_evil_star)),
                640, 160, 1.0f, 6680, 360, 0.0f, false, true);

        doStarAnim(setStar((int)(0.875 * mWidth - 0.5*star_width), (int)(mHeight * 0.200 - 0.5*star_height), star_width, star_height, 10.0f, 0.9f, getGiftBitmap(R.drawable.live_evil_star)),
                1120, 160, 1.0f, 6520, 360, 0.0f, true, true);

        doStarAnim(setStar((int)(0.775 * mWidth - 0.5*star_width*1.24), (int)(mHeight * 0.685 - 0.5*star_height*1.24), star_width, star_height, 0.0f, 1.24f, getGiftBitmap(R.drawable.live_evil_star)),
                640, 160, 1.24f, 6400, 360, 0.0f, true, false);

        doStarAnim(setStar((int)(0.286 * mWidth - 0.5*star_width*0.6), (int)(mHeight * 0.918 - 0.5*star_height*0.6), star_width, star_height, 9.0f, 0.6f, getGiftBitmap(R.drawable.live_evil_star)),
                880, 160, 0.66f, 6600, 360, 0.0f, false, true);

        doStarAnim(setStar((int)(0.085 * mWidth - 0.5*star_width*0.7), (int)(mHeight * 0.241 - 0.5*star_height*0.7), star_width, star_height, -28.0f, 0.7f, getGiftBitmap(R.drawable.live_evil_star)),
                840, 200, 1.15f, 6400, 360, 0.0f, false, false);

        doStarAnim(setStar((int)(0.804 * mWidth - 0.5*star_width*0.66), (int)(mHeight * 0.670 - 0.5*star_height*0.66), star_width, star_height, 0.0f, 0.66f, getGiftBitmap(R.drawable.live_evil_star)),
                880, 160, 1.0f, 6680, 360, 0.0f, false, true);
    }

    private ImageView setStar(int leftMargin, int topMargin, int width, int height, float degree, float alpha, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        view.setRotation(degree);
        view.setAlpha(alpha);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * The main sequence grows from 0 to middleScale, holds for keepDuration - preStart ms by
     * animating translationY from 0 to 0, then scales to finishScale. Optional random rotation and
     * alpha sequences run beside it in one parallel set, whose end removes the view. keepDuration
     * must be at least preStart, which every call here satisfies.
     */
    private void doStarAnim(final ImageView target, final long preStart, final long scaleUpduration, final float middleScale, final long keepDuration, final long scaleFinishDuration, final float finishScale, final boolean isTwinkle, final boolean isRandomRotation) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setVisibility(View.VISIBLE);

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.0f, middleScale);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.0f, middleScale);
                AnimatorSet set_1 = new AnimatorSet();
                set_1.setDuration(scaleUpduration);
                set_1.playTogether(scaleXAnim, scaleYAnim);


                Animator keep = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0.0f, 0.0f);
                keep.setDuration(keepDuration-preStart);

                ObjectAnimator scaleXAnimFinish = ObjectAnimator.ofFloat(target, View.SCALE_X, middleScale, finishScale);
                ObjectAnimator scaleYAnimFinish = ObjectAnimator.ofFloat(target, View.SCALE_Y, middleScale, finishScale);
                AnimatorSet set_3 = new AnimatorSet();
                set_3.setDuration(scaleFinishDuration);
                set_3.playTogether(scaleXAnimFinish, scaleYAnimFinish);

                final AnimatorSet mainAnim = new AnimatorSet();
                mainAnim.playSequentially(set_1, keep, set_3);


                final AnimatorSet twinkleAnim = new AnimatorSet();
                final AnimatorSet rotationAnim = new AnimatorSet();

                Random random = new Random();
                if (isRandomRotation) {
                    int ran_r;
                    int pre_r = 0;
                    final long dur = 500;
                    List<Animator> animators = new ArrayList<>();
                    // The step count is hold plus finish time divided by 500 with long division,
                    // so it never outlasts mainAnim. For the first star, (6680 - 640 + 360) / 500
                    // = 12 steps, or 6000 ms against mainAnim's 6560. Each step turns by -30 to 29
                    // degrees, continuing from the previous angle. The walk starts at 0, replacing
                    // the rotation set by setStar.
                    for (int i=0;i<((keepDuration-preStart)+scaleFinishDuration)/dur;i++) {
                        ran_r = random.nextInt(60) - 30;
                        Animator rotation = ObjectAnimator.ofFloat(target, View.ROTATION, pre_r+0.0f, pre_r+ran_r);
                        pre_r = pre_r+ran_r;

                        rotation.setDuration(dur);

                        animators.add(rotation);
                    }

                    rotationAnim.playSequentially(animators);
                    // AnimatorSet.setDuration applies 500 ms to every child, the same value each
                    // step already has.
                    rotationAnim.setDuration(dur);
                }

                if (isTwinkle) {
                    float pre_alpha = 0.0f;
                    List<Animator> animators = new ArrayList<>();
                    final long dur = 500;
                    // Same step count as the rotation. Each alpha step begins where the last one
                    // ended and adds nextFloat in [0, 1), so the animated value starts at 0,
                    // replacing the setStar alpha, and never decreases.
                    for (int i=0;i<((keepDuration-preStart)+scaleFinishDuration)/dur;i++) {
                        float dAlpha = random.nextFloat();
                        Animator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, pre_alpha, pre_alpha+dAlpha);
                        pre_alpha = pre_alpha+dAlpha;
                        alpha.setDuration(500);

                        animators.add(alpha);
                    }
                    twinkleAnim.playSequentially(animators);
                }
                final AnimatorSet anim = new AnimatorSet();
                // Only the sets that were filled join mainAnim, so with neither flag set, mainAnim
                // alone decides the end time.
                if (isRandomRotation && isTwinkle) {
                    anim.playTogether(mainAnim, rotationAnim, twinkleAnim);
                } else if (isRandomRotation && !isTwinkle) {
                    anim.playTogether(mainAnim,rotationAnim);
                } else if (!isRandomRotation && isTwinkle) {
                    anim.playTogether(mainAnim, twinkleAnim);
                } else {
                    anim.playTogether(mainAnim);
                }
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeAnimView(target);
                    }
                });
                anim.start();

            }
        }, preStart);
    }

    private void setBgAnim() {
        // Covers the whole layout from margin 0, sized to mWidth by mHeight.
        ImageView view = setBg(0, 0, mWidth, mHeight);
        doBgAnim(view);
    }

    private ImageView setBg(int leftMargin, int topMargin, int width, int height) {
        ImageView view = new ImageView(context);
        // The view has no bitmap; this color is its only content, and the alpha animation below
        // dims it.
        view.setBackgroundColor(context.getResources().getColor(R.color.black));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    private void doBgAnim(final ImageView target) {
        // Runs at once, without postDelayed. Alpha rises to 0.3 in 240 ms, holds for 5360 ms
        // through a constant animation, then fades over 360 ms, so the backdrop is removed at 5960
        // ms.
        target.setVisibility(View.VISIBLE);

        final AnimatorSet scene_1 = new AnimatorSet();
        final AnimatorSet scene_2 = new AnimatorSet();
        final AnimatorSet scene_3 = new AnimatorSet();
        final AnimatorSet scene_x = new AnimatorSet();

        ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.ALPHA, 0.0f, 0.3f);
        scene_1.setDuration(240);
        scene_1.play(anim);

        ObjectAnimator anim_2 = ObjectAnimator.ofFloat(target, View.ALPHA, 0.3f, 0.3f);
        scene_2.setDuration(5360);
        scene_2.play(anim_2);

        ObjectAnimator anim_3 = ObjectAnimator.ofFloat(target, View.ALPHA, 0.3f, 0.0f);
        scene_3.setDuration(360);
        scene_3.play(anim_3);

        scene_x.playSequentially(scene_1, scene_2, scene_3);

        scene_x.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(target);
            }
        });

        scene_x.start();
    }

    private void setUserInfoAnim() {
        // Uses the same delay, offsets and durations as the evil figure, but with the shake off.
        // The user info placed by setUserInfoPosition therefore slides in with the figure, holds
        // still while the figure shakes, and slides out to the same end point; during the hold the
        // two can differ by up to about 60 px. It is removed at the end only if it is an
        // ImageView.
        doEvilAnim(parent.mUserInfoLayout, 1320, (int)(-0.870*mWidth), (int)(-0.211*mHeight), 680, 3000, (int)(-1.725*mWidth), (int)(-0.445*mHeight), 760, false);
    }

    @Override
    public void releaseResource() {

    }
}

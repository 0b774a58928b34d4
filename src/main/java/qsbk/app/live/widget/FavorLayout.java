/*
 * Spawns heart images at the bottom of the layout and floats each one to the top along a random
 * cubic Bezier path while it grows in and fades out. A burst request posts its extra hearts
 * through a Handler with spaced, jittered delays. Each heart becomes a child ImageView driven by
 * one combined AnimatorSet. When a heart's animation ends, its listener detaches and removes the
 * view and starts the oldest queued heart, so at most 100 hearts animate at once and up to 150
 * more wait in a FIFO list. The heart size and the layout size measured in onMeasure bound every
 * random position.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

import qsbk.app.core.model.ThemeConfig;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.DownloadedResources;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.live.websocket.LiveResources;

/**
 * 该view负责添加点赞效果,这里的动画效果是使用贝塞尔曲线
 */
public class FavorLayout extends RelativeLayout {
    public static final int FAVOR_COUNT = 10;
    public static final int LOVE_ANIM_DURATION = 3000;
    /**
     * Cap on child views; once it is reached, new hearts go to mWaitingLoves instead of being
     * shown.
     */
    private static final int MAX_SHOWING_FAVOR_COUNT = 100;
    /**
     * Queue length cap; requests that arrive while both caps are reached are dropped.
     */
    private static final int MAX_WAITING_FAVOR_COUNT = 150;
    private String TAG = FavorLayout.class.getSimpleName();
    private Drawable[] favor_drawables;
    /**
     * Heart size in pixels, 26dp, set once in initIfNeed.
     */
    private int dHeight;
    private int dWidth;
    private Random random = new Random();
    /**
     * One params object shared by every heart view; onMeasure rewrites it, so any change here
     * affects all hearts laid out afterwards.
     */
    private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Measured size of this layout, used as the bounds for the start, end and control points of
     * each flight path.
     */
    private int mWidth;
    private int mHeight;
    private Interpolator line = new LinearInterpolator(); // 线性
    private Interpolator acc = new LinearInterpolator();
    private Interpolator dce = new LinearInterpolator();
    private Interpolator accdec = new LinearInterpolator();

    private Interpolator[] interpolators;
    /**
     * FIFO of colour indexes held back while the child cap is reached; one entry is drained per
     * finished heart.
     */
    private ArrayList<Integer> mWaitingLoves = new ArrayList<>();
    private Handler mHandler;

    public FavorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FavorLayout(Context context) {
        this(context, null);
        init();
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    /**
     * 对控件的一些成员变量进行初始化
     */
    private void init() {
        mHandler = new Handler();
        initIfNeed();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //控件大小
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        //初始化起点的位置，位于底部中间
        lp.width = dWidth;
        lp.height = dHeight;
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        DisplayUtils.dp2Px(16);
        // Horizontal start is the centred heart shifted right by 16dp; the animated start point in
        // getBezierValueAnimator uses its own 17dp offset.
        lp.leftMargin = (mWidth - dWidth) / 2 + DisplayUtils.dp2Px(16);
    }

    /**
     * 资源的初始化,这里是爱心的初始化
     */
    private void initIfNeed() {
        // Loads the heart drawables only once; later calls reuse the array, which decorate may
        // also replace.
        if (favor_drawables == null) {
            TypedArray typedArray = getResources().obtainTypedArray(LiveResources.getLoveThemeArrayResId());
            favor_drawables = new Drawable[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                favor_drawables[i] = typedArray.getDrawable(i);
            }
            // The TypedArray must be recycled once its drawables have been read.
            typedArray.recycle();
            //设置爱心的长和宽
            dWidth = DisplayUtils.dp2Px(26);
            dHeight = DisplayUtils.dp2Px(26);
            //设置爱心动画的插值器
            interpolators = new Interpolator[4];
            interpolators[0] = line;
            interpolators[1] = acc;
            interpolators[2] = dce;
            interpolators[3] = accdec;
        }
    }

    /**
     * A single heart with no start delay.
     */
    public void addFavor(int bc) {
        addFavor(bc, 0);
    }

    /**
     * 添加展示爱心,先显示一个，剩下来的爱心再其中添加一个随机延时后显示。
     */
    public void addFavor(final int loveColorIndex, int favor, int loveinterval) {
        Logger.d(TAG, "live add love color index " + loveColorIndex + " favor " + favor);
        // The first heart shows at once; the remaining favor - 1 hearts are scheduled below.
        addFavor(loveColorIndex);
        if (favor > 1) {
            int animduration = 200;
            if (loveinterval > 0) {
                // Spreads the burst over loveinterval + 1 seconds. For example, an interval of 2
                // and favor 10 give 3000 / 10 = 300 ms per heart, floored at 10 ms; without an
                // interval the step is 200 ms.
                int duration = (loveinterval + 1) * 1000 / favor;
                animduration = duration > 10 ? duration : 10;
            }
            for (int i = 1; i < favor; i++) {
                final int duration = animduration;
                // Heart i fires at i * duration plus a jitter of random.nextInt() % duration,
                // which lies between -(duration - 1) and duration - 1 because the remainder keeps
                // the sign of nextInt; with 300 ms the third heart lands between 601 and 1199 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addFavor(loveColorIndex);
                    }
                }, random.nextInt() % duration + i * duration);
            }
        }
    }

    /**
     * 最多同时显示100个爱心,超出时最多缓存150个等待显示,
     * 在已显示的爱心动画结束后依次显示
     */
    public void addFavor(int loveColorIndex, long delay) {
        // Ensures favor_drawables exists before it is indexed below.
        initIfNeed();

        synchronized (this) {
            // The child count includes finished hearts whose removal is still posted, so the cap
            // can hold slightly longer than the running animations.
            if (getChildCount() >= MAX_SHOWING_FAVOR_COUNT) {
                if (mWaitingLoves.size() < MAX_WAITING_FAVOR_COUNT) {
                    mWaitingLoves.add(loveColorIndex);
                }
                return;
            }
        }

        int favorIndex;
        // A non-positive index picks a heart from the clock (time modulo count). Positive indexes
        // are 1-based, and any above the count fall back to the first drawable; with 3 drawables,
        // 2 picks index 1 and 5 picks index 0.
        if (loveColorIndex <= 0) {
            favorIndex = (int) (System.currentTimeMillis() % favor_drawables.length);
        } else {
            favorIndex = loveColorIndex <= favor_drawables.length ? loveColorIndex - 1 : 0;
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(favor_drawables[favorIndex]);
        //设置初始化点的位置居于底部中间
        imageView.setLayoutParams(lp);
        // The view must be a child before its animator starts; the animator then moves it away
        // from the laid-out spot through setX and setY.
        addView(imageView);
        //获取该控件的动画，最主要的就是贝塞尔曲线的动画
        Animator set = getAnimator(imageView);
        //添加监听器，回收动画控件
        set.addListener(new RecycleListener(imageView));
        // A zero delay leaves the set's default start delay untouched.
        if (delay != 0) {
            set.setStartDelay(delay);
        }
        set.start();
    }


    /**
     * Plays the 500 ms grow-in and the 3000 ms path together, so the whole set lasts 3000 ms; one
     * of the four interpolators, picked at random, is applied to its children.
     */
    private Animator getAnimator(View target) {
        AnimatorSet set = getEnterAnimtor(target);
        ValueAnimator bezierValueAnimator = getBezierValueAnimator(target);

        AnimatorSet finalSet = new AnimatorSet();
        finalSet.playTogether(set, bezierValueAnimator);
        finalSet.setInterpolator(interpolators[random.nextInt(4)]);
        finalSet.setTarget(target);
        return finalSet;
    }

    /**
     * 出现的点在底部，属性动画
     */
    private AnimatorSet getEnterAnimtor(View target) {
        // Starts at 40% size and opacity and reaches full by 500 ms, while the path listener also
        // writes alpha on every frame.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, 0.4f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.4f, 1f);
        AnimatorSet enter = new AnimatorSet();
        enter.setDuration(500);
        enter.playTogether(alpha, scaleX, scaleY);
        enter.setTarget(target);
        return enter;
    }

    /**
     * 两个贝塞尔曲线控制点。起点。终点
     */
    private ValueAnimator getBezierValueAnimator(View target) {
        //控制点随机产生的范围不一样。
        BezierEvaluator evaluator = new BezierEvaluator(getPointF(2), getPointF(1));
        //参数：估值器     初始值 结束值  起点在底部中间  终点在顶部，横坐标随机选取
        ValueAnimator animator;
        // The start point is near the bottom centre, 17dp right of centred. The end x is random in
        // [0, mWidth - dWidth / 2) at the top edge. The first control point comes from the lower
        // band and the second from the upper half.
        animator = ValueAnimator.ofObject(evaluator, new PointF((mWidth - dWidth) / 2 + DisplayUtils.dp2Px(17), mHeight - dHeight), new PointF(random.nextInt(mWidth - dWidth / 2), 0));
        animator.addUpdateListener(new BezierUpdateListener(target));
        animator.setTarget(target);
        animator.setDuration(3000);
        return animator;
    }

    /**
     * 随机生成控制点，scale为1时位于上半部分，否则位于下半部分
     */
    private PointF getPointF(int scale) {
        // Random.nextInt needs a positive bound, so the layout must be wider than one heart and at
        // least four pixels taller than one heart, or IllegalArgumentException is thrown.
        PointF pointF = new PointF();
        pointF.x = random.nextInt((mWidth - dWidth));
        //上半部形成点
        if (scale == 1) {
            // The upper control point y is in [0, h / 2), and the other branch gives [h / 2, h / 2
            // + h / 4), with h = mHeight - dHeight; for example, h = 800 gives 400 to 599.
            pointF.y = random.nextInt((mHeight - dHeight) / 2);
        } else {
            //下半部分y的点产生的范围在(mHeight - dHeight)/2----(mHeight - dHeight)*3/4之间
            pointF.y = random.nextInt((mHeight - dHeight) / 4) + (mHeight - dHeight) / 2;
        }
        return pointF;
    }


    /**
     * Evaluates a cubic Bezier curve whose two inner control points are fixed per heart and whose
     * ends come from the animator's start and end values.
     */
    public class BezierEvaluator implements TypeEvaluator<PointF> {

        private PointF pointF1;
        private PointF pointF2;

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        @Override
        public PointF evaluate(float time, PointF startValue, PointF endValue) {
            //时间的变换
            float timeLeft = 1.0f - time;
            PointF pointF = new PointF();
            // The Bernstein weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 sum to 1; at t = 0.5
            // they are 0.125, 0.375, 0.375 and 0.125, so the midpoint leans equally on both
            // control points.
            pointF.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                    + 3 * timeLeft * timeLeft * time * (pointF1.x)
                    + 3 * timeLeft * time * time * (pointF2.x)
                    + time * time * time * (endValue.x);

            pointF.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                    + 3 * timeLeft * timeLeft * time * (pointF1.y)
                    + 3 * timeLeft * time * time * (pointF2.y)
                    + time * time * time * (endValue.y);

            return pointF;
        }
    }

    /**
     * 改变了飘心的位置、透明度
     */
    private class BezierUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View target;

        public BezierUpdateListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            // Fades linearly from 1 to 0 over the path, so the heart is invisible when it reaches
            // the top.
            target.setAlpha(1 - animation.getAnimatedFraction());
        }
    }

    private class RecycleListener extends AnimatorListenerAdapter {

        private ImageView target;

        public RecycleListener(ImageView target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Hides the view and drops the drawable callback and image so the shared drawable no
            // longer refers to this view.
            target.setVisibility(GONE);
            Drawable drawable = target.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            target.setImageDrawable(null);
            target.clearFocus();
            // Removal is posted rather than done inside the animator callback, so the view stays a
            // child until the posted runnable runs.
            post(new Runnable() {
                @Override
                public void run() {
                    removeView(target);
                }
            });

            // Starts the oldest waiting heart for each finished one; if the cap is still reached
            // because a removal is pending, that index goes back to the end of the queue.
            if (mWaitingLoves.size() > 0) {
                final int loveIndex;
                synchronized (this) {
                    loveIndex = mWaitingLoves.remove(0);
                }
                addFavor(loveIndex);
            }
        }
    }

    /**
     * 资源释放
     */
    public void releaseResource() {
        // Cancels every pending delayed heart from burst requests, empties the queue and removes
        // all heart views.
        mHandler.removeCallbacksAndMessages(null);
        mWaitingLoves.clear();
        removeAllViews();
    }

    private void decorate() {
        // When the game config allows decoration and supplies data, replaces the heart drawables
        // with images loaded from downloaded theme files, one per ic_love entry.
        if (GameConfigManager.instance().isDecorateConfigurable()) {
            ThemeConfig resourcePath = GameConfigManager.instance().getDecorateData();
            if (resourcePath != null) {
                favor_drawables = new Drawable[resourcePath.ic_love.size()];
                for (int i = 0; i < favor_drawables.length; i++) {
                    favor_drawables[i] = Drawable.createFromPath(DownloadedResources.getDownloadedGiftResPath(resourcePath.ic_love.get(i)));
                }
            }
        }
    }
}

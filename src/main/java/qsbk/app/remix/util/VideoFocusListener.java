/*
 * Turns taps on a camera preview into focus requests with an on-screen indicator. A confirmed
 * single tap or a long press sends the raw screen point to CameraController.focus and adds two 72
 * dp rings centred there to the touch layout. The outer ring runs a chain of animations, scale
 * then shrink three times followed by a final alpha step, each started from the previous one's end
 * callback, while the inner ring stays still. When the alpha step ends both rings are removed,
 * which lets the next tap show a new indicator.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.R;
import qsbk.app.ye.videotools.camera.CameraController;

public class VideoFocusListener extends GestureDetector.SimpleOnGestureListener {

    private Context mContext;

    private CameraController mCamera;
    /**
     * Container for the rings; its child count also decides whether a new tap may focus.
     */
    private FrameLayout mTouchView;

    public VideoFocusListener(Context context, CameraController camera, FrameLayout touchView) {
        mContext = context;
        mCamera = camera;
        mTouchView = touchView;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        doFocus(e);
    }

    /**
     * Fires only once the tap is known not to be part of a double tap; returning true consumes it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        doFocus(e);
        return true;
    }

    private void doFocus(MotionEvent event) {
        // With an empty container, the two rings from one tap raise the count to 2, so further
        // taps are ignored until both are removed; if the container already holds two or more
        // children, no focus happens at all.
        if (mTouchView.getChildCount() < 2 && mCamera != null) {
            // Raw coordinates are screen-relative, and the same values are used as margins below,
            // so the rings line up with the finger only when the container starts at the screen's
            // top-left corner.
            mCamera.focus((int) event.getRawX(), (int) event.getRawY());
            int xySize = DisplayUtils.dp2Px(72);
            FrameLayout.LayoutParams focusParams = new FrameLayout.LayoutParams(xySize, xySize);
            // Subtracting half the size centres the ring on the tap, e.g. a size of 216 px at
            // (500, 800) gives margins 392 and 692.
            focusParams.leftMargin = (int) event.getRawX() - xySize / 2;
            focusParams.topMargin = (int) event.getRawY() - xySize / 2;
            final ImageView innerFocusView = new ImageView(mContext);
            innerFocusView.setImageResource(R.drawable.ic_video_focus_inner);
            innerFocusView.setLayoutParams(focusParams);
            innerFocusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mTouchView.addView(innerFocusView);

            final ImageView focusView = new ImageView(mContext);
            focusView.setImageResource(R.drawable.ic_video_focus_outer);
            innerFocusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Both rings share one LayoutParams object and so get the same position and size.
            focusView.setLayoutParams(focusParams);
            mTouchView.addView(focusView);

            showVideoFocusAnim(innerFocusView, focusView);
        }
    }

    /**
     * Each round loads fresh Animation instances because a listener is attached per instance and
     * each listener starts a different next step; sharing one instance would leave it with a
     * single listener.
     */
    private void showVideoFocusAnim(final View innerFocusView, final View focusView) {
        final Animation scale = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_scale);
        final Animation shrink = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_shrink);

        final Animation scale2 = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_scale);
        final Animation shrink2 = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_shrink);

        final Animation scale3 = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_scale);
        final Animation shrink3 = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_shrink);

        final Animation alpha = AnimationUtils.loadAnimation(mContext, R.anim.video_focus_alpha);

        focusView.startAnimation(scale);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The ring is made visible at the start of each scale round and is hidden only
                // when the alpha step ends.
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(shrink);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(scale2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        scale2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(shrink2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shrink2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(scale3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scale3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(shrink3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shrink3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This is the last link of the chain: the three scale and shrink rounds are
                // followed by this fade.
                focusView.startAnimation(alpha);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the ring first stops it being drawn before it is removed.
                focusView.clearFocus();
                focusView.setVisibility(View.GONE);
                // Removal is posted so the child list changes after the current callback, not
                // during the draw pass that delivered onAnimationEnd; it also frees the container
                // for the next tap.
                focusView.post(new Runnable() {
                    @Override
                    public void run() {
                        mTouchView.removeView(innerFocusView);
                        mTouchView.removeView(focusView);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}

/*
 * Plays the reveal of a LevelBox: the box image shakes, then the text naming mLevelBox.gift
 * appears, and the dialog dismisses itself. The text is filled in before the shake and only shown
 * when the shake ends, so the user sees the gift only after the box has "opened".
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.LevelBox;

/**
 * The level box shakes and opens, then shows what it held; it closes by itself after 3 s.
 */
public class GiftBoxAnimDialog extends BaseDialog {
    private final LevelBox mLevelBox;

    public GiftBoxAnimDialog(Context context, LevelBox levelBox) {
        super(context);
        mLevelBox = levelBox;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_gift_box_anim_dialog;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        final View box = $(R.id.iv_box);
        final TextView content = $(R.id.tv_content);
        content.setText(context.getString(R.string.live_level_box_got, mLevelBox.gift));
        // INVISIBLE keeps the text's space, so showing it later does not shift the layout.
        content.setVisibility(View.INVISIBLE);
        // Rotation keyframes in degrees: two full swings that end upright, over 800 ms.
        ObjectAnimator shake = ObjectAnimator.ofFloat(box, View.ROTATION, 0, -15, 15, -15, 15, 0);
        shake.setDuration(800);
        shake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                content.setVisibility(View.VISIBLE);
                // The delay counts from the end of the shake, so the dialog stays about 3.8 s in
                // all.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 3000);
            }
        });
        shake.start();
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }
}

/*
 * A centred dialog that shows the round's winnings. It closes on the close button or on its own
 * after a delay. The coupon amount is fixed at construction and is only formatted into text when
 * initData runs. The layout, gravity and width come from the BaseDialog hooks this class
 * overrides.
 */
package qsbk.app.live.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * Tells the viewer how much the round won; closes by itself after 3 s.
 */
public class WinResultDialog extends BaseDialog {
    /**
     * Raw coupon count. CouponFormatter formats it only at display time.
     */
    private final long mCoupons;

    public WinResultDialog(LiveBaseActivity context, long gameId, long coupons) {
        super(context);
        mCoupons = coupons;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_win_dialog;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        ((TextView) $(R.id.tv_win)).setText(context.getString(R.string.live_game_win, CouponFormatter.formatCoupon(mCoupons)));
        $(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs 3000 ms later whether or not the dialog was already closed with the button.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected float getWidthFactor() {
        // Width factor passed to BaseDialog, 0.8 of the width it measures against.
        return 0.8f;
    }
}

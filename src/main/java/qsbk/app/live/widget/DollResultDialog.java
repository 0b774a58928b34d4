/*
 * Shows the outcome of a doll game, styled for success or failure, and closes itself after a short
 * countdown. initData picks images and texts from the result code, starts a roughly five second
 * timer that updates a "(Ns)" label, and wires a "play again" button that sends a new doll message
 * through the activity. A touch listener nudges the button's label down while pressed. dismiss is
 * overridden so the dialog only closes, and the timer is only cancelled, while the activity is
 * alive and resumed.
 */
package qsbk.app.live.widget;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.DollGameState;
import qsbk.app.live.model.GameMessageFactory;
import qsbk.app.live.ui.LiveBaseActivity;

public class DollResultDialog extends BaseDialog implements View.OnTouchListener {
    private ImageView ivDialogBg;
    private ImageView ivClose;
    private ImageView ivResult;
    private TextView tvTipsSuccess;
    private TextView tvTipsFail;
    private TextView tvDiamondWin;
    private TextView tvTimeCount;
    private LinearLayout llBtnAgain;
    private TextView tvAgain;


    /**
     * Code 1 selects the success styling and code 2 the failure styling. Any other value leaves
     * the layout's defaults in place.
     */
    private int mResult;//1 成功 2 失败
    private LiveBaseActivity mLiveBaseActivity;

    public DollResultDialog(LiveBaseActivity context, int result) {
        super(context);
        mLiveBaseActivity = context;
        mResult = result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_result_dialog;
    }

    @Override
    protected void initView() {
        setUp();
        ivDialogBg = (ImageView) $(R.id.dialog_bg);
        ivClose = (ImageView) $(R.id.iv_up);
        ivResult = (ImageView) $(R.id.iv_result);
        tvTipsSuccess = (TextView) $(R.id.tips_success);
        tvTipsFail = (TextView) $(R.id.tips_fail);
        tvDiamondWin = (TextView) $(R.id.diamond_win);
        tvTimeCount = (TextView) $(R.id.time_count);
        llBtnAgain = (LinearLayout) $(R.id.btn_again);
        tvAgain = (TextView) $(R.id.tv_again);
        llBtnAgain.setOnTouchListener(this);
    }

    @Override
    protected void initData() {
        if (mResult == 1) {
            llBtnAgain.setBackgroundResource(R.drawable.live_doll_dialog_btn_bg_selector);
            ivDialogBg.setImageResource(R.drawable.live_doll_dialog_bg);
            ivClose.setImageResource(R.drawable.live_doll_dialog_close);
            ivResult.setImageResource(R.drawable.live_doll_bear_success);
            tvTipsFail.setVisibility(View.INVISIBLE);
            tvTipsSuccess.setVisibility(View.VISIBLE);
            tvDiamondWin.setVisibility(View.VISIBLE);
            // Read from shared game state; the win label keeps its layout text unless a positive
            // amount was set, for example 3 becomes "x3".
            if (DollGameState.mBackDiamondNum > 0) {
                tvDiamondWin.setText(String.format(Locale.getDefault(),"x%d",DollGameState.mBackDiamondNum));
            }
        } else if (mResult == 2) {
            llBtnAgain.setBackgroundResource(R.drawable.live_doll_dialog_btn_bg_selector2);
            ivDialogBg.setImageResource(R.drawable.live_doll_dialog_bg2);
            ivClose.setImageResource(R.drawable.live_doll_dialog_close2);
            ivResult.setImageResource(R.drawable.live_doll_bear_fail);
            tvTipsFail.setVisibility(View.VISIBLE);
            tvTipsSuccess.setVisibility(View.INVISIBLE);
            tvDiamondWin.setVisibility(View.INVISIBLE);
        }
        //开启5s的倒计时
        mDollCountDownTimer = new CountDownTimer(5100, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTimeCount.setText(String.format(Locale.getDefault(),"(%ds)",millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        mDollCountDownTimer.start();
        // The same view also has the touch listener. Because onTouch returns false, this click
        // handler still receives the tap.
        llBtnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //再来一次
                mLiveBaseActivity.sendLiveMessageAndRefreshUI(GameMessageFactory.createDollMessage(AppServices.getInstance().getUserInfoProvider().getUserId(), 1));
                dismiss();
            }
        });

    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    /**
     * Created in initData and cancelled in dismiss, so dismiss may run before it exists, hence the
     * null check.
     */
    private CountDownTimer mDollCountDownTimer;

    @Override
    public void dismiss() {
        // Both the timer's finish and the buttons route through here, so while the activity is
        // finishing or not resumed the call does nothing. The timer keeps running and the dialog
        // stays up.
        if ((null != mLiveBaseActivity) && (!mLiveBaseActivity.isFinishing())) {
            if (mLiveBaseActivity.isOnResume) {
                if (mDollCountDownTimer != null) {
                    mDollCountDownTimer.cancel();
                }
                super.dismiss();
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //向下移动4dp
                if (v.getId() == R.id.btn_again) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvAgain.getLayoutParams();
                    // A 12 dp top margin while pressed, against 8 dp at rest, shifts the label
                    // down 4 dp to look pressed.
                    layoutParams.topMargin = DisplayUtils.dp2Px(12);
                    tvAgain.setLayoutParams(layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL is handled with UP so the label is restored when the gesture is taken away
            // mid-press as well as on release.
            case MotionEvent.ACTION_CANCEL:
                //恢复
                if (v.getId() == R.id.btn_again) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvAgain.getLayoutParams();
                    layoutParams.topMargin = DisplayUtils.dp2Px(8);
                    tvAgain.setLayoutParams(layoutParams);
                }
                break;

        }
        return false;
    }
}

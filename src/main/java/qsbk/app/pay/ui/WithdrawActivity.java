/*
 * Screen for withdrawing coupons. It reads the user's withdrawable coupons at start and checks the
 * entered account, name and amount on the device. It then posts a request to the withdraw
 * endpoint. On success it lowers the stored user's coupon count by the amount, returns RESULT_OK
 * and closes. mCoupon is both the upper limit for validation and the value written back after
 * success. The record link opens the history screen without leaving this one.
 */
package qsbk.app.pay.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.pay.R;

/**
 * Withdraws received coupons as money to an account. The coupons the user may withdraw are
 * shown; a request names the amount, the account and the name on it. On success the caller gets
 * RESULT_OK.
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAmount, etAccount, etName;
    private TextView tvCoupon;
    /**
     * Withdrawable coupons as read at start and lowered after success. It is the upper limit for
     * the amount.
     */
    private long mCoupon;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_activity;
    }

    @Override
    protected void initView() {
        setUp();
        etAmount = $(R.id.et_amount);
        etAccount = $(R.id.et_account);
        etName = $(R.id.et_name);
        tvCoupon = $(R.id.tv_coupon);
        $(R.id.btn_withdraw).setOnClickListener(this);
        $(R.id.tv_record).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.pay_withdraw));
        User user = AppServices.getInstance().getUserInfoProvider().getUser();
        // With no signed-in user the limit is 0, so every amount is rejected.
        mCoupon = user != null ? user.coupon_receive : 0;
        tvCoupon.setText(getString(R.string.pay_withdraw_coupon, mCoupon));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_record) {
            startActivity(new Intent(this, WithdrawRecordActivity.class));
        } else if (v.getId() == R.id.btn_withdraw) {
            withdraw();
        }
    }

    private void withdraw() {
        final String amount = etAmount.getText().toString().trim();
        final String account = etAccount.getText().toString().trim();
        final String name = etName.getText().toString().trim();
        // Account and name are checked first, so a bad amount is only reported once both are
        // filled in.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(name)) {
            ToastUtils.Short(R.string.pay_withdraw_no_account);
            return;
        }
        long value;
        try {
            value = Long.parseLong(amount);
        } catch (NumberFormatException e) {
            // Text that is not a number counts as 0 and is rejected by the range check below.
            value = 0;
        }
        // The amount must be between 1 and the withdrawable coupons. With 500 available, "600" and
        // "abc" fail, and " 200 " is trimmed and passes.
        if (value <= 0 || value > mCoupon) {
            ToastUtils.Short(R.string.pay_withdraw_bad_amount);
            return;
        }
        HttpClient.getInstance().post(ApiUrls.getApiDomain() + "/v1/pay/withdraw", new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The trimmed text is sent as typed. "0200" passes the check as 200 but is sent as
                // "0200".
                params.put("amount", amount);
                params.put("account", account);
                params.put("name", name);
                return params;
            }

            @Override
            public void onPreExecute() {
                showSavingDialog(R.string.pay_withdrawing);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // what was withdrawn is no longer there to withdraw
                mCoupon -= Long.parseLong(amount);
                User user = AppServices.getInstance().getUserInfoProvider().getUser();
                if (user != null) {
                    // Written back to the stored user, so other screens that read coupon_receive
                    // see the lower balance.
                    user.coupon_receive = mCoupon;
                    AppServices.getInstance().getUserInfoProvider().setUser(user);
                }
                ToastUtils.Short(R.string.pay_withdraw_success);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(int code, String msg) {
                // The server's message is shown as it came, and the screen stays open for another
                // try.
                ToastUtils.Short(msg);
            }

            @Override
            public void onFinished() {
                // Runs after either success or failure, so the saving dialog is always hidden.
                hideSavingDialog();
            }
        }, "withdraw");
    }
}

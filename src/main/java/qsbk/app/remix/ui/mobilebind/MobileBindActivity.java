/*
 * Binds a phone number in two requests. The code button validates the number, asks the server for
 * an SMS code, and on success locks itself for 60 seconds with a countdown. The bind button
 * validates the number and the code, then posts both; success closes the screen with the bound
 * number as its result. Both requests follow one pattern: the saving dialog opens right after the
 * request call, and onFinished closes it through mHandler, while onSuccess and onFailed report the
 * outcome. The countdown timer is the only state kept across calls, and onDestroy cancels it.
 */
package qsbk.app.remix.ui.mobilebind;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * Binds a phone number to the signed-in account: an SMS code is sent to the number, and the number
 * with the code is sent to the server. On success the screen closes with RESULT_OK and the bound
 * number as the extra "phone".
 */
public class MobileBindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Path of the bind request on the api domain.
     */
    private static final String MOBILE_PHONE_BIND_PATH = "/v1/user/mobile/bind";

    private EditText mPhoneET;
    private EditText mCodeET;
    private TextView mGetCodeTV;
    private TextView mBindTV;
    /**
     * Null until a code has been sent successfully; onDestroy checks for that before cancelling.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mobile_bind;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.mobile_bind_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());

        mPhoneET = $(R.id.et_phone);
        mCodeET = $(R.id.et_code);
        mGetCodeTV = $(R.id.btn_get_code);
        mBindTV = $(R.id.btn_bind);
    }

    @Override
    protected void initData() {
        // One onClick serves both buttons and tells them apart by view id.
        mGetCodeTV.setOnClickListener(this);
        mBindTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:
                if (checkPhone()) {
                    requestCode();
                }
                break;
            case R.id.btn_bind:
                // Because of short-circuiting, a bad number is reported before the code is looked
                // at, so only one snackbar appears per click.
                if (checkPhone() && checkCode()) {
                    requestBind();
                }
                break;
        }
    }

    private String getPhone() {
        return mPhoneET.getText().toString();
    }

    private String getCode() {
        return mCodeET.getText().toString();
    }

    /**
     * The checks run in order and stop at the first failure, each with its own message. For
     * example, "1234567890" fails the length check at 10 characters, "1234567890a" passes length
     * but fails the digits-only check, and "12345678901" passes them all.
     */
    private boolean checkPhone() {
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            showSnackbar(getString(R.string.login_phone_number_require));
            return false;
        }
        if (phone.contains(" ")) {
            showSnackbar(getString(R.string.login_phone_number_not_blank));
            return false;
        }
        if (phone.length() != 11) {
            showSnackbar(getString(R.string.login_phone_number_length_not_right));
            return false;
        }
        if (!TextUtils.isDigitsOnly(phone)) {
            showSnackbar(getString(R.string.login_phone_number_format_not_right));
            return false;
        }
        return true;
    }

    /**
     * The code must be exactly 6 characters with no spaces. Unlike the phone number, it is not
     * checked for digits only.
     */
    private boolean checkCode() {
        String code = getCode();
        if (TextUtils.isEmpty(code)) {
            showSnackbar(getString(R.string.register_verify_code_require));
            return false;
        }
        if (code.contains(" ")) {
            showSnackbar(getString(R.string.register_verify_code_not_blank));
            return false;
        }
        if (code.length() != 6) {
            showSnackbar(getString(R.string.register_verify_code_error));
            return false;
        }
        return true;
    }

    /**
     * Asks the server to send a bind code to the number.
     */
    private void requestCode() {
        // The number is captured when the button is tapped, so editing the field while the request
        // runs does not change what is sent.
        final String phone = getPhone();
        HttpClient.getInstance().get(ApiUrls.GET_CODE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                params.put("source", "bind");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                showSnackbar(getString(R.string.register_verify_code_sent));
                // The countdown starts only after a successful send, so after a failure the button
                // can be tapped again at once.
                startCountDown();
            }

            @Override
            public void onFinished() {
                // The dialog is closed through mHandler rather than directly, so the view work
                // runs on that handler's thread whichever thread delivers onFinished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                showSnackbar(getString(R.string.register_verify_code_fail) + ": " + errorMsg);
            }
        }, "get_check_code_bind", true);
        showSavingDialog(getString(R.string.register_verify_code_processing));
    }

    private void requestBind() {
        // Both values are captured at tap time; the phone is sent back to the caller exactly as it
        // was posted.
        final String phone = getPhone();
        final String code = getCode();
        HttpClient.getInstance().post(ApiUrls.getApiDomain() + MOBILE_PHONE_BIND_PATH, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                params.put("ident_code", code);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.mobile_bind_success);
                Intent data = new Intent();
                data.putExtra("phone", phone);
                // The caller receives RESULT_OK and the "phone" extra only on success. After a
                // failure the screen stays open with a snackbar.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFinished() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                showSnackbar(getString(R.string.mobile_bind_fail) + ": " + errorMsg);
            }
        }, "mobile_bind", true);
        showSavingDialog(getString(R.string.mobile_bind_processing));
    }

    /**
     * The code button waits 60 s before another code may be asked for.
     */
    private void startCountDown() {
        mGetCodeTV.setEnabled(false);
        mGetCodeTV.setText(getString(R.string.register_verify_code_resent_60));
        // Counts down 60000 ms with a tick roughly every second. The label uses integer seconds,
        // so 59400 ms left shows "59s". The fixed 60-second text set just above covers the moment
        // before the first tick.
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCodeTV.setText(getString(R.string.register_verify_code_resent) + ": " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // When the countdown finishes, the button is enabled again and shows its original
                // label.
                mGetCodeTV.setEnabled(true);
                mGetCodeTV.setText(getString(R.string.register_get_verify_code));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the button's views after the screen is
        // gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}

/*
 * Checks a mobile number with an SMS code as one step of identity verification. The verify button
 * requests a code for an 11-character number without spaces, then locks itself for a 60-second
 * countdown. Edits to either field run validate(), which enables the next button once the number
 * fits that shape and a code has been typed. Next sends the AES-encrypted number and code for
 * checking; when err is 0 it opens AuthCardActivity with the plain number and code as extras. The
 * manual link opens AuthAbroadActivity instead.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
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
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class AuthMobileActivity extends BaseActivity {

    private TextView tvNext, tvVerify, tvManual;
    private EditText etPhone, etCode;

    /**
     * Key given to CryptoUtils.encrypt for the mobile and smscode parameters.
     */
    private String aesKey = "YOUR_AES_KEY_16B";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_mobile;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppHelper.getSlidrConfig());

        etPhone = (EditText) $(R.id.et_phone);
        etCode = (EditText) $(R.id.et_code);
        tvNext = (TextView) $(R.id.tv_next);
        tvVerify = (TextView) $(R.id.tv_verify_code);
        tvManual = (TextView) $(R.id.tv_manual);

        tvManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthMobileActivity.this, AuthAbroadActivity.class);
                startActivity(intent);
            }
        });

        etPhone.addTextChangedListener(mTextWatcher);
        etCode.addTextChangedListener(mTextWatcher);

        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only length and spaces are checked. For example, "138 0013800" is 11 characters
                // but contains a space, so it gets the toast and no request.
                if (etPhone.getText().toString().length() == 11 && !etPhone.getText().toString().contains(" ")) {
                    requestCode();
                } else {
                    ToastUtils.Short("请输入正确的手机号");
                }
            }
        });
    }

    @Override
    protected void initData() {

    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            validate();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The button is enabled when the phone text has exactly 11 characters and no space, and the
     * code field is not empty. Every enabling call attaches a new click listener.
     */
    private void validate() {
        if (etPhone.getText().toString().length() == 11 && !etPhone.getText().toString().contains(" ") && etCode.getText().toString().length() > 0) {
            tvNext.setClickable(true);
            tvNext.setBackgroundResource(R.drawable.btn_yellow_selector);
            tvNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HttpClient.getInstance().get(ApiUrls.AUTH_CODE_CORRECT, new RequestCallback() {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // source and source_id are added after the encryption calls in the
                            // same try. An encryption failure therefore also leaves them out, and
                            // the request is sent with whatever was already in the map.
                            try {
                                params.put("mobile", CryptoUtils.encrypt(aesKey, etPhone.getText().toString()));
                                params.put("smscode", CryptoUtils.encrypt(aesKey, etCode.getText().toString()));
                                params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                                params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                            } catch (Exception e) {
                            }
                            return params;
                        }

                        @Override
                        public void onSuccess(ApiResponse apiResponse) {
                            super.onSuccess(apiResponse);
                            // Any nonzero err leaves the user on this screen; only the parent
                            // callback's handling runs.
                            if (apiResponse.getSimpleDataInt("err") == 0) {
                                Intent intent = new Intent(AuthMobileActivity.this, AuthCardActivity.class);
                                // The number and code are passed on unencrypted as extras.
                                intent.putExtra("mobile", etPhone.getText().toString());
                                intent.putExtra("smscode", etCode.getText().toString());
                                startActivity(intent);
                            }
                        }
                    });
                }
            });
        } else {
            tvNext.setClickable(false);
            tvNext.setBackgroundResource(R.drawable.bg_auth_next);
        }
    }

    /**
     * 获取验证码
     */
    private void requestCode() {
        showSavingDialog("正在获取验证码");
        // The dialog is hidden in onFinished, posted through mHandler, so failure and success both
        // close it.
        HttpClient.getInstance().post(ApiUrls.AUTH_CODE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("mobile", CryptoUtils.encrypt(aesKey, etPhone.getText().toString()));
                    params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                    params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                } catch (Exception e) {
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                showSnackbar(getString(R.string.register_verify_code_sent));
                // The countdown starts only after a successful send, so a failed request leaves
                // the button available at once.
                startCountDown();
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
            public void onFailed(int errcode, String reason) {
                ToastUtils.Long(reason);
            }
        }, "get_check_code_auth", true);
        showSavingDialog(getString(R.string.register_verify_code_processing));
    }

    /**
     * Disables the verify button for 60 seconds, updating the label once a second. For example,
     * 45000 ms remaining shows 45s. onFinish restores the color and label and enables the button
     * again.
     */
    private void startCountDown() {
        tvVerify.setEnabled(false);
        tvVerify.setText(getString(R.string.register_verify_code_resent_60));
        tvVerify.setTextColor(getResources().getColor(R.color.ripple_color));
        new CountDownTimer(60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvVerify.setText(getString(R.string.register_verify_code_resent) + ": " + millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                tvVerify.setTextColor(Color.parseColor("#FFFFC220"));
                tvVerify.setEnabled(true);
                tvVerify.setText("获取验证码");
            }
        }.start();
    }

}

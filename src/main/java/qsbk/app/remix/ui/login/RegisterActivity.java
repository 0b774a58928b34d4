/*
 * Runs a phone-number sign-up screen that becomes a password reset screen when launched with the
 * "from" extra set to "forgetPwd". initView binds the views and routes every click to onClick.
 * initData then reads the extras, adapts the texts for reset mode and adds watchers that keep the
 * clear icons and both buttons in step with the three fields. Get-code checks the phone and
 * requests a code, with a 60-second lockout after success. Register checks all fields and posts
 * them. On success it stores the user, token and signature in AccountManager and binds push. In
 * sign-up mode it also opens InfoCompleteActivity, then finishes with RESULT_OK.
 */
package qsbk.app.remix.ui.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.Md5Utils;
import qsbk.app.core.utils.PackageUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.receiver.PushHelper;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneET, mPwdET, mCodeET;
    private ImageView mClearPhoneIV, mClearPwdIV, mClearCodeIV;
    private TextView mGetCodeTV, mUserProtocolTV;
    private Button mRegisterBTN;
    /**
     * Launch source read from the intent in initData. It stays null when the extra is absent,
     * which keeps the screen in sign-up mode.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent window background, with Slidr attached using the shared config from
        // AppHelper.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        setUp();
        mGetCodeTV = (TextView) findViewById(R.id.btn_get_code);
        mRegisterBTN = (Button) findViewById(R.id.btn_register);
        mUserProtocolTV = (TextView) findViewById(R.id.tv_user_protocol);

        mPhoneET = (EditText) findViewById(R.id.et_phone);
        mPwdET = (EditText) findViewById(R.id.et_pwd);
        mCodeET = (EditText) findViewById(R.id.et_code);

        mClearPhoneIV = (ImageView) findViewById(R.id.iv_clear);
        mClearPwdIV = (ImageView) findViewById(R.id.iv_clear_pwd);
        mClearCodeIV = (ImageView) findViewById(R.id.iv_clear_code);

        // The activity is the single listener for all six clickable views, and onClick tells them
        // apart by view id.
        mGetCodeTV.setOnClickListener(this);
        mRegisterBTN.setOnClickListener(this);
        mUserProtocolTV.setOnClickListener(this);

        mClearPhoneIV.setOnClickListener(this);
        mClearPwdIV.setOnClickListener(this);
        mClearCodeIV.setOnClickListener(this);
    }

    /**
     * 判断是否忘记密码
     */
    protected boolean isFromForgetPwd() {
        // The constant is compared first, so a null from (no extra) gives false rather than
        // throwing.
        return "forgetPwd".equals(from);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("from");
            // The phone is pre-filled before the phone watcher is added below, so this setText
            // does not update the buttons or clear icon by itself.
            mPhoneET.setText(intent.getStringExtra("phone"));
        }
        // Reset mode hides the protocol row and tips, relabels the submit button and asks for a
        // new password in the hint.
        if (isFromForgetPwd()) {
            setTitle(getResources().getString(R.string.register_forget_pwd));
            findViewById(R.id.ll_protocol).setVisibility(View.GONE);
            findViewById(R.id.tv_tips).setVisibility(View.GONE);
            mRegisterBTN.setText(getResources().getString(R.string.register_commit));
            mPwdET.setHint(getResources().getString(R.string.login_pwd_hint_new));
        } else {
            setTitle(getResources().getString(R.string.register));
        }
        // Underlines the protocol link text; anti-aliasing keeps the underlined glyphs smooth.
        mUserProtocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mUserProtocolTV.getPaint().setAntiAlias(true);
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear icon visibility here depends only on emptiness; the focus listener below
                // also hides it when the field loses focus.
                mClearPhoneIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
                // Only the phone field affects the get-code button; the password and code watchers
                // update the submit button alone.
                setGetCodeBtnEnable();
            }
        });

        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hidden when the field is empty or unfocused, so only a focused, non-empty field
                // shows its clear icon.
                mClearPhoneIV.setVisibility(mPhoneET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mPwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearPwdIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });

        mPwdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearPwdIV.setVisibility(mPwdET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearCodeIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }

        });

        mCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearCodeIV.setVisibility(mCodeET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });
        // Runs once by hand because the pre-filled phone was set before any watcher existed;
        // without this, both buttons could start in the wrong state.
        setCommitBtnEnable();
        setGetCodeBtnEnable();
        // When PackageUtils.isPackageRemix is false, a fixed brand word in the tips and protocol
        // texts is replaced with "APP".
        if (!PackageUtils.isPackageRemix(this)) {
            TextView tv_tips = (TextView) findViewById(R.id.tv_tips);
            tv_tips.setText(tv_tips.getText().toString().replace("热猫", "APP"));
            TextView tv_user_protocol = (TextView) findViewById(R.id.tv_user_protocol);
            tv_user_protocol.setText(tv_user_protocol.getText().toString().replace("热猫", "APP"));
        }
    }

    /**
     * 设置提交按钮是否可以点击
     */
    public void setCommitBtnEnable() {
        // Checks only that each field is non-empty; format and length rules are enforced on tap by
        // checkPhone, checkPwd and checkCode. The disabled state is shown at 30% alpha.
        boolean enabled = mPhoneET.length() > 0 && mPwdET.length() > 0 &&  mCodeET.length() > 0;
        mRegisterBTN.setEnabled(enabled);
        if (!enabled) {
            mRegisterBTN.setAlpha(0.3f);
        } else {
            mRegisterBTN.setAlpha(1);
        }
    }

    /**
     * 设置验证码按钮是否可以点击
     */
    public void setGetCodeBtnEnable() {
        // Enabled as soon as the phone has any character; the 11-digit rule is applied only when
        // the button is tapped.
        boolean enabled = mPhoneET.length() > 0;
        mGetCodeTV.setEnabled(enabled);
        if (!enabled) {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black_30_percent_transparent));
        } else {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * 按钮点击处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                mPhoneET.setText("");
                break;
            case R.id.iv_clear_pwd:
                mPwdET.setText("");
                break;
            case R.id.iv_clear_code:
                mCodeET.setText("");
                break;
            case R.id.btn_get_code:
                // The old code is cleared and the field focused before the request, so a stale
                // code cannot be submitted with the new one.
                if (checkPhone()) {
                    mCodeET.setText("");
                    mCodeET.requestFocus();
                    requestCode();
                }
                break;
            case R.id.btn_register:
                // The && chain stops at the first failing check, so only that field's snackbar
                // appears and the later checks do not run.
                if (checkPhone() && checkPwd() && checkCode()) {
                    requestRegister();
                }
                // Keyboard is hidden whether or not validation passed, so the snackbar is not
                // covered.
                KeyboardUtils.hideSoftInput(this);
                break;
            case R.id.tv_user_protocol:
                AppHelper.toOpenLocalWeb(getActivity(), ApiUrls.USER_POLICY, "");
                break;
            default:
                break;
        }
    }

    /**
     * 请求注册
     */
    private void requestRegister() {
        final String phone = getPhone();
        final String code = getCode();
        final String pwd = getPwd();
        // Both modes send the same parameters; only the endpoint depends on the mode.
        String url = isFromForgetPwd() ? ApiUrls.MOBILE_FORGET_PWD : ApiUrls.MOBILE_SIGNUP;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // The password goes out as the digest from Md5Utils.encryptMD5, not as typed.
                params.put("password", Md5Utils.encryptMD5(pwd));
                params.put("ident_code", code);
                // The "pre" parameter is sent only when a previous successful request stored a
                // last_login_uid; an empty stored value omits it.
                if (!TextUtils.isEmpty(PreferenceUtils.instance().getString("last_login_uid", ""))) {
                    params.put("pre", PreferenceUtils.instance().getString("last_login_uid", ""));
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (isFromForgetPwd()) {
                    ToastUtils.Long(R.string.registerreset_password);
                } else {
                    ToastUtils.Long(R.string.register_success);
                }
                // User parsed from the "user" key may be null; the later steps that dereference it
                // are guarded.
                User user = response.getResponse("user", new TypeToken<User>() {
                });
                AccountManager.getInstance().setUser(user);
                AccountManager.getInstance().setToken(response.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));

                // Records this account in the saved login list unless it is already there.
                LoginData.addNewLoginDataIfNotExists(new LoginData(user, response.getSimpleDataStr("token"), 0));
                if (user != null) {
                    // The stored platform id becomes the "pre" parameter of the next register or
                    // reset request.
                    PreferenceUtils.instance().putString("last_login_uid", "" + user.getPlatformId());
                }

                toPushUserBind();
                // Profile completion follows only a fresh sign-up; a password reset goes straight
                // back.
                if (!isFromForgetPwd() && user != null) {
                    toInfoComplete(user);
                }
                // The caller receives RESULT_OK; in sign-up mode InfoCompleteActivity has already
                // been started and stays on top after this screen closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFinished() {
                // Hiding is posted through mHandler, so it runs on that handler's thread whichever
                // thread invokes onFinished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                showSnackbar(getString(R.string.register_fail) + ": " + errorMsg);
            }
        }, "register", true);

        // The progress dialog is shown right after the request is issued, with a message that
        // matches the mode.
        if (isFromForgetPwd()) {
            showSavingDialog(getString(R.string.register_commit_processing));
        } else {
            showSavingDialog(getString(R.string.register_processing));
        }
    }

    protected void toPushUserBind() {
        PushHelper.toBindPush(true);
    }

    /**
     * 请求验证码
     */
    private void requestCode() {
        final String phone = getPhone();
        HttpClient.getInstance().get(ApiUrls.GET_CODE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // Tells the server whether the code is for sign-up ("signup") or password reset
                // ("retrieve").
                params.put("source", isFromForgetPwd() ? "retrieve" : "signup");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                showSnackbar(getString(R.string.register_verify_code_sent));
                // The countdown starts only after the server accepts; on failure the button stays
                // usable for an immediate retry.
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
            public void onFailed(int errorCode, String errorMsg) {
                showSnackbar(getString(R.string.register_verify_code_fail) + ": " + errorMsg);
            }
        }, "get_check_code", true);
        showSavingDialog(getString(R.string.register_verify_code_processing));
    }

    /**
     * 输入检查
     */
    private boolean checkPhone() {
        // Checks run in order, each with its own message. For example, "123 4567890" fails on the
        // space, "1234567890" (10 chars) fails on length, and "1234567890a" (11 chars) fails on
        // digits only.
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

    public String getPhone() {
        return mPhoneET.getText().toString();
    }

    private boolean checkPwd() {
        String pwd = getPwd();
        if (TextUtils.isEmpty(pwd)) {
            showSnackbar(getString(R.string.register_password_require));
            return false;
        }
        // Length must be 6 to 20 inclusive: a 5-character password is rejected and a 20-character
        // one accepted.
        if (pwd.length() < 6 || pwd.length() > 20) {
            showSnackbar(getString(R.string.register_password_condition));
            return false;
        }
        return true;
    }

    public String getPwd() {
        return mPwdET.getText().toString();
    }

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

        // Requires exactly 6 characters without spaces; digits are not checked, so "12a456" passes
        // here.
        if (code.length() != 6) {
            showSnackbar(getString(R.string.register_verify_code_error));
            return false;
        }
        return true;
    }

    public String getCode() {
        return mCodeET.getText().toString();
    }

    /**
     * 验证码按钮倒计时
     */
    private void startCountDown() {
        // Locks the button at once and shows the 60-second text before the first tick arrives.
        mGetCodeTV.setEnabled(false);
        mGetCodeTV.setText(getString(R.string.register_verify_code_resent_60));
        mGetCodeTV.setTextColor(getResources().getColor(R.color.ripple_color));
        // Runs 60 000 ms with 1000 ms ticks. The label shows millisUntilFinished / 1000 with
        // integer division, so a tick at 59 400 ms reads "59s".
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCodeTV.setText(getString(R.string.register_verify_code_resent) + ": " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // Re-enables the button unconditionally; the phone field is not re-checked here.
                mGetCodeTV.setTextColor(getResources().getColor(R.color.white));
                mGetCodeTV.setEnabled(true);
                mGetCodeTV.setText(getString(R.string.register_get_verify_code));
            }
        }.start();
    }

    /**
     * 前往完善资料页
     */
    private void toInfoComplete(User user) {
        // The name is blanked on the passed User before it goes into the intent extra, so the
        // completion screen starts with an empty name.
        user.name = "";
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this, InfoCompleteActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }
}

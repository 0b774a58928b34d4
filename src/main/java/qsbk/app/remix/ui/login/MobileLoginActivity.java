/*
 * Handles phone-and-password sign-in: the two fields drive the login button's enabled state and
 * their clear icons, and a tap on login validates the phone first, then the password, before
 * posting the credentials. A successful response replaces the stored account, records the user as
 * the last login, rebinds push, refreshes game config and finishes with RESULT_OK. New accounts
 * are also sent on to RecommendFollowActivity. The forgot-password link opens RegisterActivity,
 * and a RESULT_OK coming back from it is passed on to this activity's caller.
 */
package qsbk.app.remix.ui.login;

import android.content.Intent;
import android.os.Bundle;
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

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.Md5Utils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class MobileLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the RegisterActivity launched from the forgot-password link, matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_REGISTER = 1;

    private EditText mPhoneET;
    private EditText mPwdET;

    private Button mLoginBTN;
    private TextView mForgetPwdTV;

    private ImageView mClearPhoneIV;
    private ImageView mClearPwdIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background together with Slidr lets the user swipe the screen
        // away and see the activity underneath.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mobile_login;
    }

    @Override
    protected void initView() {
        mLoginBTN = (Button) findViewById(R.id.btn_login);
        mForgetPwdTV = (TextView) findViewById(R.id.btn_forget_pwd);

        mPhoneET = (EditText) findViewById(R.id.et_phone);
        mPwdET = (EditText) findViewById(R.id.et_pwd);

        mClearPhoneIV = (ImageView) findViewById(R.id.iv_clear);
        mClearPwdIV = (ImageView) findViewById(R.id.iv_clear_pwd);

        mLoginBTN.setOnClickListener(this);
        mForgetPwdTV.setOnClickListener(this);
        mClearPhoneIV.setOnClickListener(this);
        mClearPwdIV.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        setUp();
        setTitle(getResources().getString(R.string.login_phone));
        mPhoneET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher also fires on setText(""), so the clear icons hide themselves and
                // the button is disabled again after clearing a field.
                mClearPhoneIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

                setCommitBtnEnable();
            }
        });

        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The phone clear icon shows only while the field has focus and holds text, so an
                // unfocused field never shows a stray clear icon.
                mClearPhoneIV.setVisibility(mPhoneET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mPwdET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

        // Sets the initial state: both fields start empty, so the button starts disabled and
        // dimmed.
        setCommitBtnEnable();
    }

    /**
     * Enables login only when both fields hold at least one character; a disabled button is dimmed
     * to alpha 0.3 so the state can be seen.
     */
    public void setCommitBtnEnable() {
        boolean btnEnable = false;
        if (mPhoneET.length() > 0 && mPwdET.length() > 0) {
            btnEnable = true;
        }
        mLoginBTN.setEnabled(btnEnable);
        if (btnEnable == false) {
            mLoginBTN.setAlpha(0.3f);
        } else {
            mLoginBTN.setAlpha(1f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                mPhoneET.setText("");
                break;

            case R.id.iv_clear_pwd:
                mPwdET.setText("");
                break;

            case R.id.btn_login:
                // The && stops at the first failed check, so only one snackbar appears, and it is
                // about the phone if both fields are wrong.
                if (checkPhone() && checkPwd()) {
                    requestLogin();
                }
                // The keyboard is hidden whether or not validation passed, so the snackbar is not
                // covered.
                KeyboardUtils.hideSoftInput(this);
                break;

            case R.id.btn_forget_pwd:
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                intent.putExtra("from","forgetPwd");
                // Passes on whatever is typed in the phone field, empty or not, to prefill the
                // reset form.
                intent.putExtra("phone", getPhone());
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                break;
        }
    }

    private void requestLogin() {
        final String phone = getPhone();
        final String pwd = getPwd();
        // The saving dialog is shown only after the request is posted, and onFinished hides it
        // again on the handler's thread.
        HttpClient.getInstance().post(ApiUrls.MOBILE_SIGNIN, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // The password is never sent as typed; it goes through Md5Utils.encryptMD5 first.
                params.put("password", Md5Utils.encryptMD5(pwd));
                // "pre" carries the platform id saved by the previous successful login and is left
                // out when nothing was saved yet.
                if(!TextUtils.isEmpty(PreferenceUtils.instance().getString("last_login_uid",""))){
                    params.put("pre", PreferenceUtils.instance().getString("last_login_uid",""));
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Long(R.string.login_success);

                User user = response.getResponse("user", new TypeToken<User>(){});
                AccountManager am = AccountManager.getInstance();
                // The old account is cleared before the new user, token and usersig are stored, so
                // nothing from the previous session survives alongside them.
                am.clearAccount(false);
                am.setUser(user);
                am.setToken(response.getSimpleDataStr("token"));
                am.setUserSig(response.getSimpleDataStr("usersig"));

                LoginData loginData = new LoginData(
                        user,
                        response.getSimpleDataStr("token"),
                        0);
                LoginData.addNewLoginDataIfNotExists(loginData);
                // The last-login id is saved only when the response held a user; it becomes the
                // "pre" parameter of the next login.
                if(user != null)
                    PreferenceUtils.instance().putString("last_login_uid",user.getPlatformId()+"");

                toPushUserBind();

                GameConfigManager.instance().deleteConfigAndUpdate();

                // The result is set before finish so the caller sees RESULT_OK; finish itself is
                // posted to the handler and runs after this callback returns.
                setResult(RESULT_OK);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                });

                // For a new account, a per-user "recommend_follow" flag is set to true and the
                // recommendation screen opens; that screen sets the flag back to false.
                if(response.getSimpleDataBoolean("isnew")){
                    PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow",true);
                    Intent intent = new Intent(MobileLoginActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);

                }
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
            public void onFailed(int errCode, String err) {
                showSnackbar(getResources().getString(R.string.login_fail) + ": " + err);
            }
        }, "mobile_login", true);

        showSavingDialog(getResources().getString(R.string.login_processing));
    }

    protected void toPushUserBind(){
        PushHelper.toBindPush(true);
    }

    /**
     * Accepts exactly 11 characters with no spaces: "138 0013 8000" fails the space check, and
     * "1380013800" (10 characters) fails the length check.
     */
    private boolean checkPhone() {
        boolean check = false;
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            showSnackbar(getResources().getString(R.string.login_phone_number_require));
        } else if (phone.contains(" ")) {
            showSnackbar(getResources().getString(R.string.login_phone_number_not_blank));
        } else if (phone.length() != 11) {
            showSnackbar(getResources().getString(R.string.login_phone_number_length_not_right));
        } else {
            check = true;
        }
        return check;
    }

    public String getPhone() {
        return mPhoneET.getText().toString();
    }

    private boolean checkPwd() {
        boolean check = false;
        String pwd = getPwd();
        if (TextUtils.isEmpty(pwd)) {
            showSnackbar(getResources().getString(R.string.login_password_require));
        } else if (!(pwd.length() >= 6 && pwd.length() <= 20)) {
            showSnackbar(getResources().getString(R.string.login_password_condition));
        } else {
            check = true;
        }
        return check;
    }

    public String getPwd() {
        return mPwdET.getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When RegisterActivity returns RESULT_OK, this screen finishes with RESULT_OK as well, so
        // the caller treats it the same as a direct login.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}

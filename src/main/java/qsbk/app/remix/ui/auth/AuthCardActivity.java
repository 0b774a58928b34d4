/*
 * Runs the ID-card step of identity verification. On every keystroke the name and card fields are
 * re-checked to turn Next on or off. Next posts the phone number, SMS code, name and card number,
 * each encrypted with aesKey through CryptoUtils, along with the account's origin and id. A
 * success does not end the flow by itself: AppHelper.requestAuthInfo refreshes the stored state,
 * and showResult then reads the user from AccountManager to pick the next screen. The saving
 * dialog opened in submit is closed either in onFailed or inside the refresh callback, so it stays
 * up across both the post and the refresh.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.ValidationUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

/**
 * Card step, after the phone check: the user enters a name and an ID card number, which are sent
 * with the checked phone number and SMS code (extras "mobile" and "smscode") for verification.
 * The verification state is then fetched again and the matching result screen opens. The manual
 * link opens the manual verification.
 */
public class AuthCardActivity extends BaseActivity {

    /**
     * Path of the card verification on the api domain.
     */
    private static final String AUTH_CARD_PATH = "/v1/auth/card";

    /**
     * Looked up in initView. The shared text watcher and validate read these fields, so they must
     * be set before validate first runs at the end of initView.
     */
    private EditText etName, etCard;
    private TextView tvNext, tvManual;

    /**
     * Filled from the intent extras in initData and read only inside getParams, when the request
     * body is built. If an extra is absent, the field stays null.
     */
    private String mMobile;
    private String mSmsCode;

    /**
     * Same literal key as AuthMobileActivity and AuthManualActivity.
     */
    private String aesKey = "YOUR_AES_KEY_16B";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_card;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());

        etName = $(R.id.et_name);
        etCard = $(R.id.et_card);
        tvNext = $(R.id.tv_next);
        tvManual = $(R.id.tv_manual);

        // The manual link opens the manual form without finishing this screen, so back from there
        // returns to the card form.
        tvManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AuthCardActivity.this, AuthManualActivity.class));
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Both fields share one watcher, so an edit to either one re-evaluates Next.
        etName.addTextChangedListener(mTextWatcher);
        etCard.addTextChangedListener(mTextWatcher);
        // This direct call gives Next its disabled look before any typing. Without it, the button
        // would keep its layout style until the first edit.
        validate();
    }

    @Override
    protected void initData() {
        mMobile = getIntent().getStringExtra("mobile");
        mSmsCode = getIntent().getStringExtra("smscode");
    }

    /**
     * Only onTextChanged does anything; the other two callbacks are required by the interface and
     * left empty.
     */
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
     * Next is on under the rules of the manual step: a name of at least 2 characters without
     * spaces, and a card number of at least 15 characters that ValidationUtils accepts.
     */
    private boolean isInputValid() {
        String name = etName.getText().toString();
        String card = etCard.getText().toString();
        try {
            // The && chain short-circuits. For example, a one-character name or a 14-character
            // number fails before ValidationUtils is called at all, and a name such as "a b" fails
            // on its space.
            return name.length() >= 2 && !name.contains(" ") && card.length() >= 15
                    && "".equals(ValidationUtils.validate(card));
        } catch (Exception e) {
            // As in the manual step, a number the check cannot read counts as invalid.
            return false;
        }
    }

    private void validate() {
        boolean valid = isInputValid();
        // Only clickability and background change. The listener stays attached, which is why
        // submit checks the input again.
        tvNext.setClickable(valid);
        tvNext.setBackgroundResource(valid ? R.drawable.btn_yellow_selector : R.drawable.bg_auth_next);
    }

    private void submit() {
        // This guard repeats the check at click time, so a request is never built from input that
        // fails isInputValid.
        if (!isInputValid()) {
            return;
        }
        // The dialog opens before the post. It is closed on failure, or after the state refresh on
        // success, never straight after the post.
        showSavingDialog(getString(R.string.auth_card_processing));
        HttpClient.getInstance().post(ApiUrls.getApiDomain() + AUTH_CARD_PATH, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The "" + prefix turns whatever the provider returns into a string for the form
                // map.
                params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                // As in the other steps, a failed encryption leaves the encrypted fields out.
                try {
                    params.put("mobile", CryptoUtils.encrypt(aesKey, mMobile));
                    params.put("smscode", CryptoUtils.encrypt(aesKey, mSmsCode));
                    // The name and card number are read when getParams runs, so the request
                    // carries the fields' text at that moment, not at click time.
                    params.put("name", CryptoUtils.encrypt(aesKey, etName.getText().toString()));
                    params.put("idcard", CryptoUtils.encrypt(aesKey, etCard.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The post succeeding only means the server accepted it. The verification outcome
                // comes from the account state fetched here, and the next screen waits for that
                // fetch to report back.
                AppHelper.requestAuthInfo(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        // The activity may be closing by the time the refresh returns. In that
                        // case the dialog is still hidden, but no new screen is opened.
                        if (isFinishing()) {
                            return;
                        }
                        showResult();
                    }
                });
            }

            @Override
            public void onFailed(int errcode, String reason) {
                hideSavingDialog();
                showSnackbar(reason);
            }
        }, "auth_card", true);
    }

    /**
     * Opens the screen of the fetched state: verified, or failed too often; any other state stays
     * here with a message, so the user may correct the input or go manual.
     */
    private void showResult() {
        // This reads the user from AccountManager, the state that requestAuthInfo has just
        // fetched. A null user falls through to the toast, just like any code other than 2 or 5.
        User user = AccountManager.getInstance().getUser();
        if (user != null && user.code == 2) {
            startActivity(new Intent(this, AuthSuccessActivity.class));
            // The card form is finished after the success or time-limit screen opens, so back does
            // not return to it.
            finish();
        } else if (user != null && user.code == 5) {
            startActivity(new Intent(this, AuthFailTimeLimitActivity.class));
            finish();
        } else {
            ToastUtils.Short(R.string.auth_card_fail);
        }
    }
}

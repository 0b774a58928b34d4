/*
 * Explains a rejected manual verification. initData chooses both the reason text and whether retry
 * is offered from the current user's code. Retry swaps this screen for a fresh manual form.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * Shown when the manual verification was turned down. It reads the stored user's state: with code
 * 5 the attempts are used up for now and only the reason shows; otherwise the user may submit the
 * manual verification again.
 */
public class AuthFailManualActivity extends BaseActivity {

    private TextView tvReason;
    private TextView tvRetry;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_fail_manual;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());

        tvReason = $(R.id.tv_reason);
        tvRetry = $(R.id.tv_retry);
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes after opening the form, so back from the form skips this
                // rejection notice.
                startActivity(new Intent(AuthFailManualActivity.this, AuthManualActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // The user comes from the shared user info provider, not from AccountManager as in the
        // card step. A null user is treated like any code other than 5: the manual hint shows and
        // retry stays visible.
        User user = AppServices.getInstance().getUserInfoProvider().getUser();
        boolean timeLimited = user != null && user.code == 5;
        tvReason.setText(timeLimited ? R.string.auth_fail_time_limit_hint : R.string.auth_fail_manual_hint);
        // With GONE the retry button takes up no space, so only the reason remains on a
        // time-limited account.
        tvRetry.setVisibility(timeLimited ? View.GONE : View.VISIBLE);
    }
}

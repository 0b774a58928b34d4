/*
 * Confirmation screen after manual verification is sent. It sets up the title and swipe-to-close,
 * and its back button closes it. It starts a new request for the verification info once when it
 * opens.
 */
package qsbk.app.remix.ui.auth;

import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * Shown once the manual verification has been submitted: it says the review has started, and
 * fetches the verification state again so the stored user shows it.
 */
public class AuthAuditBackActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_audit_back;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());

        $(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen is closed. Screens opened earlier in the flow remain in the
                // back stack.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Runs once when the screen is created, with null as the argument.
        AppHelper.requestAuthInfo(null);
    }
}

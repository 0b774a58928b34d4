/*
 * A fixed notice for verification that is locked for now. Its only action replaces the notice with
 * the manual form.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * Shown when the verification failed too often to be tried again now. The manual verification
 * stays open.
 */
public class AuthFailTimeLimitActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_fail_time_limit;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());

        $(R.id.tv_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AuthFailTimeLimitActivity.this, AuthManualActivity.class));
                // Finishing here keeps the lockout notice out of the back stack behind the manual
                // form.
                finish();
            }
        });
    }

    /**
     * There is nothing to load; all the text comes from the layout.
     */
    @Override
    protected void initData() {

    }
}

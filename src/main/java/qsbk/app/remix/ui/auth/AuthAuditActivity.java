/*
 * Static notice screen for verification under review. It only sets up the title bar and
 * swipe-to-close, and loads no data.
 */
package qsbk.app.remix.ui.auth;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * Shown while the manually submitted verification is being reviewed. It is a static page.
 */
public class AuthAuditActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_audit;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected void initData() {

    }
}

/*
 * Shows the verification result screen: a titled layout with swipe-back, no data loaded and no
 * click handling.
 */
package qsbk.app.remix.ui.auth;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class AuthSuccessActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_success;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppHelper.getSlidrConfig());

    }

    @Override
    protected void initData() {

    }
}

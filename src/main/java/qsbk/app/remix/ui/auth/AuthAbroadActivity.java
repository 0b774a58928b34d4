/*
 * Help screen for the manual verification route. It sets up the title bar and swipe-to-close, and
 * Next opens AuthManualActivity on top of this screen. It loads no data.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

/**
 * For users who cannot receive the SMS code (for example with a number abroad): it explains the
 * manual verification, and Next opens it.
 */
public class AuthAbroadActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_abroad;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.auth_title));
        // Slidr lets the user close the screen by swiping it away, using the app's shared config.
        Slidr.attach(this, AppHelper.getSlidrConfig());

        $(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so going back from the manual form returns here.
                startActivity(new Intent(AuthAbroadActivity.this, AuthManualActivity.class));
            }
        });
    }

    @Override
    protected void initData() {

    }
}

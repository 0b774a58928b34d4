/*
 * Shows the verification notice as web content. initView and initData call super first, so
 * WebActivity's page setup still runs. The agree button then opens AuthMobileActivity, the phone
 * step.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class AuthNoticeActivity extends WebActivity {

    private TextView tvAgree;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_notice;
    }

    @Override
    protected void initView() {
        super.initView();
        Slidr.attach(this, AppHelper.getSlidrConfig());

        tvAgree = (TextView) $(R.id.tv_agree);
    }

    @Override
    protected void initData() {
        super.initData();
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthNoticeActivity.this, AuthMobileActivity.class);
                startActivity(intent);
            }
        });
    }
}

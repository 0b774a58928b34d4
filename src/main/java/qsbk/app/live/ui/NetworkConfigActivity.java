/*
 * Lets the api and live domains be changed while the app runs. The form is filled with the current
 * api domain, and saving checks both entries before handing them to ApiUrls and closing the
 * screen.
 */
package qsbk.app.live.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;

/**
 * A hidden screen to point the running app at another server: the api domain and the live domain
 * (which follows the api domain when left empty).
 */
public class NetworkConfigActivity extends BaseActivity {
    private EditText etApiDomain, etLiveDomain;

    @Override
    protected int getLayoutId() {
        return R.layout.live_network_config_activity;
    }

    @Override
    protected void initView() {
        setUp();
        etApiDomain = $(R.id.et_api_domain);
        etLiveDomain = $(R.id.et_live_domain);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.live_network_config));
        etApiDomain.setText(ApiUrls.getApiDomain());
        $(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String api = etApiDomain.getText().toString().trim();
        String live = etLiveDomain.getText().toString().trim();
        // The api domain is always required, while the live domain is checked only when filled in.
        // A value without an http or https scheme in either field shows the bad-domain toast and
        // keeps the screen open.
        if (!isDomain(api) || (!TextUtils.isEmpty(live) && !isDomain(live))) {
            ToastUtils.Short(R.string.live_network_config_bad_domain);
            return;
        }
        ApiUrls.setApiDomain(api);
        // An empty live field passes null rather than an empty string.
        ApiUrls.setLiveDomain(TextUtils.isEmpty(live) ? null : live);
        ToastUtils.Short(R.string.live_network_config_saved);
        finish();
    }

    private static boolean isDomain(String domain) {
        // Only the scheme prefix is checked, so any text after it is accepted.
        return domain.startsWith("http://") || domain.startsWith("https://");
    }
}

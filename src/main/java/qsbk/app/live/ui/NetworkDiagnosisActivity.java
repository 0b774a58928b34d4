/*
 * Runs a two-step network check against the current api domain on a background thread and writes
 * one line per result into a text view. The worker never touches views itself. Each line goes
 * through post, which hands it to mHandler so that append runs on the main thread.
 */
package qsbk.app.live.ui;

import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;

/**
 * Checks the way to the server for feedback: resolves the api host and asks it for a page,
 * showing the addresses, the answer and the time taken, one line per step.
 */
public class NetworkDiagnosisActivity extends BaseActivity {
    private TextView tvResult;

    @Override
    protected int getLayoutId() {
        return R.layout.live_network_diagnosis_activity;
    }

    @Override
    protected void initView() {
        setUp();
        tvResult = $(R.id.tv_result);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.live_network_diagnosis));
        final String domain = ApiUrls.getApiDomain();
        append(getString(R.string.live_network_diagnosis_domain, domain));
        // Name lookup and the HTTP request block, so they run on a new thread instead of the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                diagnose(domain);
            }
        }).start();
    }

    private void diagnose(String domain) {
        try {
            URL url = new URL(domain);
            // The DNS time covers only getAllByName. The clock restarts before the connection, so
            // the HTTP line times the span from opening it through reading the status code.
            long start = System.currentTimeMillis();
            StringBuilder addresses = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
                addresses.append(address.getHostAddress()).append(' ');
            }
            post(getString(R.string.live_network_diagnosis_dns, addresses.toString().trim(), System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            connection.disconnect();
            post(getString(R.string.live_network_diagnosis_http, code, System.currentTimeMillis() - start));
        } catch (Exception e) {
            post(getString(R.string.live_network_diagnosis_failed, String.valueOf(e)));
        }
        post(getString(R.string.live_network_diagnosis_done));
    }

    private void post(final String line) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Lines that arrive after the screen has started finishing are dropped.
                if (!isFinishing()) {
                    append(line);
                }
            }
        });
    }

    private void append(String line) {
        tvResult.append(line + "\n");
    }
}

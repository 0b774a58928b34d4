/*
 * Gates starting a live stream on login. A logged-in user goes straight to the start-live screen.
 * Otherwise the login screen opens, and its result decides whether starting live follows.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class LiveEntryActivity extends Activity {
    private static final int REQ_LOGIN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountManager.getInstance().isLogin()) {
            AppHelper.toLogin(this, REQ_LOGIN);
        } else {
            AppHelper.toStartLive(this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                AppHelper.toStartLive(this);
            }
            // Finishing even after a cancelled login closes this activity as soon as the login
            // screen returns.
            finish();
        }
    }
}

/*
 * Asks the user to log in through a single dialog titled with the intent's "message" extra, or
 * with a default hint string when that extra is empty. Both onCreate and onNewIntent store the
 * latest message and then call showToLoginDialog. The first call builds and shows the dialog, and
 * later calls only change its title. The positive action opens LoginActivity, and both it and the
 * back key dismiss the dialog and finish.
 */
package qsbk.app.remix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.login.LoginActivity;

public class DialogToLoginActivity extends FragmentActivity {
    private String mMessage;
    /**
     * Kept across calls so that a later intent reuses this dialog instead of opening a second one.
     */
    private DialogBuilder dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mMessage = intent.getStringExtra("message");
        }
        showToLoginDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            mMessage = intent.getStringExtra("message");
        }
        showToLoginDialog();
    }

    private void showToLoginDialog() {

        // A null dialog means this is the first call, so the listeners are attached and show()
        // runs only once.
        if (dialog == null) {
            dialog = new DialogBuilder(this, R.style.SimpleDialog);
            dialog.title(getMessage())
                    .positiveAction(getString(R.string.dialog_to_login_go)).positiveActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DialogToLoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                }
            }).cancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    return false;
                }
            });
            dialog.show();
        } else {
            // Only the title changes here. The listeners and the shown state from the first build
            // stay as they were.
            dialog.setTitle(getMessage());
        }
    }

    private String getMessage() {
        // For example, a null or "" message gives the dialog_to_login_hint text as the title.
        return TextUtils.isEmpty(mMessage) ? getString(R.string.dialog_to_login_hint) : mMessage;
    }
}

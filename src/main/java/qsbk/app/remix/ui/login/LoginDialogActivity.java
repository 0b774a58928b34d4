/*
 * Reuses every sign-in path of LoginActivity and its returned result, and changes only the
 * inflated layout.
 */
package qsbk.app.remix.ui.login;

import qsbk.app.remix.R;

/**
 * The sign-in offered over a live room: the same third-party and phone sign-ins as the login
 * screen, in a panel at the bottom of a see-through window that keeps the room visible; tapping
 * outside the panel closes it. The result goes back to the room like the login screen's.
 */
public class LoginDialogActivity extends LoginActivity {

    @Override
    protected int getLayoutId() {
        // This override is the only difference from LoginActivity.
        return R.layout.activity_login_dialog;
    }
}

/*
 * Covers signing up and binding a phone number, both of which need the code the server sends by
 * SMS. typeTheSentCode is shared by both tests: it asks for a code for NEW_PHONE, waits until the
 * server has issued one and types it in, so the screen must have et_phone, btn_get_code and
 * et_code. After sign-up the server must map the app's token to the same user; after binding, the
 * new number must log the existing user in.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.mobilebind.MobileBindActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.server.StandInServer;

/** The jobs that take the code the server sends by SMS: signing up, and binding another phone number. */
@RunWith(AppRunner.class)
public class PhoneCodeTest {
    /**
     * The number both tests send the code to; after the binding test it logs in as user 1001.
     */
    private static final String NEW_PHONE = "13900000009";

    /** Asks for the code for the number on the screen and types in the code the server sent. */
    private static void typeTheSentCode(Activity screen) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(NEW_PHONE);
        screen.findViewById(R.id.btn_get_code).performClick();
        // The code is read from the server, so the wait lasts until the request has reached it.
        AppTests.await(() -> StandInServer.smsCode(NEW_PHONE) != null);
        ((EditText) screen.findViewById(R.id.et_code)).setText(StandInServer.smsCode(NEW_PHONE));
    }

    @Test
    public void signUpWithTheSentCode() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_me).performClick();
        LoginActivity login = AppTests.next(main);
        login.findViewById(R.id.register).performClick();
        // The sheet behind the register link offers sign-up as well as login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_register).performClick();
        RegisterActivity register = AppTests.next(login);
        typeTheSentCode(register);
        ((EditText) register.findViewById(R.id.et_pwd)).setText("secret7");
        register.findViewById(R.id.btn_register).performClick();
        AppTests.await(register::isFinishing);
        assertTrue(AppHelper.isLogin());
        // The token the app stored must map, on the server, to the user id the app stored.
        assertEquals(AccountManager.getInstance().getUserId(), StandInServer.userOfToken(AccountManager.getInstance().getToken()));
        // After sign-up the app goes on to the screen for completing the profile.
        assertEquals(InfoCompleteActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindAnotherPhoneNumberThenLogInWithIt() {
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000001");
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        settings.findViewById(R.id.rl_mobile_bind).performClick();
        MobileBindActivity bind = AppTests.next(settings);
        typeTheSentCode(bind);
        bind.findViewById(R.id.btn_bind).performClick();
        AppTests.await(bind::isFinishing);
        // the new number now logs Mia in
        FeedScreens.logIn(NEW_PHONE);
        // Logging in with the new number and the seed password gives user 1001, so the number now
        // belongs to the account that bound it.
        assertEquals(1001, AccountManager.getInstance().getUserId());
    }
}

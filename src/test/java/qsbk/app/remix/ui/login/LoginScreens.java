/*
 * Helpers that walk the account screens the way a user does. logIn taps "me", goes through
 * openPhoneLogin to the phone login screen and fills it in with submit. It then waits for success
 * and hands the result back with returnResult, because Robolectric records activity results but
 * does not pass them to the starting activity. Each step takes the next started activity from the
 * one before through AppTests.next, so the calls must come in this order.
 */
package qsbk.app.remix.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.util.AppHelper;

/** What the account job tests do on the app's screens: open the main screen, log in by phone as the app leads there. */
public class LoginScreens {

    /** Opens the main screen as the splash screen does. */
    public static MainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Unlike FeedScreens.openMain, this does not wait for the hot feed to show a video.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** On the login screen: the phone-number link, then "log in" on the sheet it opens. */
    public static MobileLoginActivity openPhoneLogin(LoginActivity login) {
        login.findViewById(R.id.register).performClick();
        // The register link opens a sheet, and that sheet's login button starts the phone login
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        return AppTests.next(login);
    }

    /** Types the phone number and password and taps "log in". */
    public static void submit(MobileLoginActivity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
    }

    /** Logs a seed account (password 123456) in from the main screen: "me" leads a logged-out user to the login screen. */
    public static void logIn(MainActivity main, String phone) {
        main.findViewById(R.id.tab_me).performClick();
        LoginActivity login = AppTests.next(main);
        MobileLoginActivity screen = openPhoneLogin(login);
        submit(screen, phone, "123456");
        // The screen finishing is not enough on its own, so the app's login flag is checked as
        // well.
        AppTests.await(() -> screen.isFinishing() && AppHelper.isLogin());
        // The login screen closes only when it gets the phone screen's result, so without this it
        // would stay open over the main screen.
        returnResult(screen, login);
        AppTests.settle();
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    public static void returnResult(Activity finished, Activity caller) {
        // The finished screen's own intent stands for the request, and its recorded result code
        // and data are delivered.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}

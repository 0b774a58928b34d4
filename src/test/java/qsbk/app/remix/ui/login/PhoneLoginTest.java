/*
 * Checks phone login from the main screen, first refused and then accepted, and checks that a
 * quick social sign-in answer leaves no "processing" dialog on screen. The first test follows the
 * screens in order through LoginScreens. The second calls the login screen's Weibo callback
 * directly, then drives the main looper by hand so that app time moves only when the test says.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.server.StandInServer;

/** Logging in by phone and password from the main screen: a wrong password first, then the right one. */
@RunWith(AppRunner.class)
public class PhoneLoginTest {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_me).performClick();
        LoginActivity login = AppTests.next(main);
        MobileLoginActivity screen = LoginScreens.openPhoneLogin(login);

        LoginScreens.submit(screen, "13800000002", "654321");
        // The refusal shows as a text ending in ": Wrong password", whatever comes before it; the
        // screen stays open and no one is logged in.
        AppTests.await(() -> AppTests.texts(screen).stream().anyMatch(t -> t.endsWith(": Wrong password")));
        assertFalse(AppHelper.isLogin());
        assertFalse(screen.isFinishing());

        // Lets the refusal's pending work finish before the second try.
        AppTests.settle();
        LoginScreens.submit(screen, "13800000002", "123456");
        AppTests.await(screen::isFinishing);
        assertTrue(AppHelper.isLogin());
        // This phone's seed account is user 1002, and the server must map the stored token back to
        // it.
        assertEquals(1002, AccountManager.getInstance().getUserId());
        assertEquals("Leo", AccountManager.getInstance().getUser().name);
        assertEquals(1002, StandInServer.userOfToken(AccountManager.getInstance().getToken()));

        // the login screen closes with the success
        LoginScreens.returnResult(screen, login);
        // The login screen finishes once it gets the phone screen's success.
        assertTrue(login.isFinishing());
    }

    @Test
    public void aQuickSocialSignInAnswerLeavesNoProcessingDialog() throws InterruptedException {
        // without the mend "processing" comes up after the server has already answered and stays forever
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_me).performClick();
        LoginActivity login = AppTests.next(main);
        Bundle weibo = new Bundle();
        weibo.putString("access_token", "weibo-token");
        weibo.putString("uid", "5550001");
        weibo.putString("expires_in", "3600");
        // WeiboAuthCallback is an inner class of the login screen, hence login.new; it receives
        // the same keys an authorization result would carry.
        login.new WeiboAuthCallback().onComplete(weibo);
        // the server answers (-214, an unknown account: the sign-up form opens) before 200 ms pass on the app's clock
        for (int i = 0; i < 500 && shadowOf(login).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(SnsSignupActivity.class.getName(), shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
        // 300 ms of looper time then pass, more than the 200 ms after which a late dialog would
        // come up, so any dialog left behind is showing by now.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        String processing = login.getString(R.string.login_processing);
        // Fails on any showing dialog whose tv_message equals the processing text, and the failure
        // message quotes that text.
        assertFalse("\"" + processing + "\" is still on screen", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.tv_message) instanceof TextView && processing.contentEquals(((TextView) d.findViewById(R.id.tv_message)).getText())));
    }
}

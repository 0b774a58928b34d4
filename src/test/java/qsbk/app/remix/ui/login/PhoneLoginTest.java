package qsbk.app.remix.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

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
        AppTests.await(() -> AppTests.texts(screen).stream().anyMatch(t -> t.endsWith(": Wrong password")));
        assertFalse(AppHelper.isLogin());
        assertFalse(screen.isFinishing());

        AppTests.settle();
        LoginScreens.submit(screen, "13800000002", "123456");
        AppTests.await(screen::isFinishing);
        assertTrue(AppHelper.isLogin());
        assertEquals(1002, AccountManager.getInstance().getUserId());
        assertEquals("Leo", AccountManager.getInstance().getUser().name);
        assertEquals(1002, StandInServer.userOfToken(AccountManager.getInstance().getToken()));

        // the login screen closes with the success
        LoginScreens.returnResult(screen, login);
        assertTrue(login.isFinishing());
    }
}

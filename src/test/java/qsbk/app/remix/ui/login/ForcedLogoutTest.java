/*
 * Checks what happens when the server no longer knows the app's login token: the app drops its
 * login, broadcasts the force-logout action and starts the prompt that asks the user to log in
 * again.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.net.HttpClient;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.server.StandInServer;

/** A login the server no longer knows ends the app's login: the user is told to log in again. */
@RunWith(AppRunner.class)
public class ForcedLogoutTest {

    @Test
    public void aLoginTheServerForgotLogsTheUserOut() throws IOException {
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000001");
        // the server restarts, and its logins are gone
        StandInServer.start(AppRunner.port);
        // Any request that needs a login will do; opening the message tab sends one.
        main.findViewById(R.id.tab_message).performClick();
        AppTests.await(() -> !AppHelper.isLogin());

        Application app = RuntimeEnvironment.getApplication();
        Intent prompt;
        // Other activities may have been started earlier, so started intents are popped from the
        // application until the prompt; if none matches, getNextStartedActivity returns null and
        // the loop throws on prompt.getComponent().
        do {
            prompt = shadowOf(app).getNextStartedActivity();
        } while (!DialogToLoginActivity.class.getName().equals(prompt.getComponent().getClassName()));
        assertEquals("Your login is no longer valid, please log in again", prompt.getStringExtra("message"));
        // The force-logout action must also have gone out as a broadcast from the application.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> HttpClient.ACTION_FORCE_LOGOUT.equals(i.getAction())));
    }
}

/*
 * Checks that feedback from a logged-in user reaches the server, and that the server's reply shows
 * in a dialog whose positive button closes the form. Login goes through the main screen's "me" tab
 * with LoginScreens, and AppHelper.toFeedback opens the form.
 */
package qsbk.app.remix.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginScreens;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.server.StandInServer;

/** Sending feedback as a logged-in user. */
@RunWith(AppRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackReachesTheServerAndItsAnswerShows() {
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000001");
        // the app leads here from a feedback notice in the message list, through this call
        AppHelper.toFeedback(main);
        FeedbackActivity screen = AppTests.next(main);
        // The header greets the logged-in seed user 1001 by name, which shows the form knows who
        // is sending.
        assertTrue(((TextView) screen.findViewById(R.id.tv_header)).getText().toString().contains("Mia"));

        ((EditText) screen.findViewById(R.id.feedback_content)).setText("The music stops after a call");
        ((EditText) screen.findViewById(R.id.contact)).setText("mia@example.com");
        screen.findViewById(R.id.submit).performClick();
        // the server's answer comes as a dialog (after the launch's update offer and the login sheet)
        AppTests.await(() -> !StandInServer.feedback().isEmpty() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().startsWith("Thanks!"));
        // The server records feedback as "userId: content / contact", one entry per send, so a
        // single entry also rules out a double send.
        assertEquals(Collections.singletonList("1001: The music stops after a call / mia@example.com"), StandInServer.feedback());

        // Earlier dialogs were shown first, so the latest one is the answer; the wait above has
        // already proved its message is there.
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) answer.findViewById(R.id.tv_message)).getText().toString().startsWith("Thanks! Feedback #1 received"));
        // Confirming the answer finishes the feedback screen.
        answer.findViewById(R.id.btn_positive).performClick();
        assertTrue(screen.isFinishing());
    }
}

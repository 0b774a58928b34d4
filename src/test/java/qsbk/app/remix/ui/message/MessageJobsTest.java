/*
 * Checks the message list as each user sees it: a comment one account makes shows in the list of
 * the video's author, and the operator's notice in that list opens the feedback screen.
 * FeedScreens.logIn switches accounts, and openMessages opens the list directly, not through the
 * main screen.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.CommentActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.feedback.FeedbackActivity;

/** The message list, opened as its push notification opens it: what a comment says, and the way to feedback. */
@RunWith(AppRunner.class)
public class MessageJobsTest {

    private static MessageActivity openMessages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        // Built on its own, it lists the messages of whichever account is logged in at that
        // moment.
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    @Test
    public void aCommentShowsItsTextToTheAuthor() {
        // Sam comments on the first hot video, Leo's
        FeedScreens.logIn("13800000004");
        MainActivity main = FeedScreens.openMain();
        FeedScreens.shownVideo(main).getView().findViewById(R.id.ll_comment).performClick();
        // The comment screen starts after the tap is handled, so the test waits until it is
        // queued.
        AppTests.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CommentActivity comments = AppTests.next(main);
        EditText box = comments.findViewById(R.id.comment);
        box.setText("Great moves");
        comments.findViewById(R.id.send).performClick();
        // An emptied box is taken to mean the comment was sent.
        AppTests.await(() -> box.length() == 0);

        // 13800000002 is user 1002, the author of the first hot video, so the comment should reach
        // this account's list.
        FeedScreens.logIn("13800000002");
        MessageActivity messages = openMessages();
        AppTests.await(() -> AppTests.texts(messages).contains("Great moves"));
    }

    @Test
    public void theOperatorsNoticeLeadsToFeedback() {
        FeedScreens.logIn("13800000001");
        MessageActivity messages = openMessages();
        String notice = "Welcome! Tell us what you think of the app: tap here to send feedback.";
        AppTests.await(() -> AppTests.texts(messages).contains(notice));
        // Taps the list entry that shows the notice's text.
        AppTests.tap(messages, notice);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }
}

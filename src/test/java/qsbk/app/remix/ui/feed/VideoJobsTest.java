/*
 * Tests liking, commenting on and following from the hot feed's first video, and checks that the
 * all-videos screen keeps one feed after it is rebuilt. Each feed test fills main, feed and video
 * through openTheHotFeed, logged in or not, then taps views on the feed page and waits on both the
 * server's records and the screen. The video id is the first key of the server's hot feed, and the
 * test takes that to be the video the page shows. The taps start network work that finishes later,
 * so checks go through AppTests.await.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.CommentActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.server.StandInServer;

/** Jobs 5, 6 and 8 on the hot feed's first video: like it (also logged out, made after login), comment on it, follow its author. */
@RunWith(AppRunner.class)
public class VideoJobsTest {
    /** Seed user Sam (13800000004), who neither likes the first hot video nor follows its author, Leo (1002). */
    private static final long SAM = 1004, LEO = 1002;

    /**
     * Set by openTheHotFeed before any test reads them; JUnit makes a new instance for each test,
     * so nothing carries over between tests.
     */
    private MainActivity main;
    private FeedFragment feed;
    private long video;

    private void logInAndOpenTheHotFeed() {
        FeedScreens.logIn("13800000004");
        openTheHotFeed();
    }

    private void openTheHotFeed() {
        main = FeedScreens.openMain();
        feed = FeedScreens.shownVideo(main);
        // The first key of the server's hot feed, taken to be the video on screen because the app
        // shows the feed in the server's order.
        video = StandInServer.hotFeed().keySet().iterator().next();
    }

    @Test
    public void likeIsRecordedAndCounted() {
        logInAndOpenTheHotFeed();
        TextView count = feed.getView().findViewById(R.id.tv_vote);
        // The seed data gives this video no likes, so a count of exactly 1 after the tap proves
        // one like was recorded.
        assertEquals("0", count.getText().toString());
        feed.getView().findViewById(R.id.ll_vote).performClick();
        // Waiting for the button to be clickable again, as well as for the server record, means
        // the screen has handled the answer before the count is read.
        AppTests.await(() -> StandInServer.likes(SAM, video) && feed.getView().findViewById(R.id.ll_vote).isClickable());
        assertEquals("1", count.getText().toString());
        assertEquals(1, StandInServer.likeCount(video));
        // The vote icon's selected state is how the page marks a liked video.
        assertTrue(feed.getView().findViewById(R.id.iv_vote).isSelected());
    }

    @Test
    public void likeWhileLoggedOutIsMadeAfterLogin() {
        openTheHotFeed();
        feed.getView().findViewById(R.id.ll_vote).performClick();
        // Logged out, the tap does not send a like; it starts the login screen for a result.
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // This logs in on a separate login screen; the result of the original request is then
        // handed back by hand, because Robolectric records results without delivering them.
        FeedScreens.logIn("13800000004");
        // the login screen hands its success back to the main screen, which passes it on to the video
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
        AppTests.await(() -> StandInServer.likes(SAM, video));
        AppTests.await(() -> feed.getView().findViewById(R.id.ll_vote).isClickable());
        assertEquals("1", ((TextView) feed.getView().findViewById(R.id.tv_vote)).getText().toString());
    }

    @Test
    public void commentReachesTheServerAndTheList() {
        logInAndOpenTheHotFeed();
        feed.getView().findViewById(R.id.ll_comment).performClick();
        // The comment screen is started after the tap is handled, so the test waits until it is
        // queued before taking it.
        AppTests.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        CommentActivity comments = AppTests.next(main);
        // the first page (none yet) has come: a page arriving after the comment would replace the list
        AppTests.await(() -> AppTests.texts(comments).contains(comments.getString(R.string.no_comment)));
        EditText box = comments.findViewById(R.id.comment);
        box.setText("Great moves");
        comments.findViewById(R.id.send).performClick();
        // An emptied box with the text now in the list means the send went through and the list
        // was updated.
        AppTests.await(() -> box.length() == 0 && AppTests.texts(comments).contains("Great moves"));
        // The server keeps comments as "userId: text", so SAM (1004) gives "1004: Great moves"; a
        // one-item list also shows it was sent once.
        assertEquals(Collections.singletonList(SAM + ": Great moves"), StandInServer.comments(video));
    }

    @Test
    public void followingTheAuthorShowsOnTheVideo() {
        logInAndOpenTheHotFeed();
        // the follow button comes up once the user acts on the video, e.g. likes it
        feed.getView().findViewById(R.id.ll_vote).performClick();
        View follow = feed.getView().findViewById(R.id.fl_follow);
        AppTests.await(follow::isShown);
        follow.performClick();
        AppTests.await(() -> StandInServer.follows(SAM, LEO));
        // Lets the follow answer reach the screen; after that the follow button is gone and the
        // followed mark shows.
        AppTests.settle();
        assertEquals(View.GONE, follow.getVisibility());
        assertTrue(feed.getView().findViewById(R.id.iv_followed).isShown());
    }

    @Test
    public void allVideosShowsOneFeedAfterTheScreenTurns() {
        // without the mend a second feed is laid over the first once the screen is rebuilt
        ActivityController<AllVideoActivity> all = Robolectric.buildActivity(AllVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllVideoActivity.class)).setup();
        AppTests.settle();
        // Rebuilds the activity as a screen turn does; fragments saved before come back, so adding
        // another one would make the count 2.
        all.recreate();
        AppTests.settle();
        assertEquals(1, all.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> "tag_all_video".equals(f.getTag())).count());
    }
}

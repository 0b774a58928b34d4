/*
 * Drives the app's ways in under AppRunner, which starts a fresh local server and clears the app's
 * singletons before each test, so every test begins like a new process. Each test builds the first
 * activity with Robolectric, follows the intent it starts into the next screen through
 * AppTests.next, and compares what is shown with what the server holds. The "start_page_index"
 * preference picks where the splash leads. Splash ads are fetched on one launch and shown on a
 * later one, so the ad tests first call launchOnceForTheAds and then launch again with the same
 * intent.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.RemixApp;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.server.StandInServer;

/** Job 1: the app starts from its launcher through the splash screen (and its ads) to the hot feed, or from a link; a newer version is offered. */
@RunWith(AppRunner.class)
public class LaunchTest {

    /**
     * Covers a whole cold start: the application object, the hand-over from splash to main screen,
     * and the first video's title against the server's hot feed.
     */
    @Test
    public void launchShowsTheServersFirstHotVideo() {
        // Tinker's application hands the process on to its delegate, which is then the app's controller
        assertTrue(RuntimeEnvironment.getApplication() instanceof RemixApp);
        // assertSame compares identity, so a second RemixApp instance would fail here even if it
        // were equal to the first.
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance().getApplication());

        // a returning user: the start page that goes on to the main screen
        PreferenceUtils.instance().putInt("start_page_index", 2);
        // Action and category match what a home screen sends, so the splash sees an ordinary
        // launch and not a link.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash starts the main screen later rather than in setup, so the test waits for the
        // intent; peek leaves it queued for AppTests.next below.
        AppTests.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = AppTests.next(splash);
        assertTrue(splash.isFinishing());

        // The feed comes over HTTP from the local server, so no video is shown until that reply
        // has been handled.
        AppTests.await(() -> FeedScreens.shownVideo(main) != null);
        // The first value that the server's hotFeed map yields is the title that the first shown
        // video must carry.
        String first = StandInServer.hotFeed().values().iterator().next();
        TextView title = FeedScreens.shownVideo(main).getView().findViewById(R.id.tv_title);
        assertEquals(first, title.getText().toString());
    }

    /**
     * The offer is a DialogFragment tagged "dialog"; once the negative button is tapped, a later
     * main screen must not show it again.
     */
    @Test
    public void aNewerVersionIsOfferedAtLaunchAndNotAgainAfterLater() {
        // the seed's app is 2.1.0, newer than this build
        MainActivity main = FeedScreens.openMain();
        // The fragment can be found by its tag before its Dialog has been created, so both are
        // checked before the dialog is read.
        AppTests.await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        Dialog offer = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The message text comes from the server's version record, not from the app's resources.
        assertEquals("Faster uploads and new filters.", ((TextView) offer.findViewById(R.id.tv_message)).getText().toString());
        AppTests.tap(offer.findViewById(R.id.btn_negative));
        // A second MainActivity in the same test plays the next launch; settle lets its version
        // check run out before the null check.
        MainActivity next = FeedScreens.openMain();
        AppTests.settle();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The first start fetches the splash ads, which the next start shows; returns the launcher's intent. */
    private static Intent launchOnceForTheAds() {
        // Start page 2 sends this first splash on to the main screen, so it finishes instead of
        // waiting on a login.
        PreferenceUtils.instance().putInt("start_page_index", 2);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AppTests.await(first::isFinishing);
        // Taking the intent empties the splash's queue, so the next splash's started intents are
        // its own; the main screen is never built.
        shadowOf(first).getNextStartedActivity(); // the main screen it went on to
        return launcher;
    }

    @Test
    public void aTappedSplashAdOpensWhatItAdvertises() {
        Intent launcher = launchOnceForTheAds();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The skip control is visible here, which shows that the ad fetched on the first launch is
        // on screen.
        assertTrue(splash.findViewById(R.id.tv_ignore).isShown());
        splash.findViewById(R.id.iv_screen).performClick();
        AppTests.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent opened = shadowOf(splash).getNextStartedActivity();
        String target = opened.getComponent().getClassName();
        // The seed's ads can point at any of three targets, so each is accepted with its own
        // payload: the user page of origin id 1001, the web page ending in /web/live_rule, or the
        // live stream of user 1002. The intent's text is the failure message.
        assertTrue(opened.toString(), target.equals(UserPageActivity.class.getName()) && ((User) opened.getSerializableExtra("user")).getOriginId() == 1001
                || target.equals(WebActivity.class.getName()) && opened.getStringExtra("link").endsWith("/web/live_rule")
                || target.equals(LivePullActivity.class.getName()) && "1002".equals(opened.getStringExtra("liveUserId")));
    }

    /**
     * Skipping the ad leads to the login; when the login is cancelled, the splash must finish and
     * start nothing further.
     */
    @Test
    public void aLoginLeftAfterSkippingTheSplashAdIsNotOpenedAgain() {
        // without the mend the splash opened the login again when the user came back from it
        Intent launcher = launchOnceForTheAds();
        // the start page that sends a logged-out user to the login
        PreferenceUtils.instance().putInt("start_page_index", 1);
        // The controller is kept so that the test can drive the splash's lifecycle by hand below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.tv_ignore).performClick();
        AppTests.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The splash is paused and stopped while the login is in front, gets the cancelled result,
        // and is only then restarted and resumed, the same order a device uses.
        controller.pause().stop();
        shadowOf(splash).receiveResult(login, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        AppTests.settle();
        // A null here means that nothing was started after the login, neither a second login nor
        // the main screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLinkOpensItsVideo() {
        // A browsable VIEW intent for this URI is what a browser sends; resolving it through the
        // manifest proves that some activity claims it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("remix://video?video_id=2003")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull(handler);
        // The handler must be exported, since otherwise another app could not start it with this
        // link.
        assertTrue(handler.activityInfo.exported);
        // The intent now names the resolved component, as the system would deliver it; the
        // activity that is built is SchemeRedirectActivity.
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        SchemeRedirectActivity redirect = Robolectric.buildActivity(SchemeRedirectActivity.class, link).setup().get();
        FeedActivity video = AppTests.next(redirect);
        // The text is shown only after the video screen has loaded video 2003 from the server.
        AppTests.await(() -> AppTests.texts(video).contains("Lip sync"));
    }
}

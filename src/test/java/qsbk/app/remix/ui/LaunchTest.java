package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.RemixApp;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.server.StandInServer;

/** Job 1: the app starts from its launcher through the splash screen to the hot feed. */
@RunWith(AppRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheServersFirstHotVideo() {
        // Tinker's application hands the process on to its delegate, which is then the app's controller
        assertTrue(RuntimeEnvironment.getApplication() instanceof RemixApp);
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance().getApplication());

        // a returning user: the start page that goes on to the main screen
        PreferenceUtils.instance().putInt("start_page_index", 2);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AppTests.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = AppTests.next(splash);
        assertTrue(splash.isFinishing());

        AppTests.await(() -> FeedScreens.shownVideo(main) != null);
        String first = StandInServer.hotFeed().values().iterator().next();
        TextView title = FeedScreens.shownVideo(main).getView().findViewById(R.id.tv_title);
        assertEquals(first, title.getText().toString());
    }
}

/*
 * Plays the hot feed's videos against the server's seed: playback and cover on the shown page, a
 * pull-down refresh, a pull-up at the end that loads the next page, and saving a video from
 * ShareActivity. Pages are switched through the VerticalViewPager in the "hot" fragment, and the
 * pulls are made with FeedScreens.drag. The server is changed between steps by
 * StandInServer.publish and FeedScreens.postAs, so only a reload can show the change.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.share.ShareActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.ui.widget.VerticalViewPager;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.server.StandInServer;
import qsbk.app.ye.videotools.utils.MediaProbe;

/**
 * The hot feed's videos from the server: the shown one plays with its cover, a pull-down brings new ones, a pull-up
 * at the end loads more, and one can be saved.
 */
@RunWith(AppRunner.class)
public class FeedMediaTest {

    /**
     * Looked up from the fragment's view on each call, so it always returns that fragment's
     * current player.
     */
    private static VideoPlayerView player(FeedFragment feed) {
        return feed.getView().findViewById(R.id.video_detail);
    }

    @Test
    public void theShownVideoPlaysAndTheOneLeftStops() {
        MainActivity main = FeedScreens.openMain();
        FeedFragment first = FeedScreens.shownVideo(main);
        // Playback starts asynchronously after the page is shown.
        AppTests.await(() -> player(first).isVideoPlaying());
        SimpleDraweeView cover = player(first).findViewById(R.id.cover);
        AppTests.await(() -> cover.getHierarchy().hasImage());
        VerticalViewPager pager = main.getSupportFragmentManager().findFragmentByTag("hot").getView().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        // Both conditions are needed: the shown fragment has changed and its player has started.
        AppTests.await(() -> FeedScreens.shownVideo(main) != first && player(FeedScreens.shownVideo(main)).isVideoPlaying());
        assertFalse(player(first).isVideoPlaying());
    }

    @Test
    public void aPullDownShowsTheServersNewVideo() {
        MainActivity main = FeedScreens.openMain();
        // Published after MainActivity has loaded, so only the refresh can bring this title.
        StandInServer.publish(1002, "Brand new moves");
        // A drag of 400 pixels downward on the top refresher triggers the refresh.
        FeedScreens.drag(main.getSupportFragmentManager().findFragmentByTag("hot").getView().findViewById(R.id.refresher), 400);
        AppTests.await(() -> AppTests.texts(main).contains("Brand new moves"));
    }

    @Test
    public void aPullUpAtTheLastVideoAddsTheNextPage() throws Exception {
        // Mia has blocked Nora, so Nora's feed ends at Leo's "Backstage"
        FeedScreens.postAs("13800000001", String.format(ApiUrls.BLACKLIST_ADD, 1003));
        FeedScreens.logIn("13800000003");
        MainActivity main = FeedScreens.openMain();
        View hot = main.getSupportFragmentManager().findFragmentByTag("hot").getView();
        VerticalViewPager pager = hot.findViewById(R.id.pager);
        // With the block in place the feed holds three videos.
        AppTests.await(() -> pager.getAdapter().getCount() == 3);
        // false skips the smooth scroll, so the last page is current at once.
        pager.setCurrentItem(2, false);
        AppTests.settle();
        // she lifts it: a pull-up at the end finds her older video
        FeedScreens.postAs("13800000001", String.format(ApiUrls.BLACKLIST_DELETE, 1003));
        // A negative distance drags upward on the bottom refresher.
        FeedScreens.drag(hot.findViewById(R.id.refresher_bottom), -300);
        // The next page adds one video: 3 + 1 = 4.
        AppTests.await(() -> pager.getAdapter().getCount() == 4);
    }

    @Test
    public void saveVideoDownloadsItIntoThePhotos() {
        MainActivity main = FeedScreens.openMain();
        FeedScreens.shownVideo(main).getView().findViewById(R.id.iv_share).performClick();
        ShareActivity share = AppTests.next(main);
        AppTests.await(() -> AppTests.texts(share).contains(share.getString(R.string.share_save)));
        AppTests.tap(share, share.getString(R.string.share_save));
        AppTests.await(() -> share.getString(R.string.share_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // Only .mp4 files count, so any other file in the save root is ignored.
        File[] saved = new File(StoragePaths.getSaveRoot()).listFiles(f -> f.getName().endsWith(".mp4"));
        assertEquals(1, saved.length);
        // The probed duration must equal the served video's 8000.
        assertEquals(8000, new MediaProbe(saved[0].getPath()).mDuration);
    }
}

/*
 * Drives the app's music screens under Robolectric against a local test server reached on
 * AppRunner.port: the hot songs list, a song's detail page, the recorder's song row and the music
 * library's banners. Each test opens its screens through the FeedScreens and AppTests helpers,
 * taps views, then waits with AppTests.await for the asynchronous load to show before asserting.
 * The MusicPlayerManager singleton tells which song is playing, and MediaPathUtils tells whether a
 * song's file was saved on the device. Started screens are picked up with AppTests.next, and
 * results go back with LoginScreens.returnResult, innermost screen first.
 */
package qsbk.app.remix.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.MusicLibAdapter;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.login.LoginScreens;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.MusicPlayerManager;

/** The server's songs: previewed from the music library and recorded to from there, used from it to record, and recorded to from the recorder. */
@RunWith(AppRunner.class)
public class MusicJobsTest {
    /**
     * Address of the seeded file of song s1; isLocalMusicExist is checked against it to see that
     * the file of Summer Run was saved.
     */
    private static String songUrl() {
        return "http://127.0.0.1:" + AppRunner.port + "/files/seed-song-s1.mp3";
    }

    /**
     * Set by hotSongs and recorder, so a test can hand a result back to the main screen or take
     * the screen it started next.
     */
    private MainActivity main;

    /** Opens the Music tab's "Hot songs" list with its songs. */
    private MusicListActivity hotSongs() {
        main = FeedScreens.openMain();
        main.findViewById(R.id.tab_music).performClick();
        // The tab loads its lists asynchronously, so the "Hot songs" entry is awaited before it is
        // tapped.
        AppTests.await(() -> AppTests.texts(main).contains("Hot songs"));
        AppTests.tap(main, "Hot songs");
        MusicListActivity songs = AppTests.next(main);
        // Waiting for the first song's name makes sure the rows exist before callers read them
        // with getChildAt.
        AppTests.await(() -> AppTests.texts(songs).contains("Summer Run"));
        return songs;
    }

    /** Opens the recorder from the main screen's record tab. */
    private VideoRecordActivity recorder() {
        main = FeedScreens.openMain();
        main.findViewById(R.id.tab_record).performClick();
        // Nothing is awaited here; each caller waits for the song names it needs.
        return AppTests.next(main);
    }

    @Test
    public void aSongOfTheLibraryPlaysAndIsKept() {
        MusicListActivity songs = hotSongs();
        AppTests.tap(songs, "Summer Run");
        RecyclerView list = songs.findViewById(R.id.recyclerview);
        // loaded, the row's ring gives way to the pause button of a playing song
        AppTests.await(() -> !list.getChildAt(0).findViewById(R.id.progress_view).isShown()
                && shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.iv_music_action)).getDrawable()).getCreatedFromResId() == R.drawable.ic_music_pause);
        // s1 is the id of Summer Run, the first row.
        assertEquals("s1", MusicPlayerManager.getInstance().getMusicId());
        // the song left for another is kept
        AppTests.tap(songs, "Night Lights");
        // Only s1's file is awaited here: switching to s2 must not drop the song already fetched.
        AppTests.await(() -> MediaPathUtils.isLocalMusicExist(songUrl()));
        assertEquals("s2", MusicPlayerManager.getInstance().getMusicId());
        // loaded, its record icon opens the recorder with it
        AppTests.await(() -> !list.getChildAt(1).findViewById(R.id.progress_view).isShown());
        // Child 1 is the second visible row, Night Lights; its record icon is tapped only once its
        // ring is gone.
        AppTests.tap(list.getChildAt(1).findViewById(R.id.iv_record));
        VideoRecordActivity recorder = AppTests.next(songs);
        // The song reaches the recorder as the serialized "music" extra of its intent.
        assertEquals("s2", ((Music) recorder.getIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void aSongUsedFromTheMusicTabOpensTheRecorderWithIt() {
        MusicListActivity songs = hotSongs();
        RecyclerView list = songs.findViewById(R.id.recyclerview);
        AppTests.tap(list.getChildAt(0).findViewById(R.id.iv_music_detail));
        MusicDetailActivity song = AppTests.next(songs);
        AppTests.tap(song, song.getString(R.string.music_detail_choose));
        // The detail page's result closes the song list, whose own result then makes the main
        // screen start the recorder with s1.
        LoginScreens.returnResult(song, songs);
        assertTrue(songs.isFinishing());
        LoginScreens.returnResult(songs, main);
        VideoRecordActivity recorder = AppTests.next(main);
        assertEquals("s1", ((Music) recorder.getIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void aTakeRecordedToASongGoesOnToPublishing() throws InterruptedException {
        FeedScreens.logIn("13800000001");
        VideoRecordActivity recorder = recorder();
        AppTests.await(() -> AppTests.texts(recorder).contains("Summer Run"));
        AppTests.tap(recorder, "Summer Run");
        // Recording starts only once the song's file is on the device, so the take is made over
        // it.
        AppTests.await(() -> MediaPathUtils.isLocalMusicExist(songUrl()));
        View record = recorder.findViewById(R.id.btn_record);
        // held for four seconds: the recorder runs on the system clock, the press is timed on the wall clock
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Thread.sleep(300);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        recorder.findViewById(R.id.btn_done).performClick();
        VideoPublishActivity publish = AppTests.next(recorder);
        @SuppressWarnings("unchecked")
        Video take = ((List<Video>) publish.getIntent().getSerializableExtra("videos")).get(0);
        assertEquals("s1", take.song_data.id);
        // The button was held for four seconds; a floor of 3000 ms leaves room for the time lost
        // when recording starts and stops.
        assertTrue(take.videoDuration >= 3000);
    }

    @Test
    public void twoMusicBannersTakeTurns() {
        // without the mend the banners' first turn re-sent a message still in use and the app crashed
        ArrayList<MusicBanner> banners = new ArrayList<>();
        // Two banners that open music lists l1 and l2, both showing the same picture from the test
        // server.
        for (String lib : new String[]{"l1", "l2"}) {
            MusicBanner banner = new MusicBanner();
            banner.redirect_id = lib;
            banner.redirect_type = "music_list";
            banner.pic_url = "http://127.0.0.1:" + AppRunner.port + "/files/seed-banner-m1.jpg";
            banners.add(banner);
        }
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        // An empty song list leaves the banners as the only content of the adapter.
        MusicLibAdapter adapter = new MusicLibAdapter(screen, new ArrayList<>(), "record");
        adapter.setBannerItems(banners);
        list.setAdapter(adapter);
        screen.setContentView(list);
        // Five seconds of the main looper give the banners time to turn; index 1 shows they moved
        // off the first banner.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, ((ViewPager) list.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void theBannersOfAClosedMusicLibraryStopTurning() {
        // without the mend the closed library's banners went on turning, holding on to it
        VideoRecordActivity recorder = recorder();
        recorder.findViewById(R.id.ll_choose_music).performLongClick();
        // The library is built from the intent the recorder started, under a controller, so the
        // test can take it through its lifecycle.
        ActivityController<MusicLibActivity> library = Robolectric.buildActivity(MusicLibActivity.class, shadowOf(recorder).getNextStartedActivity()).setup();
        AppTests.await(() -> library.get().findViewById(R.id.view_pager) != null);
        ViewPager pager = library.get().findViewById(R.id.view_pager);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        // Pause, stop and destroy are run in the order the platform uses for closing a screen.
        library.pause().stop().destroy();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // Seven more seconds with the index still at 1 show that the pager did not turn after the
        // library was destroyed.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aSongHeldInTheRecorderOpensItsPageWithoutChoosingIt() {
        // without the mend, letting go of the held song also chose it
        VideoRecordActivity recorder = recorder();
        AppTests.await(() -> AppTests.texts(recorder).contains("Night Lights"));
        // Settling lets the rows be laid out, so the view holder at position 2 exists.
        AppTests.settle();
        View row = ((RecyclerView) recorder.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(2).itemView;
        TextView name = row.findViewById(R.id.tv_music_name);
        assertEquals("Night Lights", name.getText().toString());
        // The press is stamped with the uptime clock that ShadowLooper advances, so the one-second
        // idle below counts as the length of the hold.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Letting go 1000 ms after the press makes the touch a long hold and not a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTests.settle();
        assertEquals(MusicDetailActivity.class.getName(), shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
        // The row's selected state shows whether the recorder took the song as its choice.
        assertFalse("the held song was chosen", name.isSelected());
    }
}

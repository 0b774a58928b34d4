/*
 * Drives the main screen's entries and the upload service against the local server that AppRunner
 * starts for each test. Users log in through LoginScreens or FeedScreens with seed phone numbers.
 * Other users act by calling the server directly through FeedScreens.postAs, as if from another
 * phone. Drafts come either from a recording made through the UI or from files written under
 * StoragePaths.getDraftVideoRoot and saved into AppController's draft cache before the main screen
 * opens. Each test follows started intents with AppTests.next and checks both what the screens
 * show and the state of the server.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixintui.pushsdk.PushSdkApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.pay.ui.WithdrawActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Draft;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.login.LoginScreens;
import qsbk.app.remix.ui.message.MessageDrawerActivity;
import qsbk.app.remix.ui.share.ShareActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.server.StandInServer;

/** The main screen's entries: the messages tab with its unread count, drafts, withdraw, and deleting one's video from the hot feed. */
@RunWith(AppRunner.class)
public class MainScreenTest {

    /** Another phone: Mia logs in and follows Sam, through the server's own calls. */
    private static void miaFollowsSam() throws IOException, JSONException {
        // The follow is posted as the account with that phone number for user 1004, so the server
        // already holds it when the push below announces it.
        FeedScreens.postAs("13800000001", ApiUrls.USER_FOLLOW_NEW, "f_source", "2", "f_uid", "1004");
    }

    @Test
    public void unreadMessagesShowOnTheMessagesTabWhichOpensThem() throws Exception {
        // The logged-in account is the one being followed, so the follow is its own unread
        // message.
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000004");
        miaFollowsSam();
        // the push service tells the app, which counts it on the tab
        PushSdkApi.deliverMessage(main, "{\"unread_count\":1,\"message\":\"Mia followed you\",\"type\":\"user_follow\"}", null);
        TextView unread = main.findViewById(R.id.message_unread);
        AppTests.await(unread::isShown);
        // The badge shows the unread_count of 1 taken from the push payload.
        assertEquals("1", unread.getText().toString());

        main.findViewById(R.id.tab_message).performClick();
        // The badge is hidden as soon as the tab opens, before the message list has loaded.
        assertFalse(unread.isShown());
        // Follow notices are grouped under a summary row that names the follower.
        AppTests.await(() -> AppTests.texts(main).contains("Mia and others"));
        AppTests.tap(main, "Mia and others");
        MessageDrawerActivity follows = AppTests.next(main);
        AppTests.await(() -> AppTests.texts(follows).contains("Mia") && AppTests.texts(follows).contains("followed you"));
    }

    @Test
    public void aRecordingSavedAsDraftIsInTheDraftsFromTheMainScreen() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_record).performClick();
        VideoRecordActivity recorder = AppTests.next(main);
        // The music choices load before "Original sound" can be tapped; choosing it records
        // without music.
        AppTests.await(() -> AppTests.texts(recorder).contains("Original sound"));
        AppTests.tap(recorder, "Original sound");
        // nothing recorded yet: no Done, Delete or hint
        assertFalse(recorder.findViewById(R.id.btn_done).isShown() || recorder.findViewById(R.id.iv_delete).isShown()
                || recorder.findViewById(R.id.long_pressed_tips).isShown());
        View record = recorder.findViewById(R.id.btn_record);
        // The arguments are down time 0, event time 0, the action, x 1, y 1 and meta state 0; only
        // DOWN followed by UP matters to the button.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppTests.settle(); // held for two seconds
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Done appears only once a take exists, so pressing it here also checks that the hold
        // above recorded something.
        recorder.findViewById(R.id.btn_done).performClick();
        // the publish screen keeps a new recording as a draft by itself
        VideoPublishActivity publish = AppTests.next(recorder);
        // The count must be exactly 1, this recording alone, before the publish screen is left.
        AppTests.await(() -> AppController.getInstance().getCachedDraftVideoCount() == 1);
        publish.findViewById(R.id.btn_next).performClick(); // the cover button takes the take's frame
        AppTests.settle();

        // The drafts tab is opened from the same main screen, so DraftActivity reads the cache
        // that the publish screen wrote.
        main.findViewById(R.id.tab_draft).performClick();
        DraftActivity drafts = AppTests.next(main);
        RecyclerView list = drafts.findViewById(R.id.recyclerview);
        // The adapter fills after the drafts have been read, so its count is awaited rather than
        // read at once.
        AppTests.await(() -> list.getAdapter().getItemCount() == 1);
        // the draft opens on a second publish screen, drawing the icons that the first one shows too
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The explicit type argument names the screen that is expected, since the result is not
        // assigned.
        AppTests.<VideoPublishActivity>next(drafts);
        AppTests.settle();
    }

    @Test
    public void withdrawOpensFromItsEntryWithTheUsersCoupons() {
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000001");
        // The user behind phone number 13800000001 is logged in before the withdraw entry is
        // opened, so the coupon total below belongs to that user.
        main.findViewById(R.id.tab_withdraw).performClick();
        WithdrawActivity withdraw = AppTests.next(main);
        // Mia received 300 from Sam and 120 from Nora (seed)
        assertTrue(AppTests.texts(withdraw).contains(withdraw.getString(R.string.pay_withdraw_coupon, 420)));
    }

    @Test
    public void ownVideoDeletedFromTheHotFeedLeavesIt() {
        // Leo, author of the hot feed's first video
        FeedScreens.logIn("13800000002");
        MainActivity main = FeedScreens.openMain();
        // The titles are copied before the delete, so the list keeps the order from before it:
        // index 0 is the shown video and index 1 is the one expected next.
        ArrayList<String> titles = new ArrayList<>(StandInServer.hotFeed().values());
        FeedScreens.shownVideo(main).getView().findViewById(R.id.iv_share).performClick();
        ShareActivity share = AppTests.next(main);
        // The delete entry is found by its string resource, so the tap follows the app's own
        // label.
        AppTests.tap(share, share.getString(R.string.share_delete_works));
        AppTests.settle();
        // Deleting asks for confirmation first; the positive button sends the delete to the
        // server.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppTests.await(share::isFinishing);
        // The server's feed no longer holds the first title once the share screen has finished.
        assertFalse(StandInServer.hotFeed().containsValue(titles.get(0)));

        // The share screen's result goes back to the main screen, which must then show the second
        // title in place of the deleted video.
        LoginScreens.returnResult(share, main);
        AppTests.await(() -> FeedScreens.shownVideo(main) != null
                && titles.get(1).equals(((TextView) FeedScreens.shownVideo(main).getView().findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void draftsWithoutMusicAreAllInTheDrafts() throws IOException {
        // without the mend a draft with no music left the draft box empty
        FeedResponse cached = new FeedResponse(new ArrayList<>());
        for (long id = 1; id <= 2; id++) {
            // Files clip1 and clip2 go under the draft root; mkdirs is needed because a fresh test
            // storage may not have that folder yet.
            File clip = new File(StoragePaths.getDraftVideoRoot(), "clip" + id);
            clip.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(clip)) {
                // Three bytes give each clip a length of 3, so the draft records a real, non-zero
                // size.
                out.write(new byte[]{1, 2, 3});
            }
            Video video = Video.newInstance(id);
            video.draft = new Draft("d" + id, clip.getPath(), clip.length());
            cached.feeds.add(video);
        }
        // The cache is written before the main screen opens, so the drafts screen reads both
        // videos on its first load.
        AppController.getInstance().saveVideosToDraftCache(cached);
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_draft).performClick();
        DraftActivity drafts = AppTests.next(main);
        AppTests.settle();
        // Both drafts must be listed, so the count is 2 and not 0.
        assertEquals(2, ((RecyclerView) drafts.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void anUploadRedeliveredAfterItFinishedIsNotQueuedAgain() {
        // without the mend the system's redelivery queued the finished upload again, and the queue stuck on it
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric this only queues the service intent on the application's shadow; the
        // next line takes it from there.
        UploadService.startActionUploadVideo(app, 7, "done");
        // Only create is run, so the test can deliver the start command itself with the flags it
        // needs.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create();
        // START_FLAG_REDELIVERY marks the intent as one the system resends after the service was
        // killed; 1 is the start id.
        service.startCommand(Service.START_FLAG_REDELIVERY, 1);
        AppTests.settle();
        // After the redelivered command has been handled, the upload queue must hold no waiting or
        // running task.
        assertTrue(UploadManager.getInstance().isNoWaitingOrUploadingTask());
        // Destroying the service ends its lifecycle inside this test.
        service.destroy();
    }
}

/*
 * Drives jobs on user pages: editing a profile, changing an avatar through the gallery or the
 * camera, blocking a user, and opening one's own videos. Each result is checked in two places, the
 * local server's JSON record of the user and AccountManager's cached user. menuEntry opens a
 * page's popup, whose one entry tv_blacklist reads as edit on one's own page and as block on
 * another's; openNorasEditor relies on this to start EditActivity. onServer reads one field from
 * the server so that a test can wait until the app's change has reached it.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.feed.UserVideoActivity;
import qsbk.app.remix.ui.login.LoginScreens;
import qsbk.app.remix.ui.search.SearchUserActivity;
import qsbk.app.remix.ui.search.SearchUserTest;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.server.StandInServer;

/** Jobs on user pages: editing one's own profile and avatar, blocking another user. */
@RunWith(AppRunner.class)
public class ProfileJobsTest {

    /** Opens the page's menu (shown once the page has loaded) and returns its one entry. */
    private static TextView menuEntry(UserPageActivity page) {
        // The menu button is hidden until the page has loaded, so the helper waits before clicking
        // it.
        View menu = page.findViewById(R.id.ic_setting);
        AppTests.await(menu::isShown);
        menu.performClick();
        // The popup is read from the application shadow's latest popup window; the same view id
        // carries either label.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_blacklist);
    }

    /** A field of the server's record of the user. */
    private static String onServer(long user, String field) {
        // A missing field or bad JSON becomes an AssertionError, so the test fails there and
        // callers need no throws clause.
        try {
            return new JSONObject(StandInServer.user(user)).getString(field);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs Nora in and opens her profile editor from her own page; returns her page (the editor is started next). */
    private static UserPageActivity openNorasEditor() {
        MainActivity main = LoginScreens.openMain();
        // User 1003 logs in, the same id that the tests read with onServer.
        LoginScreens.logIn(main, "13800000003");
        main.findViewById(R.id.tab_me).performClick();
        UserPageActivity page = AppTests.next(main);
        TextView edit = menuEntry(page);
        // The edit label shows that this is the user's own page, since another's page shows the
        // block label instead.
        assertEquals(page.getString(R.string.user_edit), edit.getText().toString());
        edit.performClick();
        return page;
    }

    @Test
    public void editedNicknameAndIntroReachTheServerAndTheApp() {
        UserPageActivity page = openNorasEditor();
        EditActivity editor = AppTests.next(page);

        // each field is saved when the user leaves it
        EditText nick = editor.findViewById(R.id.et_nick_name);
        EditText intro = editor.findViewById(R.id.et_description);
        // Giving the intro focus takes it off the nickname, which saves the nickname.
        nick.requestFocus();
        nick.setText("Nora Lee");
        intro.requestFocus();
        intro.setText("Sings in the rain");
        // Focusing the nickname again takes focus off the intro, which saves it; without this step
        // only the nickname would reach the server.
        nick.requestFocus();
        // Both fields must be in server record 1003 before the app's copy of the user is checked.
        AppTests.await(() -> "Nora Lee".equals(onServer(1003, "name")) && "Sings in the rain".equals(onServer(1003, "intro")));
        AppTests.settle();
        User me = AccountManager.getInstance().getUser();
        assertEquals("Nora Lee", me.name);
        assertEquals("Sings in the rain", me.intro);

        // back on the own page, which shows the new name
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // The editor's result goes back to the page, which then shows the new name.
        LoginScreens.returnResult(editor, page);
        AppTests.settle();
        assertTrue(AppTests.texts(page).contains("Nora Lee"));
    }

    @Test
    public void avatarPickedFromTheGalleryIsCroppedAndUploaded() throws IOException {
        EditActivity editor = AppTests.next(openNorasEditor());
        // Tapping the avatar opens a dialog with album and camera choices.
        editor.findViewById(R.id.iv_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        // the gallery hands back the picture the user picked
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // A 300 by 200 PNG in the cache dir stands as the picked picture; its file URI is the
        // result's data.
        File photo = new File(editor.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // the crop screen, which the system must find to start
        assertNotNull(editor.getPackageManager().resolveActivity(shadowOf(editor).peekNextStartedActivity(), 0));
        // The crop screen is built from the intent that the editor started with the picked
        // picture.
        Activity crop = AppTests.next(editor);
        AppTests.settle();
        // The crop library's own done button ends the crop.
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        AppTests.await(crop::isFinishing);
        // The crop's result goes back to the editor, which then uploads the cropped avatar.
        LoginScreens.returnResult(crop, editor);
        // The server's headurl changes to an avatar file for user 1003 once the upload has
        // arrived.
        AppTests.await(() -> onServer(1003, "headurl").contains("/files/avatar-1003-"));
        AppTests.settle();
        // The app's cached user must carry the same URL that the server stored.
        assertEquals(onServer(1003, "headurl"), AccountManager.getInstance().getUser().headurl);
    }

    @Test
    public void avatarTakenWithTheCameraIsCroppedAfterTheEditorIsRecreated() {
        // without the mend the recreated editor had lost where the camera put the photo
        ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, shadowOf(openNorasEditor()).getNextStartedActivity()).setup();
        editor.get().findViewById(R.id.iv_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.takephoto).performClick();
        // EXTRA_OUTPUT is where the camera is told to write the photo; the recreated editor must
        // still know it.
        Uri photo = shadowOf(editor.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // the system recreates the editor while the camera is open
        EditActivity recreated = editor.recreate().get();
        // The result carries no data, as with a camera that writes to EXTRA_OUTPUT, so the editor
        // can only use the URI it kept.
        shadowOf(recreated).callOnActivityResult(HeaderHelper.REQUEST_CAPTURE, Activity.RESULT_OK, null);
        // The crop must start on the same URI that was handed to the camera.
        assertEquals(photo, shadowOf(recreated).getNextStartedActivity().getData());
    }

    @Test
    public void blockedUserIsInTheServersAndTheAppsBlacklist() {
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000001");
        // SearchUserTest's helpers open the search screen from the main screen and run the query.
        SearchUserActivity search = SearchUserTest.open(main);
        SearchUserTest.search(search, "Sam");
        AppTests.await(() -> AppTests.texts(search).contains("Sam"));
        AppTests.settle();
        search.findViewById(R.id.ll_user).performClick();
        UserPageActivity page = AppTests.next(search);
        TextView block = menuEntry(page);
        // On another user's page the one menu entry offers to block.
        assertEquals(page.getString(R.string.blacklist_add), block.getText().toString());
        block.performClick();
        AppTests.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The server records that user 1001 now blocks user 1004.
        AppTests.await(() -> StandInServer.blocks(1001, 1004));
        AppTests.settle();
        // The same popup entry now offers to unblock, which shows that the app has taken in the
        // block.
        assertEquals(page.getString(R.string.blacklist_delete), block.getText().toString());

        // the blacklist, from the main screen's settings
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        // The blacklist is opened from the settings of the same main screen, so it reads the state
        // after the block.
        settings.findViewById(R.id.tv_blacklist).performClick();
        BlacklistActivity blacklist = AppTests.next(settings);
        AppTests.await(() -> AppTests.texts(blacklist).contains("Sam"));
    }

    @Test
    public void ownFirstVideoOpensBesideOwnLiveStream() {
        // without the mend Leo, who is live, got his own live room for his first video
        MainActivity main = LoginScreens.openMain();
        LoginScreens.logIn(main, "13800000002");
        main.findViewById(R.id.tab_me).performClick();
        UserPageActivity page = AppTests.next(main);
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // Adapter position 1 is passed on as video position 0, so the list has one row ahead of
        // the videos.
        AppTests.await(() -> list.findViewHolderForAdapterPosition(1) != null);
        AppTests.settle();
        AppTests.tap(list.findViewHolderForAdapterPosition(1).itemView);
        Intent started = shadowOf(page).getNextStartedActivity();
        // The video opens in UserVideoActivity, not in the user's live room.
        assertEquals(UserVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("position", -1));
    }
}

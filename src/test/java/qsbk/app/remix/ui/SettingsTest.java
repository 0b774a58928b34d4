/*
 * Opens SettingActivity from MainActivity's setting tab and checks three things: the data saving
 * switch toggles its preference, a failed update download is reported, and a drag in the account
 * list does not switch accounts. The update test serves a truncated APK from a local HttpServer
 * and runs UpdateService by hand. The account test logs in two users first, so the list has two
 * rows and the second user is current.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.net.update.UpdateService;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.login.LoginScreens;
import qsbk.app.remix.util.AccountManager;

/** Settings from the main screen: the data saving switch, the account list and the app update. */
@RunWith(AppRunner.class)
public class SettingsTest {

    @Test
    public void dataSavingTurnsOffAndOnAtATap() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        View saving = settings.findViewById(R.id.iv_save_traffic_mode);
        // A default of true means the switch starts on when the preference is unset.
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        AppTests.touch(settings, saving);
        assertFalse(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        AppTests.touch(settings, saving);
        // The default here is false, so reading true proves the value was written back, not
        // defaulted.
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", false));
    }

    @Test
    public void updateDownloadCutOffIsReportedAsFailed() throws Exception {
        // Without the mend an update download whose connection drops partway is offered for install as a broken APK.
        HttpServer apks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apks.createContext("/app.apk", exchange -> {
            // A length of 0 makes the body chunked. Throwing after 1000 bytes leaves the body
            // unterminated, so the client sees the connection end early.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped"); // the server closes the connection mid-body
        });
        apks.start();
        MainActivity main = LoginScreens.openMain();
        UpdateService.startService(main, "http://127.0.0.1:" + apks.getAddress().getPort() + "/app.apk");
        // Under Robolectric startService only queues the intent, so the service is built from that
        // intent and given a start command with flags 0 and start id 1.
        UpdateService update = Robolectric.buildService(UpdateService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stops itself once the download ends, whether it succeeded or failed.
        AppTests.await(() -> shadowOf(update).isStoppedBySelf());
        // Stops the server with no delay, after the service is done with it.
        apks.stop(0);
        // The download failure is reported as a toast.
        assertEquals(main.getString(R.string.net_download_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScrollStartingOnAnotherAccountDoesNotSwitchToIt() {
        // without the mend the list's taking over the finger counts as a tap and switches to Mia
        FeedScreens.logIn("13800000001");
        // The second login is the current account, user 1002, while the first stays in the list.
        FeedScreens.logIn("13800000002");
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        settings.findViewById(R.id.tv_account_manage).performClick();
        AccountManageActivity accounts = AppTests.next(settings);
        RecyclerView list = accounts.findViewById(R.id.recyclerview);
        AppTests.settle();
        View mia = list.getChildAt(0);
        assertEquals("Mia", ((TextView) mia.findViewById(R.id.name)).getText().toString());
        long t = SystemClock.uptimeMillis();
        // The centre of the first row in the list's own coordinates, so the touch starts on that
        // account.
        float x = mia.getX() + mia.getWidth() / 2f, y = mia.getY() + mia.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move of 100 pixels within 20 ms goes past the touch slop, so the list takes the
        // gesture as a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + 100, 0));
        AppTests.settle();
        // The current user stays 1002, so the scroll did not switch accounts.
        assertEquals(1002, AccountManager.getInstance().getUserId());
    }
}

package qsbk.app.remix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.login.LoginScreens;

/** Settings from the main screen: the data saving switch. */
@RunWith(AppRunner.class)
public class SettingsTest {

    /** A finger's tap on the middle of the view, given to the screen's window. */
    private static void tap(SettingActivity settings, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        AppTests.settle();
    }

    @Test
    public void dataSavingTurnsOffAndOnAtATap() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        View saving = settings.findViewById(R.id.iv_save_traffic_mode);
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        tap(settings, saving);
        assertFalse(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        tap(settings, saving);
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", false));
    }
}

package qsbk.app.remix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void dataSavingTurnsOffAndOnAtATap() {
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_setting).performClick();
        SettingActivity settings = AppTests.next(main);
        View saving = settings.findViewById(R.id.iv_save_traffic_mode);
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        AppTests.touch(settings, saving);
        assertFalse(PreferenceUtils.instance().getBoolean("save_traffic_mode", true));
        AppTests.touch(settings, saving);
        assertTrue(PreferenceUtils.instance().getBoolean("save_traffic_mode", false));
    }
}

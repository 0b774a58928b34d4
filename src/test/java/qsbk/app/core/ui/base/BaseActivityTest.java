/*
 * Checks BaseActivity's template hooks and UI helpers through TestActivity. TestActivity records
 * the order of getLayoutId, initView and initData, and inflates core_webview_activity, which
 * contains the tv_title and iv_up views the tests use. The remaining tests cover the title and up
 * button, the saving dialog, and recreating the only screen while AppServices has a restart
 * pending.
 */
package qsbk.app.core.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import qsbk.app.core.R;
import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    public static class TestActivity extends BaseActivity {
        final List<String> calls = new ArrayList<>();
        boolean titleViewFoundInInitView;

        @Override
        protected int getLayoutId() {
            calls.add("getLayoutId");
            return R.layout.core_webview_activity;
        }

        @Override
        protected void initView() {
            calls.add("initView");
            // Shows that the layout is already inflated by the time initView runs.
            titleViewFoundInInitView = findViewById(R.id.tv_title) != null;
            setUp();
        }

        @Override
        protected void initData() {
            calls.add("initData");
        }
    }

    @Test
    public void onCreateSetsTheLayoutThenCallsInitViewThenInitData() {
        // Calling only create() means onCreate alone runs, so all three hooks must fire from it.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().get();

        assertEquals(3, activity.calls.size());
        assertEquals("getLayoutId", activity.calls.get(0));
        assertEquals("initView", activity.calls.get(1));
        assertEquals("initData", activity.calls.get(2));
        assertTrue(activity.titleViewFoundInInitView);
    }

    @Test
    public void titleGoesToTheTitleViewAndUpButtonGoesBack() {
        // setup() takes the activity through to visible, so its views can take clicks.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        activity.setTitle("Rules");
        assertEquals("Rules", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        activity.findViewById(R.id.iv_up).performClick();
        // Clicking the up view finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingDialogShowsTheMessageAndHides() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        activity.showSavingDialog("Saving");
        // Robolectric keeps the most recently shown dialog, which is the saving dialog here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

        activity.hideSavingDialog();
        // Hiding acts on the same dialog instance that was shown.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rotatingWithARestartPendingKeepsTheAppAlive() {
        // Without the mend, rotating the only screen after a patch awaits a restart kills the app in front of the user.
        ReflectionHelpers.setStaticField(AppServices.class, "sInstance", null); // a new process: no screens counted yet
        AppServices.init(RuntimeEnvironment.getApplication(), 1, "key", "test");
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
        // The flag is raised after the screen is up, so the teardown done by recreate sees a
        // restart pending.
        AppServices.getInstance().setRestart(true);

        // Destroys the only open screen and builds a new one. The process has to stay alive
        // through this.
        screen.recreate();

        // ShadowProcess records any kill of this process's own pid.
        assertFalse("the app process was killed", ShadowProcess.wasKilled(Process.myPid()));
    }
}

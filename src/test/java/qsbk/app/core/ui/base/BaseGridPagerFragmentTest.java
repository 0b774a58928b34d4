/*
 * Checks BaseGridPagerFragment through Pager, which supplies two Page tabs labelled One and Two
 * and opens on index 1. start() attaches the pager to a plain FragmentActivity and runs pending
 * work so the tabs and pages exist. The tests check the tab views, the selected state when a tab
 * is tapped, and that onActivityResult reaches only the page on screen.
 */
package qsbk.app.core.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qsbk.app.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseGridPagerFragmentTest {

    public static class Page extends BaseGridPagerFragment.BaseTabClickFragment {
        /**
         * -1 means the page has not received an activity result.
         */
        int lastRequestCode = -1;

        @Override
        protected int getLayoutId() {
            // The page's own views are never checked, so any core layout can be inflated here.
            return R.layout.core_saving_dialog;
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
        }

        @Override
        public void onTabClick() {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            lastRequestCode = requestCode;
        }
    }

    public static class Pager extends BaseGridPagerFragment {
        /**
         * Kept in fields so the tests can inspect each page after the pager has shown it.
         */
        final Page first = new Page();
        final Page second = new Page();

        @NonNull
        @Override
        protected BaseFragment[] getTabFragments() {
            // The order matches getTabStrings: index 0 is One and index 1 is Two.
            return new BaseFragment[]{first, second};
        }

        @NonNull
        @Override
        protected String[] getTabStrings() {
            return new String[]{"One", "Two"};
        }

        @Override
        protected int defaultShowPage() {
            return 1;
        }
    }

    private Pager start() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Pager pager = new Pager();
        // commitNow adds the pager synchronously, so its view exists before the looper is idled.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        // Lets the pager lay out and add its pages.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    @Test
    public void opensOnTheDefaultPageAndATabTapShowsItsPage() {
        Pager pager = start();

        // One tab text view exists for each label.
        assertEquals(2, pager.mTvTabs.length);
        assertEquals("Two", pager.mTvTabs[1].getText().toString());
        assertEquals(1, pager.mViewPager.getCurrentItem());
        assertTrue(pager.mLlTabs[1].isSelected());

        // Tapping tab 0 moves the ViewPager and moves the selection from tab 1 to tab 0.
        pager.mLlTabs[0].performClick();

        assertEquals(0, pager.mViewPager.getCurrentItem());
        assertTrue(pager.mLlTabs[0].isSelected());
        assertFalse(pager.mLlTabs[1].isSelected());
    }

    @Test
    public void activityResultReachesOnlyTheShownPage() {
        Pager pager = start();

        // The current item is 1, so only the second page gets the request code.
        pager.onActivityResult(1004, 1006, null);

        assertEquals(1004, pager.second.lastRequestCode);
        assertEquals(-1, pager.first.lastRequestCode);
    }
}

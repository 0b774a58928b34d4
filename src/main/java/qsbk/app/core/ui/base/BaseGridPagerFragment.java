/*
 * Builds a row of equal-width tab titles above a ViewPager and keeps the two in step. initView
 * inflates one tab per title from getTabStrings. initData then takes the pages from
 * getTabFragments and sends both tab clicks and page changes through selectTab, which marks
 * exactly one tab as selected, before it opens the default page. initData reads mLlTabs, which
 * initView fills, so initView must run first. Activity results and hide/show changes go on to the
 * page that is currently shown, looked up through the child fragment manager.
 */
package qsbk.app.core.ui.base;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.R;

/**
 * A pager of tab fragments under a row of tab titles. The titles are built from getTabStrings,
 * one per fragment of getTabFragments; a tap on a title shows its page. The page first shown is
 * defaultShowPage.
 */
public abstract class BaseGridPagerFragment extends BaseFragment implements View.OnClickListener {

    protected ViewPager mViewPager;
    /**
     * One container per title, indexed like the pages; mTvTabs holds each container's text view at
     * the same index.
     */
    protected LinearLayout[] mLlTabs;
    protected TextView[] mTvTabs;
    protected ImageView ivBg;

    /**
     * Pages in tab order; tabs and pages share indices, so there must be as many pages as titles.
     */
    private BaseFragment[] mFragments;

    @Override
    protected int getLayoutId() {
        return R.layout.core_fragment_grid_pager;
    }

    @NonNull
    protected abstract BaseFragment[] getTabFragments();

    @NonNull
    protected abstract String[] getTabStrings();

    protected int defaultShowPage() {
        return 0;
    }

    @Override
    protected void initView() {
        ivBg = (ImageView) findViewById(R.id.iv_bg);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        LinearLayout tabs = (LinearLayout) findViewById(R.id.ll_tabs);
        String[] titles = getTabStrings();
        mLlTabs = new LinearLayout[titles.length];
        mTvTabs = new TextView[titles.length];
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < titles.length; i++) {
            // Inflated against the row but not attached, so the layout params come out as
            // LinearLayout.LayoutParams for the cast below.
            LinearLayout tab = (LinearLayout) inflater.inflate(R.layout.core_item_grid_pager_tab, tabs, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
            // Zero width with weight 1 shares the row equally: with three titles each tab takes a
            // third.
            lp.width = 0;
            lp.weight = 1;
            tabs.addView(tab, lp);
            mLlTabs[i] = tab;
            mTvTabs[i] = (TextView) tab.findViewById(R.id.tv_tab);
            mTvTabs[i].setText(titles[i]);
        }
    }

    @Override
    protected void initData() {
        mFragments = getTabFragments();
        for (LinearLayout tab : mLlTabs) {
            tab.setOnClickListener(this);
        }
        // Keeps every page alive, so switching tabs never recreates one; with four pages the limit
        // is four.
        mViewPager.setOffscreenPageLimit(mFragments.length);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when no fragment carries its tag yet, so
                // after a restore the pager may show a restored instance rather than this array
                // entry.
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }
        });
        // Swipes and tab clicks both end here, so the highlight follows the page however it
        // changed.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        int page = defaultShowPage();
        // An out-of-range default falls back to the first page: with three pages, 5 or -1 both
        // give 0.
        if (page < 0 || page >= mFragments.length) {
            page = 0;
        }
        // Setting the item the pager already holds, such as 0 on first setup, need not fire
        // onPageSelected, so the next line marks the tab directly.
        mViewPager.setCurrentItem(page, false);
        selectTab(page);
    }

    private void selectTab(int position) {
        // Both the container and its text get the state, so selectors on either can style the
        // current tab.
        for (int i = 0; i < mLlTabs.length; i++) {
            mLlTabs[i].setSelected(i == position);
            mTvTabs[i].setSelected(i == position);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before initView has built the tabs are ignored.
        if (mLlTabs == null) {
            return;
        }
        for (int i = 0; i < mLlTabs.length; i++) {
            // Compared by identity with the containers, which are the views that carry this
            // listener.
            if (mLlTabs[i] == v) {
                // Scrolls with animation; onPageSelected then updates the highlight.
                mViewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * The fragment shown at the position: the one the pager added (it may have been restored by
     * the fragment manager), or the one made for it.
     */
    protected Fragment getFragmentFromViewPagerAdapter(int position) {
        // Null until initView and initData have run, or for a position outside the pages.
        if (mViewPager == null || mFragments == null || position < 0 || position >= mFragments.length) {
            return null;
        }
        FragmentManager fm = getChildFragmentManager();
        // FragmentPagerAdapter tags its fragments with this prefix plus the pager id and the
        // position, so this finds the instance actually attached, including a restored one.
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
        // The fallback entry may not be added yet, which is why callers check isAdded.
        return fragment != null ? fragment : mFragments[position];
    }

    /**
     * Results come back to the shown page only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mViewPager != null) {
            // Only the current page receives the result; other pages never see it.
            Fragment fragment = getFragmentFromViewPagerAdapter(mViewPager.getCurrentItem());
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The shown page hears when this pager is hidden or shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mViewPager != null) {
            Fragment fragment = getFragmentFromViewPagerAdapter(mViewPager.getCurrentItem());
            if (fragment != null && fragment.isAdded()) {
                fragment.onHiddenChanged(hidden);
                // When shown again, the page is also marked visible to the user; when hidden, only
                // onHiddenChanged is passed on.
                if (!hidden) {
                    fragment.setUserVisibleHint(true);
                }
            }
        }
    }

    /**
     * A page that reacts when its tab is tapped again.
     */
    public static abstract class BaseTabClickFragment extends BaseFragment {

        public abstract void onTabClick();
    }
}

/*
 * Two-tab grid pager: tab 0 is RecommendVideoFragment and tab 1 is NewestFragment, titled by
 * matching string resources in the same order. newInstance stores a starting page in defaultPage,
 * and defaultShowPage hands it back to the base pager.
 */
package qsbk.app.remix.ui.feed;

import android.support.annotation.NonNull;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.remix.R;

public class AllVideoFragment extends BaseGridPagerFragment {

    /**
     * Stays 0 unless setPage is called; being a plain field, not an argument, it returns to 0 when
     * the system recreates the fragment.
     */
    int defaultPage = 0;

    public AllVideoFragment() {

    }

    public static AllVideoFragment newInstance(int page) {
        AllVideoFragment allVideoFragment = new AllVideoFragment();
        allVideoFragment.setPage(page);
        return allVideoFragment;
    }

    @NonNull
    @Override
    protected BaseFragment[] getTabFragments() {
        // Index order must match getTabStrings, since position i of each array describes the same
        // tab.
        return new BaseFragment[]{new RecommendVideoFragment(), new NewestFragment()};
    }

    @NonNull
    @Override
    protected String[] getTabStrings() {
        return new String[]{getString(R.string.recommend), getString(R.string.grid_pager_new)};
    }

    public void setPage(int page) {
        this.defaultPage = page;
    }

    @Override
    protected int defaultShowPage() {
        return defaultPage;
    }
}

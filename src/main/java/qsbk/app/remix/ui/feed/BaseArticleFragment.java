/*
 * Abstract base for paged video feeds; the only thing it adds to BaseVideoFragment is building the
 * pager adapter as a VideoFeedPagerAdapter over the inherited mItems list, using the
 * FragmentManager it is given.
 */
package qsbk.app.remix.ui.feed;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.ui.adapter.VideoPagerAdapter;
import qsbk.app.remix.ui.adapter.VideoFeedPagerAdapter;

public abstract class BaseArticleFragment extends BaseVideoFragment implements ViewPager.OnPageChangeListener, EmptyPlaceholderView.EmptyClickListener {

    @Override
    protected VideoPagerAdapter createAdapter(FragmentManager fm) {
        return new VideoFeedPagerAdapter(fm, mItems);
    }


}

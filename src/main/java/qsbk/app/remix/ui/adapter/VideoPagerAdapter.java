/*
 * Serves as the base pager for video lists, leaving each page's fragment to subclasses. A null
 * list counts as zero pages. Every page is rebuilt on each data change, and an
 * IllegalStateException raised while a page is destroyed is logged instead of thrown.
 */
package qsbk.app.remix.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

import qsbk.app.remix.model.Video;

/**
 * Video翻页基类Adapter.
 */
public abstract class VideoPagerAdapter extends FragmentStatePagerAdapter {
    protected List<Video> mItems;

    public VideoPagerAdapter(final FragmentManager fm, final List<Video> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        try {
            // The exception is swallowed so that tearing down a page cannot crash the pager.
            super.destroyItem(container, position, object);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, even
        // pages whose video did not change.
        return POSITION_NONE;
    }
}

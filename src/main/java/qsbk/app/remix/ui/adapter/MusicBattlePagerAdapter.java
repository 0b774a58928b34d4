/*
 * Shows a flat video list as pages of pairs: page n builds one battle fragment from items 2n and
 * 2n+1, and the page count is half the base adapter's count, rounded down.
 */
package qsbk.app.remix.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.MusicBattlePagerFragment;

public class MusicBattlePagerAdapter extends VideoPagerAdapter {

    public MusicBattlePagerAdapter(FragmentManager manager, List<Video> items) {
        super(manager, items);
    }

    @Override
    public Fragment getItem(int position) {
        return MusicBattlePagerFragment.newInstance(mItems.get(position * 2), mItems.get(position * 2 + 1), position);
    }

    @Override
    public int getCount() {
        return super.getCount() / 2;
    }
}

/*
 * Supplies one FeedFragment per position, built from the video list inherited from
 * VideoPagerAdapter.
 */
package qsbk.app.remix.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.FeedFragment;

public class VideoFeedPagerAdapter extends VideoPagerAdapter {

    public VideoFeedPagerAdapter(FragmentManager manager, List<Video> items) {
        super(manager, items);
    }

    @Override
    public Fragment getItem(int position) {
        Video video = null;
        // Positions past the end of the list get a fragment for a placeholder video with id 0
        // instead of failing.
        if (position < mItems.size()) {
            video = mItems.get(position);
        }
        return FeedFragment.newInstance(video == null ? Video.newInstance(0l) : video, position);
    }

}

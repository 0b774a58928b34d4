/*
 * Pages through the videos of one song in a swipeable detail view. loadData first fills the list
 * from the shared temporary feed cache and jumps to the tapped position; with no cache it forces a
 * refresh. Requests carry a page number, the song id and a "last" cursor. Refresh resets both to
 * the start and load-more advances the page. Each success replaces the list on page 1 or appends
 * otherwise, then moves the cursor.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class MusicVideoFragment extends BaseArticleFragment {
    private int mIndex = 1;
    private long mLast = 0;
    private String mSongId;
    private String mTag;

    public static Fragment newInstance(int position, int page, long last, String songId, String tag) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("page", page);
        args.putLong("last", last);
        args.putString("songId", songId);
        args.putString("tag", tag);
        MusicVideoFragment fragment = new MusicVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void loadData() {
        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt("position", 0);
            mIndex = args.getInt("page", 1);
            mLast = args.getLong("last", 0);
            mSongId = args.getString("songId");
            mTag = args.getString("tag");
        }
        ArrayList<Video> cache = AppController.getInstance().getTempCachedFeeds();

        //show cache first
        if (cache != null) {
            mItems.addAll(cache);
            notifyDataSetChanged();
            // The cursor from the intent is replaced by the id of the last cached video, so paging
            // continues after what is already shown.
            mLast = getLastArticleTimestamp();
            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
                // Top pull-to-refresh is allowed only on the first item and the bottom pull only
                // on the last. For example, with 10 cached videos and position 9, only the bottom
                // pull is on.
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom.setEnabled(mPosition >= mViewPager.getAdapter().getCount() - 1);
                checkLoadMore(mPosition);
            }
        } else {
            forceRefresh();
        }
    }

    @Override
    protected String getRequestUrl() {
        // A tag of "hot" in any letter case picks the hot endpoint; any other tag picks the new
        // one.
        return mTag.equalsIgnoreCase("hot") ? ApiUrls.MUSIC_DETAIL_HOT_VIDEO : ApiUrls.MUSIC_DETAIL_NEW_VIDEO;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mIndex++;
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // Page 1 means a refresh, so the old list is dropped before new items are added.
        if (mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }
        List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // An empty or missing feed list clears hasMore, which ends paging.
        hasMore = (feedList != null && feedList.size() > 0);
        if (hasMore) {
            mItems.addAll(feedList);
            notifyDataSetChanged();
        }
        long last = response.getSimpleDataLong("last");
        // A positive server cursor wins; otherwise the last video's id is used. For example, last
        // 0 and a final video id of 5021 gives 5021, or 0 when the list is empty.
        if (last > 0) {
            mLast = last;
        } else {
            mLast = getLastArticleTimestamp();
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        params.put("song_id", mSongId);
        return params;
    }

    /**
     * Returns the id of the last video, or 0 when the list is empty, the last entry is null or its
     * id is not positive.
     */
    private long getLastArticleTimestamp() {
        if (mItems != null && mItems.size() > 0) {
            Video tmpArticle = mItems.get(mItems.size() - 1);
            if (null != tmpArticle && tmpArticle.id > 0) {
                return tmpArticle.id;
            }
        }
        return 0;
    }
}

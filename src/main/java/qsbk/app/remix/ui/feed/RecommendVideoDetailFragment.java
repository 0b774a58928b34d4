/*
 * Shows recommended videos in a swipeable detail pager. It starts from the shared temporary feed
 * cache at the tapped position, or forces a refresh without a cache. Requests carry only a page
 * number, fixed count and recommend values, and coordinates when both are known; there is no
 * cursor. The page for load-more is derived from the last page that arrived successfully.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class RecommendVideoDetailFragment extends BaseArticleFragment {
    private int mIndex = 1;
    // Last page whose items were received; the next load-more asks for the page after it.
    private int mLoadedIndex;
    private String mUrl;
    private String lat, lon;


    public static RecommendVideoDetailFragment newInstance(String url, int position, int page, String
            lat, String
                                                                   lon) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("position", position);
        args.putInt("page", page);
        // Coordinates are stored only when both are present; getRequestParams applies the same
        // rule before sending them.
        if (lat != null && lon != null) {
            args.putString("lat", lat);
            args.putString("lon", lon);
        }

        RecommendVideoDetailFragment fragment = new RecommendVideoDetailFragment();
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
            mUrl = args.getString("url");
            mPosition = args.getInt("position", 0);
            mIndex = args.getInt("page", 1);
            // The page the list was opened at counts as already loaded, so the first load-more
            // asks for the next one.
            mLoadedIndex = mIndex;
            lat = args.getString("lat");
            lon = args.getString("lon");
        }
        ArrayList<Video> cache = AppController.getInstance().getTempCachedFeeds();

        //show cache first
        if (cache != null) {
            mItems.addAll(cache);
            notifyDataSetChanged();
            // Top refresh is enabled only on the first item and the bottom pull only on the last.
            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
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
        return mUrl;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // This builds on the last loaded page instead of incrementing mIndex, so a failed
        // load-more retries the same page. Opened at page 3, load-more asks for 4; if that fails,
        // the next try asks for 4 again.
        mIndex = mLoadedIndex + 1;
    }

    @Override
    protected void setRefreshRequestParams() {
        // mLoadedIndex is left alone here and only moves when the reply arrives.
        mIndex = 1;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // Recorded before anything else so a successful page, even an empty one, becomes the base
        // for the next load-more.
        mLoadedIndex = mIndex;
        if (mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }
        String title = response.getSimpleDataStr("title");
        if (!TextUtils.isEmpty(title)) {
            PreferenceUtils.instance().putString("newest_title", title);
        }
        List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // An empty or missing feed list clears hasMore, which ends paging.
        hasMore = (feedList != null && feedList.size() > 0);
        if (hasMore) {
            mItems.addAll(feedList);
            notifyDataSetChanged();
        }

    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + mIndex);

        if (lat != null && lon != null) {
            params.put("lat", lat);
            params.put("lon", lon);
        }
        // The count and recommend values are fixed and sent with every request.
        params.put("count", "10");
        params.put("recommend", "0");
        return params;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

}

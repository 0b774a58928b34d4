/*
 * Shows videos from a given feed URL in a swipeable detail pager and loads further pages from the
 * server. It starts from the shared temporary feed cache at the tapped position, or forces a
 * refresh when there is no cache. The follow feed (ApiUrls.FOLLOWVIDEO) and every other URL keep
 * separate cursors in the app-wide params map under "follow" and "newest". Load-more reads those
 * back, so this fragment shares its cursor with any screen writing the same keys.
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
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class NewestDetailFragment extends BaseArticleFragment {
    private String mUrl;
    private int mIndex = 1;
    private long mLast = 0;

    public static NewestDetailFragment newInstance(String url, int position, int page, long last) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("position", position);
        args.putInt("page", page);
        args.putLong("last", last);
        NewestDetailFragment fragment = new NewestDetailFragment();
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
            mLast = args.getLong("last", 0);
        }
        ArrayList<Video> cache = AppController.getInstance().getTempCachedFeeds();

        //show cache first
        if (cache != null) {
            mItems.addAll(cache);
            notifyDataSetChanged();
            // For the follow feed the cursor passed in from the intent is kept; other feeds
            // restart it from the id of the last cached video.
            if (!mUrl.equals(ApiUrls.FOLLOWVIDEO)) {
                mLast = getLastArticleTimestamp();
            }
            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
                // Top refresh is enabled only on the first item and the bottom pull only on the
                // last one.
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
        mIndex++;
        // Load-more takes the cursor from the shared params map rather than this fragment's field,
        // so it continues from whichever screen stored it last.
        if (mUrl.equals(ApiUrls.FOLLOWVIDEO)) {
            mLast = AppController.getInstance().getLongValueParam("follow");
        } else {
            mLast = AppController.getInstance().getLongValueParam("newest");
        }
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // Page 1 means a refresh, so the old list is cleared before the new items go in.
        if (mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }
        String title = response.getSimpleDataStr("title");
        if (!TextUtils.isEmpty(title)) {
            // A non-empty title is stored under "newest_title", the key the newest list reads for
            // its header.
            PreferenceUtils.instance().putString("newest_title", title);
        }
        List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // An empty or missing feed list clears hasMore, which stops further paging.
        hasMore = (feedList != null && feedList.size() > 0);
        if (hasMore) {
            mItems.addAll(feedList);
            notifyDataSetChanged();
        }
        long last = response.getSimpleDataLong("last");
        //判断是否关注请求
        if (mUrl.equals(ApiUrls.FOLLOWVIDEO)) {
            mLast = last;
            AppController.getInstance().getParamsMap().put("follow", mLast);
        } else {
            if (last > 0) {
                mLast = last;
            } else {
                mLast = getLastArticleTimestamp();
            }
            AppController.getInstance().getParamsMap().put("newest", mLast);
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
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

    @Override
    public void onPause() {
        super.onPause();

    }

}

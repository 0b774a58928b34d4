/*
 * Pages through the videos the grid left in the app controller's temporary cache, opening at the
 * tapped index. Further data comes from the ALPHA endpoint through a score cursor. A refresh sends
 * "inc" with the first item's score and prepends the results; a load-more sends "desc" with the
 * last item's score and appends them. The order and score from the arguments only seed the fields;
 * the score is replaced by the last cached item's score straight away, and the setters overwrite
 * both before each request.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

/**
 * 首页宫格视频详情
 * ---- 先展示临时缓存的列表数据，再按需请求更多
 */
public class HotGridDetailFragment extends BaseArticleFragment {

    private String mOrder;
    private long mScore;

    public static Fragment newInstance(int position, String order, long score) {
        Bundle params = new Bundle();
        params.putInt("position", position);
        params.putLong("score", score);
        params.putString("order", order);
        HotGridDetailFragment fragment = new HotGridDetailFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    protected void loadData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPosition = bundle.getInt("position", 0);
            mOrder = bundle.getString("order");
            mScore = bundle.getLong("score", 0);
        }
        // The same list the grid stored is read here, so the pages match the grid's contents and
        // order.
        ArrayList<Video> items = AppController.getInstance().getTempCachedFeeds();
        if (items != null) {
            mItems.addAll(items);
            notifyDataSetChanged();

            mScore = getLastArticleScore();

            // A negative position leaves the pager on its default page and skips the pull and
            // load-more setup.
            if (mPosition < 0)
                return;
            mViewPager.setCurrentItem(mPosition);

            mSwipeRefreshLayout.setEnabled(mPosition == 0);
            mSwipeRefreshLayoutBottom.setEnabled(mPosition >= mViewPager.getAdapter().getCount() - 1);
            checkLoadMore(mPosition);
        } else {
            forceRefresh();
        }
    }

    private long getFirstArticleScore() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(0);
            // Returns 0 when the list is empty, the first item is null, or its score is not
            // positive.
            if (video != null && video.score > 0) {
                return video.score;
            }
        }
        return 0;
    }

    private long getLastArticleScore() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.score > 0) {
                return video.score;
            }
        }
        return 0;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mOrder = "desc";
        mScore = getLastArticleScore();
    }

    @Override
    protected void setRefreshRequestParams() {
        mOrder = "inc";
        mScore = getFirstArticleScore();
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.HOT_ALPHA;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        hasMore = videos != null && videos.size() > 0;
        if (hasMore) {
            if ("inc".equals(mOrder)) {
                // New items go in front of the existing ones instead of replacing them.
                mItems.addAll(0, videos);
            } else {
                mItems.addAll(videos);
            }
            notifyDataSetChanged();
        }
        // After any incremental load the pager scrolls to the first page, even when nothing new
        // arrived.
        if ("inc".equals(mOrder)) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("score", mScore + "");
        params.put("order", mOrder);
        return params;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

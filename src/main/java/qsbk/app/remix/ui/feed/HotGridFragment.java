/*
 * Shows hot videos as a grid, cached under "hot_grid_cache". A refresh sends "inc" with score 0,
 * clears the list, stores the raw response and records the time; a load-more sends "desc" with a
 * score cursor. The cursor is the server's "score" value when positive, otherwise the last item's
 * score. The grid reloads on resume after a pause and on visibility changes, but only while
 * visible and when it is empty or its last refresh is over an hour old. A tap hands the list to
 * the app controller and opens HotGridDetailActivity with request 1004.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppHelper;

/**
 * 首页宫格视频列表
 */
public class HotGridFragment extends BaseDiscoverFragment implements EmptyPlaceholderView.EmptyClickListener {

    private String mOrder = "inc";
    private long mScore = 0;
    /**
     * Stays 0 until the first successful refresh, so the one-hour check cannot trigger before
     * then.
     */
    private long mLastRefreshTime = 0;
    private boolean mPause;

    @Override
    protected String getTitle() {
        return AppController.getAppContext().getString(R.string.hot_grid_choice);
    }

    @Override
    protected String getDataCacheKey() {
        return "hot_grid_cache";
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mOrder = "desc";
        mScore = getLastArticleScore();
    }

    @Override
    protected void setRefreshRequestParams() {
        mOrder = "inc";
        mScore = 0;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.HOT_ALPHA;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        if (mOrder.equals("inc")) {
            mItems.clear();
            // The adapter is told about the clear before the insert, so new items are inserted
            // from index 0.
            mAdapter.notifyDataSetChanged();
            mLastRefreshTime = System.currentTimeMillis();
            // The raw response is stored under the same key that getDataCacheKey returns.
            AppController.getInstance().saveToACache("hot_grid_cache",
                    response.response);
        }
        List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        hasMore = videos != null && videos.size() > 0;
        if (hasMore) {
            int size = mItems.size();
            mItems.addAll(videos);
            // Example: 20 existing items and 10 new ones notify an insert at 20 with count 10.
            mAdapter.notifyItemRangeInserted(size, videos.size());
        } else {
            // The "no more" toast appears only when a bottom pull produced the empty result.
            if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                ToastUtils.Short(R.string.no_more_content);
            }
        }

        // This cursor is also passed to the detail screen as its starting score.
        long remoteScore = response.getSimpleDataLong("score");
        if (remoteScore > 0)
            mScore = remoteScore;
        else
            mScore = getLastArticleScore();
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("score", mScore + "");
        params.put("order", mOrder);
        return params;
    }

    private long getFirstArticleScore() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(0);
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
    public void onResume() {
        super.onResume();
        // mPause is set only in onPause, so the first resume does not reload and later resumes
        // may.
        if (mPause) {
            reload();
        }
        mPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        reload();
    }

    private void reload() {
        // Reloads only while visible, and only when the list is empty or the last refresh is
        // stale.
        if (isVisibleToUser() && (mItems.isEmpty() || isLastRefreshIntervalOverOneHour())) {
            forceRefresh();
        }
    }

    private boolean isLastRefreshIntervalOverOneHour() {
        // One hour is 3,600,000 ms, and the comparison is strict.
        return mLastRefreshTime > 0 && System.currentTimeMillis() - mLastRefreshTime > 1000 * 60 * 60;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004 && resultCode == 1005) {
            if (data != null) {
                Video deleteArticle = (Video) data.getSerializableExtra("deleteArticle");
                if (deleteArticle != null) {
                    int pos = mItems.indexOf(deleteArticle);
                    if (pos != -1) {
                        mItems.remove(pos);
                        mAdapter.notifyItemRemoved(pos);
                        // Positions from the removed index onward are rebound because the items
                        // after it moved up by one.
                        mAdapter.notifyItemRangeChanged(pos, mAdapter.getItemCount());
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a second rapid tap so two detail screens are not opened.
        if (AppHelper.isFastDoubleClick())
            return;

        // The detail activity and fragment read this list back through getTempCachedFeeds.
        AppController.getInstance().setTempCachedFeeds(mItems);
        // The stats event reports "0" as the user when there is no token, otherwise the user id,
        // followed by the video id, the source "videolist" and the position.
        StatsAgent.onEvent(getActivity(), "video_click_source",
                TextUtils.isEmpty(AppServices.getInstance().getUserInfoProvider().getToken()) ? "0" : AppServices.getInstance().getUserInfoProvider().getUserId() + "", mItems.get(position).id + "", "videolist", position + "");

        Intent intent = new Intent();
        intent.setClass(getActivity(), HotGridDetailActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("order", mOrder);
        intent.putExtra("score", mScore);
        AppHelper.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
    }

    @Override
    protected boolean hideRecommendIcon() {
        return true;
    }
}

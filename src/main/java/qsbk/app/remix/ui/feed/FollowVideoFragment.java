package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.MainActivity;

/**
 * Feed of followed users: an optional live block (mStreams) followed by a video block (mFeeds),
 * each led by a header item; mItems is always rebuilt as mStreams then mFeeds, so positions in
 * mItems map directly onto those two lists.
 */
public class FollowVideoFragment extends BaseDiscoverFragment implements EmptyPlaceholderView.EmptyClickListener,
        MainActivity.TabClickListener {
    private static final String TAG = FollowVideoFragment.class.getSimpleName();
    protected ArrayList<Video> mStreams = new ArrayList<>();//正在直播的视频组
    protected ArrayList<Video> mFeeds = new ArrayList<>();//关注的视频组
    public static final String FOLLOW_VIDEO_CACHE_KEY = "follow_video_cache";
    private int mIndex = 1;
    private long mLast = 0;
    private long mScore = 0;
    private long mLastVisibleUserId;

    @Override
    protected void initData() {
        tvTitle.setVisibility(View.VISIBLE);
        super.initData();
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header items span the full row; every other item takes one column.
                return mItems.get(position).id == Video.ID_TAB_LIVE || mItems.get(position).id == Video.ID_TAB_VIDEO ? COLUMN_NUM : 1;
            }
        });
        // Remembered so onResume can detect an account switch and drop the previous user's feed.
        mLastVisibleUserId = AccountManager.getInstance().getUserId();
        forceRefresh();
    }

    @Override
    protected String getTitle() {
        return AppController.getAppContext().getString(R.string.grid_pager_follow);
    }

    @Override
    protected String getDataCacheKey() {
        return FOLLOW_VIDEO_CACHE_KEY;
    }

    @Override
    public void loadCache() {
        // Skips the cache when logged out, so one user's cached feed is not shown on the login
        // placeholder.
        if (checkNetworkandLoginError())
            return;
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setEnabled(true);
        mEmpty.hide();
        FeedResponse response = AppController.getInstance().getCachedVideos(getDataCacheKey());
        if (response != null && response.feeds != null && response.feeds.size() > 0) {
            // Cache restores only the video block, with its header, so streams start empty until
            // the first network response.
            mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));
            mFeeds.addAll(response.feeds);
            mItems.addAll(mFeeds);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoad() {
        if (checkNetworkandLoginError())
            return;
        super.onLoad();
    }

    @Override
    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty_followed_message);
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Page 1 is reserved for refresh; the first load-more always asks for page 2 or later.
        if (mIndex == 1)
            mIndex++;
        mLast = AppController.getInstance().getLongValueParam("follow");
        // While videos are still arriving, score is -1; only when no videos have come back yet
        // does the request page streams by the score of the last real stream.
        if (mFeeds.isEmpty()) {
            if (mStreams.isEmpty()) {
                mScore = 0;
            } else {
                int index = mStreams.size() - 1;
                // Skips the trailing filler item, whose score is not a real stream score.
                if (mStreams.get(index).id == Video.ID_EMPTY_ARTICLE)
                    index -= 1;
                mScore = mStreams.get(index).score;
            }
        } else {//视频没到底，还在加载之中
            mScore = -1;
        }
    }

    @Override
    protected void setRefreshRequestParams() {
        // Refresh restarts paging from scratch; onRequestSuccess treats index 1 as "replace
        // everything".
        mIndex = 1;
        mLast = 0;
        mScore = 0;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.FOLLOW_LIVE_VIDEO;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // On refresh all three lists are cleared before the new data is appended.
        if (mIndex == 1) {
            mStreams.clear();
            mFeeds.clear();
            mItems.clear();
            mAdapter.notifyDataSetChanged();
        }
        List<Video> streams = response.getListResponse("stream", new TypeToken<List<Video>>() {});
        List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {});
        boolean hasStream = false;
        if (streams != null && streams.size() > 0) {
            hasStream = true;
        }
        boolean hasFeed = false;
        if (videos != null && videos.size() > 0) {
            hasFeed = true;
        }

        if (hasStream) {
            // The first batch of streams gets the live header, and the highest score seen is
            // stored for later unread checks.
            if (mStreams.isEmpty()) {
                mStreams.add(Video.newInstance(Video.ID_TAB_LIVE));
                if (PreferenceUtils.instance().getLong("follow_live_newest_score", 0) < streams.get(0).score) {
                    PreferenceUtils.instance().putLong("follow_live_newest_score", streams.get(0).score);
                }
            } else {//之前已经加载过了
                int index = mStreams.size() - 1;
                // The filler added after the last batch is removed before appending, or it would
                // sit between real streams.
                if (mStreams.get(index).id == Video.ID_EMPTY_ARTICLE) {
                    mStreams.remove(index);
                }
            }
            mStreams.addAll(streams);
            // The header plus streams must fill whole rows of two columns; for example, a header
            // and 3 streams give 4 items, so a filler is added to make 5, letting the full-width
            // video header start on a new row.
            if (mStreams.size() % 2 == 0) {//补0
                mStreams.add(Video.newInstance(Video.ID_EMPTY_ARTICLE));
            }
        }
        if (hasFeed) {
            if (mFeeds.isEmpty()) {
                mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));
                if (PreferenceUtils.instance().getLong("follow_video_newest_id", 0) < videos.get(0).id) {
                    PreferenceUtils.instance().putLong("follow_video_newest_id", videos.get(0).id);
                }
            }
            mFeeds.addAll(videos);
        }
        AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, response.response);

        // An empty stream batch together with an empty feed batch marks the end of paging.
        hasMore = hasStream || hasFeed;
        if (hasMore) {
            int start = mItems.size();
            mItems.clear();
            mItems.addAll(mStreams);
            mItems.addAll(mFeeds);
            // Only pure video appends go at the end of the list, so a range insert is exact; any
            // stream change shifts positions and needs a full refresh.
            if (hasFeed && !hasStream) {
                mAdapter.notifyItemRangeInserted(start, videos.size());
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            if (mSwipeRefreshLayout.isRefreshing() && (mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)) {
                ToastUtils.Short(R.string.no_more_content);
            }
        }

        // Unread counters are reset only after a successful refresh, not after load-more.
        if (mIndex == 1) {//刷新成功则清空未读数
            PreferenceUtils.instance().putInt("follow_video_unread", 0);
            PreferenceUtils.instance().putInt("follow_live_unread", 0);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing())
                ((MainActivity) activity).updateFollowVideoUnread(View.GONE);
        }

        mLast = response.getSimpleDataLong("last");
        // The cursor is also stored globally so setLoadMoreRequestParams and the detail screen
        // continue from the same point.
        AppController.getInstance().getParamsMap().put("follow", mLast);
        mIndex++;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last", mLast + "");
        params.put("page", mIndex + "");
        params.put("score", mScore + "");
        return params;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkNetworkandLoginError())
            return;
        if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
            mLastVisibleUserId = AccountManager.getInstance().getUserId();
            // Clearing the cache on an account switch keeps the old user's feed from returning
            // through loadCache.
            AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, "");
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            forceRefresh();
        } else if (mItems != null && mItems.isEmpty()) {
            forceRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004) {
            if (resultCode == 1005 && data != null) {
                Video cachedVideo = (Video) data.getSerializableExtra("deleteArticle");
                if (cachedVideo != null) {
                    int index = mItems.indexOf(cachedVideo);
                    if (index != -1) {
                        mItems.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        // Rebinds the following items so their positions stay current after the
                        // removal.
                        mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount());
                    }
                }
            } else if (resultCode == 1006 && isVisible()) {
                int firstItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + firstItemPosition + ", lastItemPosition: " + lastItemPosition +
                        ", cachePosition: " + cachePosition);
                // Converts a position in the video list into an adapter position: skip the stream
                // block and the video header, so with 5 stream items, video 3 lands at 3 + 5 + 1 =
                // 9.
                final int listPosition = cachePosition + mStreams.size() + 1;
                // The list is rebuilt and scrolled only when the video last viewed in detail is
                // off screen.
                if (listPosition < firstItemPosition || listPosition > lastItemPosition) {
                    ArrayList<Video> tempCachedVideos = AppController.getInstance().getTempCachedFeeds();
                    if (tempCachedVideos != null) {
                        mFeeds.clear();
                        mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));
                        mFeeds.addAll(tempCachedVideos);
                        mItems.clear();
                        mItems.addAll(mStreams);
                        mItems.addAll(mFeeds);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(listPosition);
                    // The second notify runs after the scroll has been laid out, so items at the
                    // new position are bound again.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (requestCode == 1009 && resultCode == Activity.RESULT_OK && data != null) {
            String liveStreamId = data.getStringExtra("liveStreamId");
            long status = data.getIntExtra("liveStatus", -1);
            if (!TextUtils.isEmpty(liveStreamId) && status == 0) {
                //下线
                for (int i = 0; i < mStreams.size() && i < mItems.size(); i++) {
                    Video video = mStreams.get(i);
                    if (video != null && liveStreamId.equals(video.stream_id)) {
                        //删除item,一个数据中两个地方都删除
                        mStreams.remove(i);
                        mItems.remove(i);
                        // After removal, the filler is toggled to keep the block at an odd count,
                        // matching the padding rule in onRequestSuccess.
                        int itemCount = mStreams.size() - 1;
                        if (mStreams.get(itemCount).id == Video.ID_EMPTY_ARTICLE) {
                            //移除假的Video
                            mStreams.remove(itemCount);
                            mItems.remove(itemCount);
                        } else {
                            Video newVideo = Video.newInstance(Video.ID_EMPTY_ARTICLE);
                            //添加假的Video垫在直播项后面
                            mItems.add(mStreams.size(), newVideo);
                            mStreams.add(newVideo);
                        }
                        // If only the live header is left, the whole stream block is dropped.
                        if (mStreams.size() == 1) {//只剩直播标题
                            mStreams.clear();
                            mItems.remove(0);
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                return;
            }
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            forceRefresh();
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (!AppHelper.isLogin()) {
                AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, "");
                mFeeds.clear();
                mStreams.clear();
                mItems.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTabClick() {
        if (checkNetworkandLoginError())
            return;
        int videoUnReadCount = PreferenceUtils.instance().getInt("follow_video_unread", 0);
        int liveUnReadCount = PreferenceUtils.instance().getInt("follow_live_unread", 0);
        if (videoUnReadCount > 0 || liveUnReadCount > 0) {
            forceRefresh();
        }
        super.onTabClick();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when the fragment is visible to the user and has no items.
        if ((hidden || !isVisibleToUser() || !checkNetworkandLoginError()) && isVisibleToUser() && mItems.isEmpty()) {
            forceRefresh();
        }
    }

    /**
     * Returns true when logged out; it then hides the list, shows the network or login
     * placeholder, and disables pull-to-refresh.
     */
    private boolean checkNetworkandLoginError() {
        boolean error = false;
        if (AppHelper.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mItems != null && !mItems.isEmpty()) {
                mEmpty.hide();
            }
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            if (mEmpty.showIfNetworkNotWell(getActivity(), this) ||
                    mEmpty.showIfUserNotLogin(R.string.follow_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setEnabled(false);
            error = true;
        }
        return error;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (AppHelper.isFastDoubleClick()) {//快速点击两次
            return;
        }
        // Positions below mStreams.size() belong to the live block, including its header and
        // filler.
        if (position < mStreams.size()) {//视频直播点击
            AppServices.getInstance().getUserInfoProvider().toLive(getActivity(), mStreams.get(position), view, "followlist", position, 1009);
        } else if (!mFeeds.isEmpty()) {//关注视频点击
            // The header is skipped, so the detail screen receives only real videos, and its
            // position is rebased to match.
            AppController.getInstance().setTempCachedFeeds(mFeeds.subList(1, mFeeds.size()));
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewestDetailActivity.class);
            intent.putExtra("url", ApiUrls.FOLLOWVIDEO);
            intent.putExtra("position", position - mStreams.size() - 1);
            intent.putExtra("page", mIndex);
            intent.putExtra("last", mLast);
            AppHelper.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
        }
    }
}

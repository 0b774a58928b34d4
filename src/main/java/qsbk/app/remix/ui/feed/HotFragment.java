/*
 * Shows the home feed one video per page in a ViewPager, with a top pull that fetches new videos
 * ("inc") and a bottom pull that loads older ones ("desc"). On load it restores a cached window of
 * videos and the saved page, and asks the server for new videos only when there is no cache or the
 * last successful incremental load is more than a day old. The request-parameter setters write
 * mOrder, mScore and mWeight, which getRequestParams sends and onRequestSuccess branches on.
 * cacheData saves a window of at most 40 videos around the current page, together with the page's
 * index inside that window.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastFactory;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.MainActivity;

/**
 * 首页数据流
 * 配合滑动切屏进行展示
 */
public class HotFragment extends BaseArticleFragment implements MainActivity.TabClickListener {

    /**
     * Cache key for the selected page, stored relative to the start of the cached window so it
     * indexes the list that loadDataIfCached restores.
     */
    private static final String HOT_SELECTED = "hotSelected";

    private static final String LAST_TIME_REQUEST_NEW_VIDEO = "last_time_request_new_video";

    public static final String HOT_CACHE = "hotCache";

    /**
     * Caps how many items are kept on each side of the current page, so the cache holds at most
     * twice this many videos.
     */
    private static final int HOT_CACHE_SIZE = 20;

    private String mOrder = "inc";
    private long mScore = 0;
    private long mWeight = 0;
    /**
     * Index in mItems where the last saved cache window begins; onPageSelected subtracts it so
     * saved positions match the cached list.
     */
    private int mCacheStartPos;
    private int mCacheEndPos;

    private String mVersion = VERSION_CHARLIE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored feed version decides whether incremental loads show the new-video toast; only
        // the default version shows it.
        mVersion = PreferenceUtils.instance().getString(INDEX_VERSION, VERSION_CHARLIE);
    }

    private static final String VERSION_CHARLIE = "charlie";// 首页默认版本
    private static final String INDEX_VERSION = "index_version";

    private static HotFragment mHotFragment = null;

    /**
     * Creates the fragment on first call and then returns the same static instance.
     */
    public static HotFragment singleInstance() {
        if (mHotFragment == null) {
            mHotFragment = new HotFragment();
        }
        return mHotFragment;
    }

    @Override
    protected void loadData() {
        loadDataIfCached();
    }

    /**
     * 加载缓存数据，如果没有则请求服务器
     */
    private void loadDataIfCached() {
        // 加载首页Cache数据
        FeedResponse response = AppController.getInstance().getCachedVideos(HOT_CACHE);
        // A cached window is shown before any network request, so the feed appears at once on
        // start.
        if (response != null && response.feeds != null && response.feeds.size() > 0) {
            // 获取缓存位置信息，因为缓存的数据不一定从头开始，存在中间一段
            mCacheStartPos = 0;
            mCacheEndPos = response.feeds.size();
            mItems.addAll(response.feeds);
            notifyDataSetChanged();

            // 设置当前位置
            mPosition = AppController.getInstance().getACache().getAsInt(HOT_SELECTED, 0);
            mViewPager.setCurrentItem(mPosition);
            mSwipeRefreshLayout.setEnabled(mPosition == 0);
            // The bottom pull is enabled only on the last page, and the top pull only on the
            // first.
            mSwipeRefreshLayoutBottom.setEnabled(mPosition >= mViewPager.getAdapter().getCount() - 1);
            checkLoadMore(mPosition);// 检查是否应该加载
            // 计算上一次触发增量请求的时间差
            long lastRequest = PreferenceUtils.instance().getLong(LAST_TIME_REQUEST_NEW_VIDEO, 0);
            // One day is 86,400,000 ms; within that span the cached feed is kept and no request is
            // made.
            if (System.currentTimeMillis() - lastRequest < 1000 * 60 * 60 * 24) {
                return;// 1天内不触发增量请求
            }
        }

        // When items are already shown and the app controller reports preloaded hot data, the flag
        // is consumed once and the refresh is skipped.
        if (mItems.size() > 0 && AppController.getInstance().isPreloadHotData()) {
            AppController.getInstance().setPreloadHotData(false);
            return;
        }
        forceRefresh();
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.HOT_CHARLIE;
    }

    private boolean loginStateChange = false;

    @Override
    protected void setLoadMoreRequestParams() {
        mOrder = "desc";
        // A login change reported through onActivityResult is consumed by whichever setter runs
        // next, resetting the cursors to 0.
        if (loginStateChange) {
            loginStateChange = false;
            mScore = 0;
            mWeight = 0;
        } else {
            mScore = getLastArticleScore();
            mWeight = getLastArticleWeight();
        }
    }

    @Override
    protected void setRefreshRequestParams() {
        mOrder = "inc";
        mScore = 0;
        if (loginStateChange) {
            loginStateChange = false;
            mWeight = 0;
        } else {
            // Only the first item's weight is sent for a refresh, and score is 0, so the server is
            // asked for what ranks ahead of the current head.
            mWeight = getFirstArticleWeight();
        }
    }

    /**
     * 请求首页数据成功后
     */
    @Override
    protected void onRequestSuccess(ApiResponse response) {
        List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });

        // Only incremental loads under the default version show a toast with the count of new
        // videos.
        if ("inc".equals(mOrder) && mVersion.equals(VERSION_CHARLIE)) {
            // 如果是增量更新，显示增量更新数量
            Context context = AppController.getAppContext();
            int count = response.getSimpleDataInt("count");
            String tips;
            if (count > 0) {
                tips = context.getString(R.string.index_new_video_count, count);
                // The hint counter steps 2 to 1 on the first load with new videos, shows the
                // in-page hint and drops to 0 on the next one, and stays silent after that.
                int showIndexRefreshTips = PreferenceUtils.instance().getInt("show_click_index_tab_to_refresh_tips", 2);
                if (showIndexRefreshTips == 2) {
                    PreferenceUtils.instance().putInt("show_click_index_tab_to_refresh_tips", 1);
                } else if (showIndexRefreshTips == 1) {
                    Activity context1 = this.getActivity();
                    if (context1 != null && !context1.isFinishing()) {
                        final TextView textView = (TextView) context1.findViewById(R.id.tv_tips_new_video);
                        textView.setText(R.string.tips_click_index_tab_to_refresh);
                        textView.setVisibility(View.VISIBLE);
                        textView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }, 5 * 1000);
                        PreferenceUtils.instance().putInt("show_click_index_tab_to_refresh_tips", 0);
                    }
                }
            } else {
                tips = context.getString(R.string.index_new_video_zero);
            }

            Toast message = ToastFactory.makeText(context, tips, Toast.LENGTH_SHORT);
            message.setGravity(Gravity.TOP, 0, DisplayUtils.dp2Px(75));
            message.show();
        }

        // A missing or empty list both count as no more data.
        hasMore = videos != null && videos.size() > 0;

        if (hasMore) {
            if ("inc".equals(mOrder)) {
                // An incremental result replaces the whole list rather than being prepended.
                mItems.clear();
                mItems.addAll(videos);
                updateCheckNewResult();
            } else {
                mItems.addAll(videos);
            }
            notifyDataSetChanged();
            // The cache and the one-day timestamp are refreshed only when videos actually arrived.
            cacheData();
            // 记录上一次增量请求触发的时间
            PreferenceUtils.instance().putLong(LAST_TIME_REQUEST_NEW_VIDEO, System.currentTimeMillis());
        } else {
            if ("inc".equals(mOrder)) updateCheckNewResult();
        }

        // The jump to page 0 happens only while the fragment is in its lifecycle, so a hidden
        // fragment keeps its page.
        if ("inc".equals(mOrder) && isInLifeCircle()) {
            mViewPager.setCurrentItem(0, true);//fragment被隐藏时不需要让切换item
            mLoading = false;
            checkLoadMore(0);
        }

        String version = response.getSimpleDataStr("version");
        // A version from the server that differs from the stored one is saved and triggers another
        // full refresh; a reply without a version keeps the stored one.
        if (version != null && !mVersion.equals(version)) {
            mVersion = version;
            PreferenceUtils.instance().putString(INDEX_VERSION, mVersion);
            forceRefresh();
        }
    }

    /**
     * Clears the unread count, keeps the highest video score seen so far in preferences, and hides
     * the follow-unread badge; the cast needs a MainActivity host.
     */
    private void updateCheckNewResult() {
        // 更新视频未读数目
        PreferenceUtils.instance().putInt("new_video_unread", 0);

        // 更新最新的视频score
        long newestVideoScore = getFirstArticleScore();
        long lastVideoScore = PreferenceUtils.instance().getLong("newest_video_score", 0);
        PreferenceUtils.instance().putLong("newest_video_score", newestVideoScore > lastVideoScore ? newestVideoScore
                : lastVideoScore);

        // 清除关注未读消息数目
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MainActivity) activity).updateFollowVideoUnread(View.GONE);
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        // The numbers are sent as decimal strings, and unlike the grid requests this one also
        // carries weight.
        Map<String, String> params = new HashMap<String, String>();
        params.put("score", mScore + "");
        params.put("order", mOrder);
        params.put("weight", mWeight + "");
        return params;
    }

    /**
     * 找到当前首页第一条Video的权重
     *
     * @return 权重
     */
    public long getFirstArticleWeight() {
        // Returns 0 when the list is empty, the first item is null, or its weight is not positive.
        if (mItems != null && mItems.size() > 0) {

            Video videoFirst = mItems.get(0);
            if (videoFirst != null && videoFirst.weight > 0) {
                return videoFirst.weight;
            }
        }
        return 0;
    }

    /**
     * 找到当前首页最后一条Video的权重
     *
     * @return 权重
     */
    public long getLastArticleWeight() {
        if (mItems != null && mItems.size() > 0) {

            Video videoLast = mItems.get(mItems.size() - 1);
            if (videoLast != null && videoLast.weight > 0) {
                return videoLast.weight;
            }
        }
        return 0;
    }

    /**
     * 找到当前首页Video最大的score
     *
     * @return score
     */
    public long getFirstArticleScore() {
        // Starts from the first item's score and then takes the maximum over all items, so the
        // result is the highest score in the list, not just the first one's.
        long score = 0;
        if (mItems != null && mItems.size() > 0) {
            Video videoLast = mItems.get(0);
            if (videoLast != null && videoLast.score > 0) {
                score = videoLast.score;
            }
            for (Video video : mItems) {
                if (video.score > score) {
                    score = video.score;
                }
            }
        }
        return score;
    }

    /**
     * 找到当前首页最后一条Video的score
     *
     * @return score
     */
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
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // 记录用户当前滑动位置
        if (position > mCacheStartPos)
            AppController.getInstance().saveToACache(HOT_SELECTED, Integer.toString(position - mCacheStartPos));
        else
            AppController.getInstance().saveToACache(HOT_SELECTED, "0");
    }

    @Override
    public void onTabClick() {
        if (mViewPager != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.findViewById(R.id.tv_tips_new_video).setVisibility(View.GONE);
            }
            // Both branches force a refresh, so a tab tap reloads whether or not there are unread
            // videos.
            if (PreferenceUtils.instance().getInt("new_video_unread", 0) > 0) {
                forceRefresh();
            } else {
                forceRefresh();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes when the fragment becomes visible with nothing loaded.
        if (!hidden && mItems.isEmpty()) {
            forceRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Runs before the superclass teardown because cacheData reads the pager's current item.
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
        // 缓存数据
        int total = mItems.size();
        mCacheStartPos = 0;
        mCacheEndPos = total;
        if (total > HOT_CACHE_SIZE) {
            int current = mViewPager.getCurrentItem();
            // Example: total 100 and current 50 give aChache 20, a window of 40, start 30 and end
            // 70; total 25 and current 20 give aChache 10, start 10 and end 25.
            int aChache = total - current > 10 ? (total - current >= HOT_CACHE_SIZE ? HOT_CACHE_SIZE : total - current) : 10;
            int currentChache = aChache * 2;
            mCacheStartPos = (current - aChache) > 0 ? current - aChache : 0;
            mCacheEndPos = (total - mCacheStartPos) > currentChache ? mCacheStartPos + currentChache : total;
        }

        FeedResponse cachedVideos = new FeedResponse();
        cachedVideos.feeds = mItems.subList(mCacheStartPos, mCacheEndPos);
        // The saved page is relative to the window start, so 50 with start 30 is stored as 20.
        AppController.getInstance().saveToACache(HOT_SELECTED, "" + (mViewPager.getCurrentItem() - mCacheStartPos));
        AppController.getInstance().saveToACache(HOT_CACHE, cachedVideos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1001 and 1002 returning OK mark a login change; 1004 with result 1005
        // carries a deleted video, which is removed by equality lookup.
        if ((requestCode == 1001 || requestCode == 1002) && resultCode == Activity.RESULT_OK) {
            loginStateChange = true;
        } else if (requestCode == 1004 && resultCode == 1005) {
            if (data != null) {
                Video deleteArticle = (Video) data.getSerializableExtra("deleteArticle");
                if (deleteArticle != null) {
                    int pos = mItems.indexOf(deleteArticle);
                    if (pos != -1) {
                        mItems.remove(pos);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

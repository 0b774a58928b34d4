/*
 * Abstract two-column video grid with pull-to-refresh at the top and load-more from a bottom pull
 * or from scrolling down near the end; subclasses supply the URL, params, cache key, title and how
 * a response is merged into mItems. A load runs forceRefresh or a top pull, then
 * setRefreshRequestParams, then onLoad, which calls HttpClient and then onRequestSuccess;
 * isLoading blocks overlapping requests until onFinished. Becoming visible with an empty list
 * triggers a first load, and hiding or destroying the fragment evicts its images from the Fresco
 * cache. AppController supplies deleted videos on resume, cached feeds on failure, and a saved
 * list and reading position after a returning activity result.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.FoundVideoAdapter;
import qsbk.app.remix.ui.widget.SpaceItemDecoration;
import qsbk.app.remix.util.AppHelper;

public abstract class BaseDiscoverFragment extends BaseGridPagerFragment.BaseTabClickFragment implements AdapterView.OnItemClickListener, EmptyPlaceholderView.EmptyClickListener {
    public BaseDiscoverFragment() {
    }

    private static final String TAG = BaseDiscoverFragment.class.getSimpleName();
    /**
     * Used both as the grid span count and as the load-more margin in doLoadMore; it is static and
     * not final, so it is shared by every instance.
     */
    protected static int COLUMN_NUM = 2;
    /**
     * Fixed when the class loads: half the screen width per column, height at 0.75 of that; on a
     * 1080 px screen that is 540 by 405. deleteThumbnailCache uses these to rebuild the resized
     * thumbnail URL.
     */
    public static final int COVER_WIDTH = DisplayUtils.getScreenWidth() / 2;
    public static final int COVER_HEIGHT = (int) (COVER_WIDTH * 0.75f);
    protected FoundVideoAdapter mAdapter;
    protected SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected EmptyPlaceholderView mEmpty;
    protected TextView tvTitle;
    protected GridLayoutManager mGridLayoutManager;
    protected ArrayList<Video> mItems = new ArrayList<>();
    /**
     * Set in onLoad and cleared only in onFinished; the pull, scroll and forceRefresh paths all
     * check it before starting a request.
     */
    protected boolean isLoading = false;
    /**
     * Only the scroll listener checks this; a failed load sets it to false, which stops
     * scroll-triggered loading, while a bottom pull can still load more.
     */
    protected boolean hasMore = true;
    protected Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_newest;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        tvTitle.setText(getTitle());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull resets the request params before loading, while a bottom pull goes
                // through doLoadMore, which loads only near the end of the list.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP && !isLoading) {
                    BaseDiscoverFragment.this.setRefreshRequestParams();
                    BaseDiscoverFragment.this.onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM && !isLoading) {
                    BaseDiscoverFragment.this.doLoadMore();
                }
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mAdapter = new FoundVideoAdapter(getActivity(), mItems, hideRecommendIcon());
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls count; during a request isLoading stops the repeated
                // scroll events from starting new loads.
                if (!isLoading && hasMore && dy > 0) {
                    BaseDiscoverFragment.this.doLoadMore();
                }
            }
        });

        AppServices.weakenRecyclerViewAnimations(mRecyclerView);
    }

    /**
     * Evicts three images per item from Fresco: the raw thumbnail URL, the thumbnail resized to
     * the cover size, and the author's avatar. Entries with empty URLs are skipped, and the items
     * stay in mItems.
     */
    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            Video meta = mItems.get(i);
            String thumbnail = meta.getThumbUrl();
            if (!TextUtils.isEmpty(thumbnail)) {
                AppHelper.releaseFrescoCache(thumbnail);
                String thumbnailCache = AppHelper.getVideoThumbnail(thumbnail, COVER_WIDTH, COVER_HEIGHT);
                AppHelper.releaseFrescoCache(thumbnailCache);
            }

            if (meta.author != null && !TextUtils.isEmpty(meta.author.headurl)) {
                AppHelper.releaseFrescoCache(meta.author.headurl);
            }

        }
    }

    /**
     * Subclasses return true to have FoundVideoAdapter hide its recommend icon.
     */
    protected boolean hideRecommendIcon() {
        return false;
    }

    /**
     * Subclass contract: getRequestParams is read by HttpClient for each request, the two set
     * methods prepare it for a refresh or a next page, and onRequestSuccess must fill mItems
     * before onLoad tests whether the list is empty.
     */
    protected abstract Map<String, String> getRequestParams();

    protected abstract String getRequestUrl();

    protected abstract void setRefreshRequestParams();

    protected abstract void setLoadMoreRequestParams();

    protected abstract void onRequestSuccess(ApiResponse response);

    protected abstract String getDataCacheKey();

    protected abstract String getTitle();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        // Inside a pager, the real visibility is checked rather than the flag: an empty list
        // starts a load, and a hidden page frees its images. When there is no parent yet, the
        // check is retried after 100 ms, and it loads only if a parent has appeared by then.
        if (getParentFragment() != null) {
            if (isVisibleToUser()) {
                if (mItems.isEmpty()) {
                    forceRefresh();
                }
            } else {
                deleteThumbnailCache();
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisibleToUser() && mItems.isEmpty()) {
                        forceRefresh();
                    }
                }
            }, 100);
        }
    }

    /**
     * Removal relies on Video equality; setting the shared list to null means only the first
     * fragment to resume applies a given deletion.
     */
    private void updateDeleteVideoCache() {
        ArrayList<Video> delVideos = AppController.getInstance().getDeleteVideos();
        if (delVideos != null && !delVideos.isEmpty()) {
            mItems.removeAll(delVideos);
            mAdapter.notifyDataSetChanged();
            AppController.getInstance().setDeleteVideos(null);
        }
    }

    /**
     * Requires a visible view, a true user hint and a parent that is not hidden, so a fragment
     * with no parent is never treated as visible.
     */
    protected boolean isVisibleToUser() {
        Fragment parentFragment = getParentFragment();
        return isVisible() && getUserVisibleHint() &&
                parentFragment != null && !parentFragment.isHidden();
    }

    /**
     * Appends cached feeds to mItems; onFailed calls it only when the list is empty, so this path
     * adds no duplicates.
     */
    protected void loadCache() {
        FeedResponse resp = AppController.getInstance().getCachedVideos(getDataCacheKey());
        if (resp != null) {
            if (resp.feeds != null && resp.feeds.size() > 0) {
                mItems.addAll(resp.feeds);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void doLoadMore() {
        int visibleItemCount = mGridLayoutManager.getChildCount();
        int totalItemCount = mGridLayoutManager.getItemCount();
        int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
        // Worked example with 2 columns: 20 items, first visible 12 and 6 children give 18 >= 18,
        // so the next page loads; otherwise the spinner from a bottom pull is just stopped.
        if ((visibleItemCount + firstVisibleItem) >= totalItemCount - COLUMN_NUM) {
            setLoadMoreRequestParams();
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void forceRefresh() {
        // Before initView has run, the views are null and the call does nothing.
        if (mSwipeRefreshLayout == null || mEmpty == null) {
            return;
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setEnabled(true);
        mEmpty.hide();
        // Posting waits for the view to be attached so the spinner can show, and isLoading is
        // checked when the runnable runs rather than when it is posted.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!isLoading) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    setRefreshRequestParams();
                    onLoad();
                }
            }
        });
    }

    protected void onLoad() {
        this.isLoading = true;
        String url = getRequestUrl();

        // Params are fetched through the callback, so they reflect whichever set method ran just
        // before onLoad.
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                return getRequestParams();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                BaseDiscoverFragment.this.onRequestSuccess(response);
                // The decision runs after the subclass has merged the response, so an empty page
                // after a refresh shows the "nothing here" text.
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.show();
                    setEmptyContent();
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailed(int errorCode, String msg) {

                // On failure the cache is used only when nothing is shown; if the list is still
                // empty, the error view appears with this fragment as its retry listener, which
                // leads to forceRefresh through onEmptyClick.
                if (mItems.isEmpty()) {
                    loadCache();
                }
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, BaseDiscoverFragment.this);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                hasMore = false;
            }
        }, getDataCacheKey());
    }

    protected void setEmptyContent() {
        mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.nothing_here));
    }

    /**
     * Returns 0 when the list is empty, the item is null or its score is not positive;
     * getLastArticleScore applies the same rule to the last item.
     */
    private long getFirstArticleScore() {
        if ((mItems != null) && (mItems.size() > 0)) {
            Video video = mItems.get(0);
            if (video != null && video.score > 0) {
                return video.score;
            }
        }
        return 0;
    }

    private long getLastArticleScore() {
        if ((mItems != null) && (mItems.size() > 0)) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.score > 0) {
                return video.score;
            }
        }
        return 0;
    }

    @Override
    public void onEmptyClick(View view) {
        forceRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDeleteVideoCache();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onTabClick() {
        // && binds tighter than ||, so this refreshes when the first item is fully visible, or
        // whenever the list is empty even if the layout manager is null.
        if (mGridLayoutManager != null && mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 || mItems.isEmpty()) {
            forceRefresh();
        } else if (mRecyclerView != null && mGridLayoutManager != null) {
            // From far down, e.g. position 40, the list first jumps to 12 so the smooth scroll
            // back to 0 stays short.
            if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > 12) {
                mRecyclerView.scrollToPosition(12);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only for request 1004 returning result 1006, never in FollowVideoFragment, and only
        // while this grid is visible.
        if (requestCode == 1004 && resultCode == 1006 && !(this instanceof FollowVideoFragment)) {
            if (isVisibleToUser()) {
                int firstItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + firstItemPosition + ", lastItemPosition: " + lastItemPosition + ", cachePosition: " + cachePosition);

                // With items 4 to 9 fully visible, a cached position of 15 replaces the list with
                // the temporary cache and jumps there, while 6 leaves the list as it is.
                if (cachePosition < firstItemPosition || cachePosition > lastItemPosition) {
                    ArrayList<Video> list = AppController.getInstance().getTempCachedFeeds();
                    if (list != null) {
                        mItems.clear();
                        mItems.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                    // The scroll happens even when there is no cached list, using the current
                    // items.
                    mRecyclerView.scrollToPosition(cachePosition);

                    // The second refresh runs after the current message, once the scroll request
                    // has been queued, so the rows at the new position are bound again.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding frees images; showing the fragment again starts no load here.
        if (hidden) {
            deleteThumbnailCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Images are freed after the superclass teardown; the items themselves are left in place.
        deleteThumbnailCache();
    }
}

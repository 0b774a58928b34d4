/*
 * Shows the user's messages as a paged list in a two-way swipe-refresh RecyclerView, first filling
 * it from the JSON response cached in ACache and then refreshing from the network. Every request
 * goes through onLoad, which sends the page number mIndex and, once known, the anchor mAnchor. A
 * first-page response clears the list, resets the stored unread count, cancels the notification
 * and replaces the cached JSON. Before anything loads, checkNetworkandLoginError must pass. An
 * account change noticed through mLastVisibleUserId wipes the cache. Avatar and icon images are
 * released from Fresco when the fragment is hidden or destroyed.
 */
package qsbk.app.remix.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.net.message.MessageResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MessageAdapter;

public class MessageFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener, MainActivity.TabClickListener {
    public static final String MESSAGE_CACHE_KEY = "message";
    private TextView tvTitle;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;

    private MessageAdapter mAdapter;
    private ArrayList<Message> mItems = new ArrayList<>();
    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Next page to request; 1 means the next success replaces the list instead of appending to it.
     */
    private int mIndex = 1;
    /**
     * Anchor sent with requests; 0 means none, so getParams leaves it out.
     */
    private long mAnchor = 0;
    /**
     * Account id seen at the last load, compared in onResume to detect a different login.
     */
    private long mLastVisibleUserId;

    private LinearLayoutManager mLinearLayoutManager;
    private boolean filterFollow;
    private boolean filterLike;

    public MessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        tvTitle.setText(AppController.getAppContext().getString(R.string.message));
        tvTitle.setVisibility(View.GONE);

        mLastVisibleUserId = AccountManager.getInstance().getUserId();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull restarts at page 1 with no anchor, so the list is rebuilt from the
                // newest messages.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    mAnchor = 0;
                    filterFollow = false;
                    filterLike = false;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM && !isLoading) {
                    doLoadMore();
                }
            }
        });

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mAdapter = new MessageAdapter(getActivity(), mItems, false);
        mAdapter.setmFollowListener(new FollowListener() {
            @Override
            public void restoreFollow(User user) {
                // Every follow message from this user is marked as followed, not just one, then
                // the whole list is redrawn.
                for (Message message : mItems) {
                    if (message.type.equals("user_follow") && message.getUser().id == user.id) {
                        message.getUser().is_follow = true;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pages only on downward scrolls, never while a request is running or after a page
                // came back empty or failed.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });

        loadCacheElseNetWork();
    }

    public static Fragment newInstance() {
        return new MessageFragment();
    }


    /**
     * Releases each item's avatar, and its icon when one is set, from the Fresco cache.
     */
    private void deleteMessageImageCache() {
        for (int i = 0; i < mItems.size(); i++) {
            Message message = mItems.get(i);
            AppHelper.releaseFrescoCache(message.getUserAvatar());
            if (message.icon != null) {
                AppHelper.releaseFrescoCache(message.icon);
            }
        }
    }


    private void loadCacheElseNetWork() {
        // Works only when logged in. Cached items are shown only when the cached response parses
        // and holds at least one message.
        if (!checkNetworkandLoginError()) {
            mSwipeRefreshLayout.setEnabled(true);
            String asString = AppController.getInstance().getACache().getAsString(MESSAGE_CACHE_KEY);
            if (!TextUtils.isEmpty(asString)) {
                MessageResponse cached = AppController.fromJson(asString, MessageResponse.class);
                if (cached != null && cached.data != null && cached.data.size() > 0) {
                    mAnchor = cached.anchor;
                    mAdapter.setAnchor(mAnchor);
                    mItems.addAll(cached.data);
                    mAdapter.notifyDataSetChanged();
                }
            }

            // mItems is never null here. With cached items, a refresh always follows. With none,
            // the request is skipped when the weak-network placeholder is shown.
            if (mItems == null || !mItems.isEmpty() || !mEmpty.showIfNetworkNotWell(getActivity(), this)) {
                forceRefresh();
            }
        }
    }

    private void doLoadMore() {
        // Example: 10 children visible, first visible 37, total 50: 10 + 37 = 47 >= 50 - 3, so the
        // next page loads. With first visible 20, 30 < 47 and only the spinner stops.
        final int visibleItemCount = mLinearLayoutManager.getChildCount();
        final int totalItemCount = mLinearLayoutManager.getItemCount();
        final int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Load the next page once the list is within three items of its end
        if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 3) {
            // If the list holds only cached items, page 1 was never fetched. Moving to page 2
            // keeps onSuccess from clearing what is on screen.
            if (mIndex == 1) mIndex++;
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        // Posted to the layout's queue so the spinner and reset run on the UI thread after current
        // work. The reset makes onSuccess treat the response as page 1.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mIndex = 1;
                mAnchor = 0;
                filterFollow = false;
                filterLike = false;
                onLoad();
            }
        });
    }

    private void onLoad() {
        // Nothing is sent while logged out. The account id is stored before the request so
        // onResume can compare it.
        if (checkNetworkandLoginError()) return;

        isLoading = true;
        mLastVisibleUserId = AccountManager.getInstance().getUserId();
        String url = ApiUrls.MESSAGE;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                    PreferenceUtils.instance().putInt("message_unread", 0);
                    NotificationHelper.instance().cancelCommonNotification();
                    // The raw first-page text becomes the cache read by loadCacheElseNetWork on
                    // the next start.
                    AppController.getInstance().saveToACache(MESSAGE_CACHE_KEY, response.response);
                }

                // Each response replaces the anchor, and the next page request sends it back.
                mAnchor = response.getSimpleDataLong("anchor");
                mAdapter.setAnchor(mAnchor);
                int unread = response.getSimpleDataInt("unread");
                mAdapter.setUnread(unread);

                List<Message> messages = response.getListResponse("data",
                        new TypeToken<List<Message>>() {
                        });

                // A null or empty page ends scroll paging. The no-more toast appears only for a
                // bottom pull.
                hasMore = (messages != null && messages.size() > 0);
                if (hasMore) {
                    mItems.addAll(messages);
                    mAdapter.notifyDataSetChanged();
                } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() ==
                        SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                }

                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.show();
                    mEmpty.setMultilineText(R.string.empty_message);
                } else {
                    mEmpty.hide();
                }
                mSwipeRefreshLayout.setEnabled(true);
                // Raised only on success, so a failed page is requested again with the same
                // number.
                mIndex++;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Built when the request runs, so it uses the page and anchor current at that
                // moment.
                if (mAnchor > 0) {
                    params.put("anchor", mAnchor + "");
                }
                params.put("page", mIndex + "");
                return params;
            }

            @Override
            public void onFinished() {
                // Clears the spinner and the loading flag that blocks further loads.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailed(int code, String msg) {
                // The error placeholder replaces the list only when nothing is shown. Otherwise
                // the stale items stay visible.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), code, MessageFragment.this);
                } else {
                    mEmpty.hide();
                }
                hasMore = false;
            }
        }, "newest");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkNetworkandLoginError()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);

            // A different account is logged in. The cache is set to an empty string, which
            // loadCacheElseNetWork treats as no cache, and the list is cleared before reloading.
            if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
                AppController.getInstance().saveToACache(MESSAGE_CACHE_KEY, "");
                if (mItems != null) mItems.clear();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                forceRefresh();
            } else if (mItems != null && mItems.isEmpty()) {
                loadCacheElseNetWork();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!checkNetworkandLoginError()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            // Refreshes when shown and the list is empty or the stored unread count is above zero.
            if (!hidden && (mItems.isEmpty() || PreferenceUtils.instance().getInt("message_unread", 0) > 0)) {
                forceRefresh();
            } else {
                if (mItems.size() > 0) {
                    mAnchor = mItems.get(0).time;
                    mAdapter.setAnchor(mAnchor);
                    mAdapter.setUnread(0);
                }
                mAdapter.notifyDataSetChanged();
            }
            if (hidden) {
                deleteMessageImageCache();
            }
        }
    }

    @Override
    public void onTabClick() {
        if (!AccountManager.getInstance().isLogin()) {
            return;
        }
        mSwipeRefreshLayout.setEnabled(true);
        // Already at the top, so a tab tap refreshes. Otherwise, from far down, it first jumps to
        // item 20 so the smooth scroll covers at most 20 items.
        if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            forceRefresh();
        } else {
            if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > 20) {
                mRecyclerView.scrollToPosition(20);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1001 with RESULT_OK empties the list. No reload happens here.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (mItems != null && !mItems.isEmpty()) {
                mItems.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mEmpty.hide();
        }
    }

    @Override
    public void onEmptyClick(View view) {
        mEmpty.hide();
        forceRefresh();
    }

    /**
     * Returns true when the user is not logged in, and callers then stop. In that case the
     * refresher is hidden and disabled. If the weak-network or not-logged-in placeholder is shown,
     * the spinner stops and the list is cleared. When logged in, the refresher is shown and the
     * placeholder is hidden if items exist.
     */
    private boolean checkNetworkandLoginError() {
        if (AppHelper.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mItems != null && !mItems.isEmpty()) {
                mEmpty.hide();
            }
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            if (mEmpty.showIfNetworkNotWell(getActivity(), this) ||
                    mEmpty.showIfUserNotLogin(R.string.message_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setEnabled(false);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases image memory for the items still held.
        deleteMessageImageCache();
    }

    /**
     * Callback given to the adapter. The fragment implements it to mark every follow message from
     * the passed user as followed.
     */
    public interface FollowListener {
        void restoreFollow(User user);
    }
}

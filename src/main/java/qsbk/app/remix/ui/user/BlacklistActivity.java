/*
 * Shows the signed-in user's blacklist as a list paged 20 at a time from ApiUrls.BLACKLIST,
 * formatted with the account's user id. initData wires a pull-to-refresh that reloads page 1, plus
 * scroll and touch listeners that call doLoadMore, and then calls forceRefresh for the first load.
 * mIndex is the page being requested and mLoadedIndex the last page received; isLoading and
 * mHasMore gate load-more. deleteUserFormBlacklist posts a removal and drops that user from mItems
 * and the adapter.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.BlacklistAdapter;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class BlacklistActivity extends BaseActivity {

    /**
     * Only used as the look-ahead margin in doLoadMore; the layout manager is a single vertical
     * list.
     */
    private static final int COLUMN_NUM = 2;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EmptyPlaceholderView mEmpty;
    private ArrayList<User> mItems = new ArrayList<>();
    private BlacklistAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Page sent by onLoad. A refresh sets it to 1, and doLoadMore sets it to mLoadedIndex + 1.
     */
    private int mIndex = 1;
    // Last page whose items were received; the next load-more asks for the page after it.
    private int mLoadedIndex = 0;
    /**
     * Cleared when a page comes back empty, which stops both scroll and touch paging until a page
     * succeeds again.
     */
    private boolean mHasMore = true;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_list;
    }

    @Override
    protected void initView() {
        // A fast double tap on the title scrolls to the top. From far down it first jumps to row
        // 20, so the smooth scroll animates over at most 20 rows.
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHelper.isFastDoubleClick()) {
                    if (mLayoutManager.findFirstCompletelyVisibleItemPosition() > 20) {
                        mRecyclerView.scrollToPosition(20);
                    }
                    mRecyclerView.smoothScrollToPosition(0);
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        setUp();
        setTitle(getString(R.string.setting_blacklist));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIndex = 1;
                onLoad();
            }
        });
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new BlacklistAdapter(getActivity(), mItems);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //如果没加载的前提下，滑到底部，开始加载更多数据
                if (!isLoading && mHasMore && dy > 0) {
                    doLoadMore();
                }
                //仅在列表顶部时允许下拉刷新
                mSwipeRefreshLayout.setEnabled(mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }

        });

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            // 滑动的距离
            private int mTouchSlop;

            {
                // The system's minimum drag distance decides when a finger move counts as an
                // upward swipe.
                mTouchSlop = ViewConfiguration
                        .get(getActivity()).getScaledTouchSlop();
            }

            // 手指按下时的Y值
            public int mStartY;
            public int mLastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = (int) event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // ACTION_MOVE has no break and falls into the ACTION_UP check, so every
                        // move event can also trigger load-more.
                        mLastY = (int) event.getY();

                    case MotionEvent.ACTION_UP:
                        // Triggers when the finger has risen at least the touch slop since the
                        // down event. It also triggers when mStartY is 0, as before any down event
                        // has been recorded.
                        if (mStartY - mLastY >= mTouchSlop || mStartY == 0) {
                            if (!isLoading && mHasMore) {
                                doLoadMore();
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works.
                return false;
            }
        });

        mRecyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        forceRefresh();
    }

    /**
     * 强制刷新
     */
    private void forceRefresh() {
        // Posting defers the spinner and the first request until the refresh layout has been laid
        // out.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    private void doLoadMore() {
        int viewableCount = mLayoutManager.getChildCount();
        int all = mLayoutManager.getItemCount();
        int lastItem = mLayoutManager.findFirstVisibleItemPosition();
        // Example: first visible 10, 8 on screen, 20 items gives 18 >= 18, so the next page loads.
        if (lastItem + viewableCount >= all - COLUMN_NUM) {
            // Deriving the page from mLoadedIndex means a failed request is retried for the same
            // page instead of skipping ahead.
            mIndex = mLoadedIndex + 1;
            onLoad();
        }
    }

    private void onLoad() {
        isLoading = true;
        String url = String.format(ApiUrls.BLACKLIST, AccountManager.getInstance().getUserId());
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("page", "" + mIndex);
                map.put("count", "20");
                return map;
            }

            @Override
            public void onSuccess(ApiResponse resp) {
                // Recorded before the list is checked, so even an empty page counts as loaded.
                mLoadedIndex = mIndex;
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<User> users = resp.getListResponse("data", new TypeToken<List<User>>() {
                });

                if (users != null && users.size() > 0) {
                    mHasMore = true;
                    mItems.addAll(users);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHasMore = false;
                }

                // Tells the placeholder whether the list now holds any items, after both page-1
                // replacement and appends.
                if (mItems == null || mItems.isEmpty())
                    mEmpty.setEmptyContent(false);
                else
                    mEmpty.setEmptyContent(true);
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (int i = 0; i < mItems.size(); i++) {
            // Frees the image cache held for each listed user's head URL.
            AppHelper.releaseFrescoCache(mItems.get(i).headurl);
        }
    }

    /**
     * 删除黑名单
     */
    public void deleteUserFormBlacklist(final User user) {
        // Does nothing for a null user or when no one is logged in.
        if (user == null || !AppHelper.isLogin())
            return;

        String url = String.format(ApiUrls.BLACKLIST_DELETE, user.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public void onPreExecute() {
                showSavingDialog(R.string.blacklist_delete_processing);
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // The server identifies the blocked user by origin source and origin id, not only
                // by the id in the URL.
                map.put("f_source", user.getOrigin() + "");
                map.put("f_uid", user.getOriginId() + "");
                return map;
            }

            @Override
            public void onSuccess(ApiResponse resp) {
                super.onSuccess(resp);
                ToastUtils.Short(R.string.blacklist_delete_success);
                // indexOf uses User equality; if the user is no longer in the list, only the
                // placeholder is updated.
                int position = mItems.indexOf(user);
                if (position != -1) {
                    mItems.remove(position);
                    mAdapter.notifyItemRemoved(position);
                }
                mEmpty.setEmptyContent(mItems != null && mItems.size() > 0);
            }

            @Override
            public void onFinished() {
                // Closes the saving dialog opened in onPreExecute.
                hideSavingDialog();
            }

        });
    }
}

/*
 * Shows a paged list of the users a given user follows, or of that user's fans, taken from the
 * "user" and "from" intent extras. initData builds the request URL, wires up the list, and calls
 * forceRefresh to load page 1. Pull-to-refresh resets to page 1, while scroll and touch events
 * call doLoadMore, which advances mIndex only when the end of the list is near. onLoad is the
 * single request path: page 1 replaces mItems, later pages append, and the isLoading and mHasMore
 * flags hold back overlapping or pointless paging. Follow flags are updated from a shared cache
 * when a launched screen returns.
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
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.ui.adapter.UserListAdapter;

/**
 * 关注、粉丝列表
 */
public class UserListActivity extends BaseActivity {

    private static final int COLUMN_NUM = 2;

    private LinearLayoutManager mLayoutManager;
    private User mUser;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private String mFrom;
    private UserListAdapter mAdapter;
    /**
     * Passed to the adapter when it is created and later changed in place, followed each time by
     * notifyDataSetChanged.
     */
    private ArrayList<User> mItems = new ArrayList<>();
    /**
     * 1-based page number sent as the "page" parameter; it is set to 1 for a refresh and advanced
     * before a load-more request.
     */
    private int mIndex = 1;
    /**
     * Cleared when a page comes back empty, which stops further load-more calls until a later
     * response contains users.
     */
    private boolean mHasMore = true;
    /**
     * True from the start of onLoad until onFinished; the scroll and touch handlers skip paging
     * while it is set, but the refresh paths do not check it.
     */
    private boolean isLoading = false;
    private EmptyPlaceholderView mEmpty;

    /**
     * Request URL for the chosen list, built once in initData from an ApiUrls format string and
     * the owner's platform id.
     */
    String url = null;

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
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a fast double tap on the title scrolls back to the top.
                if(AppHelper.isFastDoubleClick()) {
                    // When the list is far down, it first jumps to item 20, so the smooth scroll
                    // that follows covers about 20 items instead of the whole list.
                    if(mLayoutManager.findFirstCompletelyVisibleItemPosition() > 20) {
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
        Intent intent = getIntent();
        if (intent != null) {
            mUser = (User) intent.getSerializableExtra("user");//列表所属用户
            mFrom = intent.getStringExtra("from");//列表类型 关注 或 粉丝列表
        }

        // Both extras are required; without them the activity closes before any list or request is
        // set up.
        if (mUser == null || mFrom == null) {
            finish();
            return;
        }

        setUp();
        setTitle(obtainTitle());

        if(isFollowList()){//关注列表
            url = ApiUrls.USER_FOLLOW_LIST;
        }else {
            url = ApiUrls.USER_FOLLOWED_LIST;
        }
        // The owner's platform id is placed into the format string, so the list belongs to the
        // profile shown, not necessarily to the current account.
        url = String.format(url, mUser.getPlatformId());



        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts from page 1; onSuccess then clears the old items before
                // adding the new ones.
                mIndex = 1;
                onLoad();
            }
        });


        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new UserListAdapter(getActivity(), mItems);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling (dy > 0) can trigger paging, and doLoadMore still checks
                // that the end is close.
                if (!isLoading && mHasMore && dy > 0) {//向下滚动
                    doLoadMore();
                }

                // Pull-to-refresh is enabled only while item 0 is fully visible, so the pull
                // gesture does not compete with scrolling inside the list.
                boolean enable = 0 == mLayoutManager.findFirstCompletelyVisibleItemPosition();
                mSwipeRefreshLayout.setEnabled(enable);
            }
        });

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public int mStartY;
            public int mLastY;
            // Smallest finger travel the platform treats as a scroll; shorter upward moves do not
            // count.
            private int mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = (int) event.getY();
                        break;
                    // ACTION_MOVE has no break, so every move also runs the ACTION_UP check below
                    // with the latest mLastY.
                    case MotionEvent.ACTION_MOVE:
                        mLastY = (int) event.getY();
                    case MotionEvent.ACTION_UP:
                        if (!isLoading && mHasMore) {
                            // mStartY - mLastY is positive when the finger moves up, which scrolls
                            // toward the end; for example, a start at 800, a current 760 and a
                            // slop of 24 passes and lets doLoadMore check the position.
                            if ((mStartY - mLastY) >= mTouchSlop) {
                                doLoadMore();
                            } else if (mStartY == 0) {//未记录按下位置时也尝试加载更多
                                doLoadMore();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the event to the RecyclerView, so normal scrolling still
                // happens.
                return false;
            }
        });

        mRecyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {


                return false;
            }
        });

        forceRefresh();
    }



    private void forceRefresh() {
        // Posted to the view's message queue, so the spinner is switched on after the current
        // setup work finishes; onLoad then fetches page 1.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    private void doLoadMore() {
        // A load fires when the visible rows reach within two items of the end: 8 visible children
        // starting at position 12 with 20 items gives 20 >= 18, so the next page is requested.
        int visibleItemCount = mLayoutManager.getChildCount();
        int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 2) {
            // The page is advanced before the request; it is rolled back if the request fails.
            mIndex++;
            onLoad();
        }
    }

    private void onLoad() {
        isLoading = true;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The page is read from mIndex here, so the value set by refresh or doLoadMore is
                // what gets sent.
                params.put("page", mIndex + "");
                params.put("count", 20 + "");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A page-1 response replaces the list, so a refresh does not duplicate earlier
                // pages.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }

                List<User> tmp = response.getListResponse("data", new TypeToken<List<User>>() {
                });
                // Any non-empty page keeps paging on; a null or empty page turns it off.
                if (tmp != null && tmp.size() > 0) {
                    mHasMore = true;

                    mItems.addAll(tmp);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHasMore = false;
                }

                // The placeholder text depends on two choices: follow list or fan list, and
                // whether the owner is the current user.
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                    if (isFollowList()) {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_follower);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_follower);
                        }
                    } else {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_fans);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_fans);
                        }
                    }
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // Takes back the page that doLoadMore advanced, so the same page is requested
                // again next time; page 1 is not lowered.
                if (mIndex > 1) {
                    mIndex--;
                }
            }

            @Override
            public void onFinished() {
                // Clears the spinner and the isLoading guard set at the start of onLoad.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }
        });
    }

    private String obtainTitle() {
        if (!mUser.isMe()) {
            return isFollowList() ? getString(R.string.user_follow) : getString(R.string.user_fans);
        } else {
            return isFollowList() ? getString(R.string.user_myfollow) : getString(R.string.user_myfans);
        }
    }

    private boolean isFollowList() {
        // Case-insensitive match on "follow"; any other value of the extra selects the fan list.
        return "follow".equalsIgnoreCase(mFrom);//是关注列表
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cache maps platform ids to follow flags; only users found in it change, and the rest
        // keep their loaded state.
        Map<Long, Boolean> tmp = AppController.getInstance().getFollowCache();
        for (User u : mItems) {
            if (tmp.containsKey(u.getPlatformId())) {
                u.is_follow = tmp.get(u.getPlatformId());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases each listed user's avatar from the Fresco cache when the screen is destroyed.
        for (int i = 0; i < mItems.size(); i++) {
            AppHelper.releaseFrescoCache(mItems.get(i).headurl);//释放头像Fresco Cache
        }
    }

}

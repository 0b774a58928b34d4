/*
 * Shows one category of messages (votes, follows, rewards or family notices), chosen by the "from"
 * extra, which selects both the title and the endpoint. The list is paged: mIndex is the next page
 * to ask for, page 1 replaces the list and later pages append to it. Loads start from a pull at
 * the top, a pull at the bottom, scrolling near the end, the empty-view click or onResume.
 * isLoading and hasMore, shared by these paths, keep requests from overlapping. Every load first
 * checks login and network, and the list is cleared and reloaded when the logged-in account
 * differs from the one it was loaded for.
 */
package qsbk.app.remix.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.ui.adapter.MessageAdapter;

public class MessageDrawerActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener {

	private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
	private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView mRecyclerView;
	private EmptyPlaceholderView mEmpty;
	private ArrayList<Message> mItems = new ArrayList<>();
	private MessageAdapter mAdapter;
	/**
	 * isLoading is set in onLoad and cleared in onFinished; hasMore turns false after an empty
	 * page or a failure, which stops scroll-triggered loads until a non-empty page arrives.
	 */
	private boolean isLoading = false, hasMore = true;
    private String mFrom;

    /**
     * Starts at 1, grows by one after each successful response, and is reset to 1 by a top
     * refresh.
     */
    private int mIndex = 1;//分页
    /**
     * mLastVisibleUserId is the account the shown list belongs to; onResume compares it with the
     * current account.
     */
    private long mAnchor = 0, mLastVisibleUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A transparent window background plus the edge Slidr config let the user drag the
        // activity away from the screen edge.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getEdgeSlidrConfig());
	}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_drawer;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
	protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mFrom = intent.getStringExtra("from");
        }
        // Any "from" value other than the four known ones, including none, gets the generic
        // message title.
        setTitle("article_vote".equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_like_your_works) :
                "user_follow".equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_follow_you) :
                        "article_reward".equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_reward_your_works) :
                                "family_notice".equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_message_family) : AppController.getAppContext().getString(R.string.message));

        setUp();
        mLastVisibleUserId = AccountManager.getInstance().getUserId();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
			@Override
			public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull restarts paging from page 1; a bottom pull is ignored while a request
                // is running.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    mAnchor = 0;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    if (!isLoading) {
                        doLoadMore();
                    }
                }
            }
		});



        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter is given mItems itself, so every change to mItems here must be followed by
        // notifyDataSetChanged.
        mAdapter = new MessageAdapter(getActivity(), mItems, true);
        mAdapter.setmFollowListener(new MessageFragment.FollowListener() {
            @Override
            public void restoreFollow(User user) {
                // Every follow-type message from that user is marked as followed, not just the one
                // that was tapped.
                for (Message m : mItems) {
                    if (m.type.equals("user_follow") && m.getUser().id == user.id) {
                        m.getUser().is_follow = true;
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
                // Only downward scrolls count, and doLoadMore then checks how close the end is.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        forceRefresh();
	}

    //释放消息列表中图片的缓存
	private void deleteMessageImageCache() {
        // Releases the cached avatar and icon of every loaded message; messages without an icon
        // release only the avatar.
        for (int i = 0; i < mItems.size(); i ++) {
            Message message = mItems.get(i);
            String uri = message.getUserAvatar();
            AppHelper.releaseFrescoCache(uri);
            if (message.icon != null) {
                AppHelper.releaseFrescoCache(message.icon);
            }
        }
    }

    private void doLoadMore() {
        // First visible position plus visible child count: with the first visible item at 10 and 8
        // children, the result is 18, and with 20 items 18 >= 17 triggers a load.
        int lastVisiblePosition = mLinearLayoutManager.getChildCount() + mLinearLayoutManager.findFirstVisibleItemPosition();
        int count = mLinearLayoutManager.getItemCount();
        if (lastVisiblePosition >= count - 3) {
            // If no page has loaded yet, the index moves to 2 so the response is appended as a
            // later page instead of clearing the list.
            if (mIndex == 1) {
                mIndex++;
            }
            onLoad();
        } else {
            // A bottom pull far from the end just stops the spinner.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

	private void forceRefresh() {
		// Posting delays the spinner and the first request until the layout is attached, so the
		// refresh indicator is shown.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
                mIndex = 1;
                mAnchor = 0;
                onLoad();
			}
		});
	}

	private void onLoad() {
        // Returns before isLoading is set, so a blocked load leaves the loading state untouched.
        if (checkNetworkandLoginError()) {
            return;
        }
        isLoading = true;
        mLastVisibleUserId = AccountManager.getInstance().getUserId();

		RequestCallback callback = new RequestCallback() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(ApiResponse res) {

                // A page-1 response replaces everything, which makes a top refresh discard older
                // entries.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
				List<Message> items = res.getListResponse("data", new TypeToken<List<Message>>() {
				});
                // A null or empty page marks the end; the "no more" toast appears only when the
                // user was pulling from the bottom.
                hasMore = items != null && items.size() > 0;

                if (hasMore) {
                    mItems.addAll(items);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                        ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                }

                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.show();
                    mEmpty.setMultilineText(R.string.empty_message);
                } else {
                    mEmpty.hide();
                }

				mSwipeRefreshLayout.setEnabled(true);
                // The index still advances after an empty page.
                mIndex++;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
                // The anchor is sent only when it is positive; the page number is always sent.
                if (mAnchor > 0) {
                    params.put("anchor", mAnchor + "");
                }
                params.put("page", mIndex + "");

				return params;

			}

			@Override
			public void onFinished() {
				mSwipeRefreshLayout.setRefreshing(false);
				isLoading = false;
			}

			@Override
			public void onFailed(int errorCode, String msg) {
                // The error view replaces the list only when nothing is shown; otherwise the
                // loaded items stay visible.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, MessageDrawerActivity.this);
                } else {
                    mEmpty.hide();
                }
                hasMore = false;
            }
		};
		String url = null;
        // Only the four known "from" values select an endpoint.
        if ("article_vote".equals(mFrom)) {
            url = ApiUrls.MESSAGE_DRAWER_VOTES;
        } else if ("user_follow".equals(mFrom)) {
            url = ApiUrls.MESSAGE_DRAWER_FOLLOWS;
        } else if ("article_reward".equals(mFrom)) {
            url = ApiUrls.MESSAGE_DRAWER_REWARDS;
        } else if ("family_notice".equals(mFrom)) {
            url = ApiUrls.MESSAGE_FAMILY;
        }
		HttpClient.getInstance().get(url, callback, "message_drawer");
	}

	@Override
	public void onResume() {
		super.onResume();
        if (checkNetworkandLoginError()) {
            return;
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

        // The account changed since the list was loaded: the cached "message" entry is blanked and
        // the old account's items are dropped before reloading.
        if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
            AppController.getInstance().saveToACache("message", "");

            if (mItems != null) {
                mItems.clear();
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            forceRefresh();
        } else if (mItems != null && mItems.isEmpty()) {
			forceRefresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1001 with RESULT_OK empties the list without reloading; request code 1007
		// reapplies follow states from the shared follow cache.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (mItems != null && !mItems.isEmpty()) {
                mItems.clear();
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            mEmpty.hide();
		} else if (requestCode == 1007) {
            restoreFollowStatus();
            mAdapter.notifyDataSetChanged();
        }
	}

    @Override
    public void onEmptyClick(View empty) {
        mEmpty.hide();
        forceRefresh();
    }

    /**
     * 检查是否登录和网络
     */
    private boolean checkNetworkandLoginError() {
        // When not logged in, the network placeholder is tried first, and the login placeholder
        // only if that one was not shown; either way the list is hidden, refresh is disabled and
        // true tells callers to skip loading.
        if (!AppHelper.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            if (mEmpty.showIfNetworkNotWell(getActivity(), this) || mEmpty.showIfUserNotLogin(R.string.message_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setEnabled(false);
            return true;
        }  else {
            // When logged in, the list is shown again and the placeholder is hidden only if there
            // are items to show.
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mItems != null && !mItems.isEmpty()) {
                mEmpty.hide();
            }
        }
        return false;
    }

    /**
     * 恢复关注状态
     */
    private void restoreFollowStatus() {
        // The cache is keyed by platform id; only users found in it get their follow flag
        // overwritten, and the others keep what the server sent.
        Map<Long, Boolean> followCache = AppController.getInstance().getFollowCache();
        for (Message m : mItems) {
            if (m.isFollowType()) {
                User user = m.getUser();
                if (followCache.containsKey(user.getPlatformId())) {
                    user.is_follow = followCache.get(user.getPlatformId());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cached images for the listed messages are released only when the activity is destroyed.
        deleteMessageImageCache();
    }
}

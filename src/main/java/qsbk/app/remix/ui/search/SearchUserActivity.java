/*
 * A user search screen. The search field's search key, Enter, or the search button stores the
 * trimmed query in keyword and calls search, which resets paging to page 1, bumps mSearchSeq and
 * calls onLoad. onLoad fetches 12 users per page from ApiUrls.SEARCH_USER into mItems, the list
 * the adapter shows. Each request captures the sequence number, and its callbacks ignore the
 * result once a newer search has started. Scrolling down or pulling from the bottom calls
 * doLoadMore, which asks for the next page near the list end; isLoading and hasMore gate these
 * loads.
 */
package qsbk.app.remix.ui.search;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.SearchUserAdapter;
import qsbk.app.remix.util.AppHelper;

public class SearchUserActivity extends BaseActivity {
    private EditText et_search;
    private TextView tv_search;
    private ImageView iv_search_clear;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private LinearLayoutManager mLinearLayoutManager;
    private SearchUserAdapter mAdapter;
    private LinearLayout search_header;
    private EmptyPlaceholderView mEmpty;
    /**
     * Page number sent as "page". search resets it to 1, and each onSuccess advances it by one,
     * even when the page came back empty.
     */
    private int mIndex = 0;
    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Search generation counter. search increments it, onLoad captures it, and every callback
     * compares against it, so only the newest search's responses touch the list or the loading
     * state.
     */
    private int mSearchSeq = 0;
    private List<User> mItems = new ArrayList<>();
    /**
     * Last non-blank trimmed query. A blank submit leaves it unchanged, and load-more always uses
     * it rather than the field's current text.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_user;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
        et_search = $(R.id.et_search);
        search_header = $(R.id.search_header);
        iv_search_clear = $(R.id.iv_search_clear);
        tv_search = $(R.id.tv_search);
    }

    @Override
    protected void initData() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new SearchUserAdapter(this, mItems);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //如果没加载的前提下，滑到底部，开始加载更多数据
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull repeats the search for page 1 without the empty-input toast; a bottom
                // pull pages on, checking only isLoading and not hasMore.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    search(false);
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    if (!isLoading)
                        doLoadMore();
                }
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    //键盘事件
                    String text = et_search.getText().toString();
                    // Blank input keeps the previous keyword; search then shows the empty-input
                    // toast instead of loading.
                    if (text != null && text.trim().length() != 0)
                        keyword = text.trim();
                    search(true);
                    return true;
                }
                return false;
            }
        });
        mEmpty.setTextOnly("");
        iv_search_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search.setText("");
                // The 250 ms delay lets the cleared field settle before the soft keyboard is shown
                // again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showSoftInput(SearchUserActivity.this);
                    }
                }, 250);
            }
        });
        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et_search.getText().toString();
                if (text != null && text.trim().length() != 0)
                    keyword = text.trim();
                search(true);
            }
        });
        setUp();
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_search.getText().toString().length() > 0) {
                    iv_search_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_search_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 强制刷新
     */
    private void forceRefresh() {
        // Returns quietly if the views are not bound yet, so a retry tap before initView cannot
        // throw.
        if (mSwipeRefreshLayout == null || mEmpty == null) return;
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mEmpty.hide();
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                // mIndex is set to 1 inside the posted runnable, so the reset happens on the UI
                // thread after layout; search sets it to 1 again.
                mIndex = 1;
                search(false);
            }
        });
    }

    private void search(boolean showToast) {
        // This runs 250 ms later even when the input is blank, so a pull spinner still stops and
        // the keyboard closes when nothing is loaded.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                KeyboardUtils.hideSoftInput(SearchUserActivity.this);
            }
        }, 250);
        String text = et_search.getText().toString();
        // The field's current text decides whether to search, while the request sends keyword.
        // Typed text that was never submitted does not replace keyword.
        if (text == null || text.trim().length() == 0) {
            if (showToast) ToastUtils.Long(R.string.search_empty);
        } else {
            mIndex = 1;
            mSearchSeq++;
            // keyword stays null until a non-blank query has been submitted, so a top pull before
            // the first submit loads nothing.
            if (keyword != null) {
                onLoad();
            }
        }
    }

    private void onLoad() {
        isLoading = true;
        final int seq = mSearchSeq;
        String url = ApiUrls.SEARCH_USER;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("page", "" + mIndex);
                map.put("count", "12");
                map.put("q", keyword);
                return map;
            }

            @Override
            public void onSuccess(ApiResponse resp) {
                // Stale response from an older search: dropping it keeps old results from being
                // mixed into the new list.
                if (seq != mSearchSeq) {
                    return;
                }
                // Page 1 replaces the list; later pages append.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<User> users = resp.getListResponse("users", new TypeToken<List<User>>() {
                });
                // The "no results" text appears only when the first page is an empty list. A null
                // list or any later page hides the placeholder.
                if (users != null && users.isEmpty() && mIndex == 1) {
                    mEmpty.setTextOnly(getString(R.string.search_no_results));
                } else {
                    mEmpty.hide();
                }

                // Any non-empty page means more may follow; an empty or missing page stops scroll
                // paging.
                hasMore = users != null && users.size() > 0;
                if (hasMore) {
                    for (User item : users) {
                        // Builds the full avatar from the response's "template" object, keyed by
                        // the user's t, with '$' replaced by the raw avatar. For example, template
                        // "img/$/s" and avatar "42" give "img/42/s". A missing key gives "" from
                        // optString, so the avatar becomes empty.
                        item.avatar = resp.parent.optJSONObject("template").optString(item.t).replace("$", item.avatar);
                    }
                    mItems.addAll(users);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The "no more" toast is shown only for a bottom pull, not for
                    // scroll-triggered paging.
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(getString(R.string.no_more_content));
                    }
                }
                mIndex++;
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onFailed(int code, String error) {
                if (seq != mSearchSeq) {
                    return;
                }
                // With nothing on screen, the error placeholder replaces the list, and tapping it
                // retries through forceRefresh. Existing results stay visible otherwise.
                if (mItems.isEmpty()) {
                    mEmpty.showError(SearchUserActivity.this, code, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View v) {
                            mEmpty.hide();
                            forceRefresh();
                        }
                    });
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }

                // Stops scroll-triggered paging after a failure; a top pull or a new search starts
                // over.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                // Stale completions are ignored, so an older request cannot clear isLoading or
                // stop the spinner while a newer one is running.
                if (seq != mSearchSeq) {
                    return;
                }
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

        });
    }

    private void doLoadMore() {
        // Loads when the first visible position plus the visible count reaches within one of the
        // total. Example: first visible 8, 5 on screen, 14 items gives 13 >= 13, so it loads.
        int viewableCount = mLinearLayoutManager.getChildCount();
        int all = mLinearLayoutManager.getItemCount();
        int lastItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        if (lastItem + viewableCount >= all - 1) {
            if (mIndex == 1) {
                // If mIndex is still 1, it moves to 2, so a load-more never sends page 1 or takes
                // the list-clearing branch in onSuccess.
                mIndex++;
            }
            if (keyword != null && keyword.length() != 0) {
                onLoad();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the image cache held for each loaded avatar when the screen is destroyed.
        if (mItems != null && !mItems.isEmpty()) {
            for (int i = 0; i < mItems.size(); i++)
                AppHelper.releaseFrescoCache(mItems.get(i).avatar);
        }
    }
}

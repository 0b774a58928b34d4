/*
 * Searches songs by keyword against ApiUrls.SEARCH_MUSIC and shows the results in a paged vertical
 * list. Its refresh layout can be pulled from the top to restart the search, or from the bottom to
 * load the next page. The keyboard search action, the Enter key or the search button stores the
 * trimmed text in keyword and calls search, which resets the page to 1, bumps mSearchSeq and calls
 * onLoad. Each request captures mSearchSeq so that responses from an older search are dropped. An
 * OK result for request code 10001 that carries a picked song is passed back to the caller.
 */
package qsbk.app.remix.ui.search;

import android.app.Activity;
import android.content.Intent;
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

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.adapter.MusicListAdapter2;
import qsbk.app.remix.util.AppHelper;

public class SearchMusicActivity extends BaseActivity {

    /**
     * Page number sent with the next request. Search and forceRefresh set it to 1, and each
     * accepted response adds one.
     */
    private int mIndex = 0;
    private RecyclerView mRecyclerView;

    private EditText et_search;//搜索框
    private ImageView iv_search_clear;//删除按钮
    private EmptyPlaceholderView mEmpty;

    /**
     * Last trimmed non-blank text that was submitted. Blank submissions leave it unchanged, and a
     * refresh from the top reuses it.
     */
    private String keyword;//搜索关键词
    private List<Music> mItems = new ArrayList<>();
    private MusicListAdapter2 mAdapter;

    private LinearLayout search_header;
    private TextView tv_search;

    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Generation counter for searches. A response whose captured value differs from the current
     * one belongs to an older search and is ignored.
     */
    private int mSearchSeq = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_music;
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

        mAdapter = new MusicListAdapter2(this, mItems, "recorder");
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down runs the same bottom check as a pull from the bottom, unless a
                // request is running or the last page came back empty.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A pull from the top repeats the last search without a toast. A pull from the
                // bottom asks for the next page, unless one is already loading.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    search(false);
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    if (isLoading) {
                        return;
                    }
                    doLoadMore();
                }
            }
        });


        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean flag = false;

                //修改回车键功能
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String input = et_search.getText().toString();

                    if (input != null && input.trim().length() != 0) {
                        keyword = input.trim();
                    }
                    search(true);
                    flag = true;
                }
                return flag;
            }
        });

        mEmpty.setTextOnly("");
        iv_search_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_search.setText("");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showSoftInput(SearchMusicActivity.this);

                    }
                }, 250);
            }
        });

        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = et_search.getText().toString();

                if (input != null && input.trim().length() != 0) {
                    keyword = input.trim();
                }
                search(true);
            }
        });
        setUp();
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String tempName = et_search.getText().toString();
                // The clear button is shown only while the field holds text.
                if (tempName.length() > 0) {
                    iv_search_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_search_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void forceRefresh() {
        // Returns early if the views are not bound yet. Otherwise it shows the list, hides the
        // placeholder and, on a later turn of the message queue, shows the spinner and reruns the
        // search from page 1.
        if (mSwipeRefreshLayout == null || mEmpty == null) {
            return;
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mEmpty.hide();
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mIndex = 1;
                search(false);
            }
        });
    }

    private void search(boolean showToast) {
        // Whatever the outcome below, 250 ms later the spinner is stopped and the keyboard is
        // hidden.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                KeyboardUtils.hideSoftInput(SearchMusicActivity.this);
            }
        }, 250);
        String str = et_search.getText().toString();
        // The live text in the box gates the search, but the request sends keyword. Text that is
        // typed but not yet submitted therefore still lets a pull from the top rerun the previous
        // keyword. Blank text makes no request and, when showToast is set, shows the empty-search
        // message.
        if (!(str == null || str.trim().length() == 0)) {
            mIndex = 1;
            // Bumping the counter before onLoad makes any request still in flight for the old
            // search stale.
            mSearchSeq++;
            // Until something has been submitted there is no query to send.
            if (keyword != null) {
                onLoad();
            }
        } else {
            if (showToast) {
                ToastUtils.Long(R.string.search_empty);
            }
        }
    }


    private void onLoad() {
        isLoading = true;
        // Captured per request; each callback compares it with mSearchSeq before touching shared
        // state.
        final int seq = mSearchSeq;

        String SEARCH_MUSIC = ApiUrls.SEARCH_MUSIC;
        HttpClient.getInstance().get(SEARCH_MUSIC, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (seq != mSearchSeq) {
                    return;
                }
                // Page 1 replaces the old results.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<Music> musicList = response.getListResponse("songs", new TypeToken<List<Music>>() {
                });
                // The no-results message appears only for an empty first page; an empty later page
                // just ends paging.
                if ((musicList == null || musicList.isEmpty()) && mIndex == 1) {
                    mEmpty.setTextOnly(getString(R.string.search_no_results));
                } else {
                    mEmpty.hide();
                }

                hasMore = (musicList != null && musicList.size() > 0);
                if (hasMore) {
                    mItems.addAll(musicList);
                    mAdapter.notifySelectedMusic();
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The end-of-list toast appears only when the user pulled from the bottom and
                    // that pull is still refreshing.
                    if (mSwipeRefreshLayout.isRefreshing()
                            && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(getString(R.string.no_more_content));
                    }
                }

                // Advances after every accepted response, so the next bottom load asks for the
                // following page. Example: search sets 1, the response sets 2, and the next
                // doLoadMore sends page 2.
                mIndex++;
                mSwipeRefreshLayout.setRefreshing(true);

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The page parameter is read here, when the request is built, so mIndex must
                // already point at the wanted page.
                params.put("page", "" + mIndex);
                params.put("count", "12");
                params.put("q", keyword);
                return params;
            }

            @Override
            public void onFinished() {
                // A stale request leaves isLoading and the spinner alone; the newer request's
                // callback clears them.
                if (seq != mSearchSeq) {
                    return;
                }
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int code, String msg) {
                if (seq != mSearchSeq) {
                    return;
                }
                // With no results on screen, the error replaces the list and a tap on it retries
                // through forceRefresh. Otherwise the existing results stay visible.
                if (mItems.isEmpty()) {
                    mEmpty.showError(SearchMusicActivity.this, code, new EmptyPlaceholderView.EmptyClickListener() {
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
                // Stops further page loads after any failure, until a later success sets hasMore
                // again.
                hasMore = false;
            }
        });
    }


    private void doLoadMore() {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Loads only when the last visible row reaches the second-to-last item. Example: 12 rows,
        // first visible position 5 and 7 rows on screen gives 12 >= 11, so the next page is
        // requested. With first visible position 2 the sum is 9, and the spinner is just closed.
        if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - 1)) {//底部
            // A page counter still at 1 is moved to 2, so this request does not repeat page 1.
            if (mIndex == 1) {
                mIndex++;
            }
            // Without a submitted keyword there is nothing to page, so only the spinner is
            // stopped.
            if (keyword == null || keyword.length() == 0) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                onLoad();
            }
        } else {//滑动过程没有到底部，手动关闭刷新头
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops song playback held by the adapter once the screen is no longer visible.
        mAdapter.stopMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtils.hideSoftInput(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the image cache entry for each result's album picture as the screen is destroyed.
        if (mItems != null && !mItems.isEmpty()) {
            for (int i = 0; i < mItems.size(); i++) {
                AppHelper.releaseFrescoCache(mItems.get(i).album_pic);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 10001 that carries a music extra is forwarded. The
        // song is read and put back onto the same Intent, which becomes this screen's result
        // before it closes.
        if (resultCode == Activity.RESULT_OK && requestCode == 10001 && data != null && data.hasExtra("music")) {
            Music music = (Music) data.getSerializableExtra("music");
            data.putExtra("music", music);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

}

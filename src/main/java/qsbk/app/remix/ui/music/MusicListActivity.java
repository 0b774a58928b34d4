/*
 * Shows the songs of one music library, passed in the launching Intent, as a paged vertical list
 * loaded from ApiUrls.SONG_LIST with the library id and a page number. The page counter mIndex and
 * the isLoading and hasMore flags are shared by the pull-to-refresh listener, the scroll and touch
 * listeners and the request callback: refresh resets the page to 1, loading more advances it, and
 * a failed page request steps it back. A successful first page replaces the list, while later
 * pages are appended. Music playback is paused when the screen pauses and released when it is
 * destroyed.
 */
package qsbk.app.remix.ui.music;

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

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MusicListAdapter;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicListActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener, MainActivity.TabClickListener {
    private static final int COLUMN_NUM = 2;
    private LinearLayoutManager mLinearLayoutManager;
    private MusicListAdapter mAdapter;
    private ArrayList<Music> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private MusicLib mMusicLib;

    /**
     * True from the start of onLoad until the request's onFinished; while it is set, the scroll
     * and touch triggers start no further page request.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back empty, which stops the scroll and touch triggers; any later
     * non-empty page sets it again.
     */
    private boolean hasMore = true;
    /**
     * One-based page number sent as the page parameter. It is read when the request builds its
     * parameters, so it must already hold the wanted page when onLoad runs.
     */
    private int mIndex = 1;
    private String mFrom;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Lets the user close the screen with a swipe gesture, configured by AppHelper.
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);


    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mMusicLib = (MusicLib) intent.getSerializableExtra("musicLib");
            mFrom = intent.getStringExtra("from");
        }
        // Without a library there is no id to request, so the screen closes at once.
        if (mMusicLib == null) {
            finish();
        } else {

            setTitle(mMusicLib.name);
            findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a quick repeated tap on the title jumps the list back to the first row.
                    if (AppHelper.isFastDoubleClick()) {
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            });
            findViewById(R.id.iv_up).setVisibility(View.VISIBLE);
            setUp();


            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pulling down restarts from page 1; onSuccess then clears the old rows before
                    // adding the new ones.
                    mIndex = 1;
                    onLoad();
                }
            });
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mAdapter = new MusicListAdapter(getActivity(), mItems, mFrom);
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (!isLoading && hasMore && dy > 0) {
                        doLoadMore();
                    }

                    // Pull-to-refresh is allowed only while the first row is fully visible, so a
                    // downward drag in the middle of the list scrolls instead of refreshing.
                    mSwipeRefreshLayout.setEnabled(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                }
            });
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                public int mLastY;
                public int mStartY;
                private int mTouchSlop;//最小移动距离

                {
                    ViewConfiguration configuration = ViewConfiguration.get(getActivity());
                    mTouchSlop = configuration.getScaledTouchSlop();
                }

                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    // ACTION_MOVE stores the latest Y and falls through into the ACTION_UP test,
                    // so each move past the touch slop can request the next page. A start Y of
                    // exactly 0 also passes the test.
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mStartY = (int) ev.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mLastY = (int) ev.getY();
                        case MotionEvent.ACTION_UP:
                            //如果移动距离大于最小移动距离则开始加载更多
                            if (mStartY - mLastY >= mTouchSlop || mStartY == 0) {
                                if (!isLoading && hasMore) {
                                    doLoadMore();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the RecyclerView, so normal scrolling
                    // still works.
                    return false;
                }
            });
            mRecyclerView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    return false;
                }
            });
            // The first page is requested as soon as the list is set up.
            forceRefresh();
        }
    }

    private void doLoadMore() {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

        // Loads the next page only when the last visible row is within two of the end. Example: 20
        // rows, first visible position 12 and 6 rows on screen gives 18 >= 18, so mIndex goes to 2
        // and onLoad runs. With first visible position 10 the sum is 16, and nothing happens.
        if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - 2)) {
            ++mIndex;
            onLoad();
        }
    }
//////////////////////////////////////////加载更多和刷新////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onTabClick() {
        // Re-enables pull-to-refresh, which onFailed may have turned off. At the top a tab tap
        // reloads; elsewhere it only scrolls to the top, so a second tap is needed to reload.
        mSwipeRefreshLayout.setEnabled(true);
        if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            forceRefresh();
        } else {
            mRecyclerView.scrollToPosition(0);
        }
    }

    private void forceRefresh() {
        // Posting runs the spinner and the request on the view's message queue, after the current
        // layout pass.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    private void onLoad() {
        isLoading = true;
        String MUSIC_LIB = ApiUrls.SONG_LIST;
        HttpClient.getInstance().get(MUSIC_LIB, new RequestCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Page 1 replaces the list; any later page is appended.
                if (mIndex == 1) {
                    mItems.clear();
                }
                List<Music> musicList = response.getListResponse("songs", new TypeToken<List<Music>>() {
                });
                // An empty or missing song list marks the end of the library and leaves the rows
                // untouched.
                if (musicList != null && musicList.size() > 0) {
                    hasMore = true;
                    mItems.addAll(musicList);
                    mAdapter.notifySelectedMusic();
                    mAdapter.notifyDataSetChanged();
                } else {
                    hasMore = false;
                }
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setTextOnly(getString(R.string.nothing_here));
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("lib_id", mMusicLib.id);
                params.put("page", "" + mIndex);
                return params;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                // Clearing isLoading here is what allows the next scroll or touch trigger to
                // request a page.
                isLoading = false;
            }

            @Override
            public void onFailed(int code, String msg) {
                // Steps the page back so the next load-more asks for the same page again; page 1
                // stays at 1. Example: a failed page 3 leaves mIndex at 2, and the next trigger
                // raises it to 3 again.
                if (mIndex > 1) {
                    --mIndex;
                }
                if (mItems.isEmpty()) {
                    // With nothing to show, the placeholder shows the error and uses this activity
                    // as its tap listener. Pull-to-refresh is turned off, so only that tap or a
                    // tab tap retries.
                    mEmpty.showError(getActivity(), code, MusicListActivity.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }
            }
        }, "music_lib");

    }

    @Override
    public void onEmptyClick(View view) {
        // Retry from the error placeholder: hide it and reload with the spinner shown.
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 10001 is forwarded unchanged as this screen's result, and
        // the screen closes.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback started from the list stops when the screen leaves the foreground.
        MusicPlayerManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared player is released when this screen is destroyed.
        MusicPlayerManager.getInstance().release();
    }

}

/*
 * Music library tab: a two-column grid of song lists with an optional full-width banner row at
 * position 0. On start, cached banner and list JSON from ACache is shown at once, then
 * forceRefresh fetches fresh data. A refresh runs the banner request first, and only its success
 * chains to the list request for page 1. Both page-1 responses are written back to the cache.
 * Load-more goes straight to the list request with a higher mIndex, triggered by a downward scroll
 * or an upward touch gesture. Resume and unhide reload only when the list is empty, and a tab
 * click either refreshes or scrolls to the top.
 */
package qsbk.app.remix.ui.music;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.net.message.MusicBannerResponse;
import qsbk.app.remix.net.message.MusicLibResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MusicLibAdapter;

public class MusicLibFragment extends BaseFragment implements MainActivity.TabClickListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private MusicLibAdapter mAdapter;

    /**
     * 1-based list page; it is raised before each load-more and rolled back on failure, never
     * below 1.
     */
    private int mIndex = 1;
    private static final String BUNDLE_FROM = "from";
    private String mFrom;
    /**
     * Also the width of the banner row, which getSpanSize returns as a literal 2.
     */
    private final static int COLUMN_NUM = 2;
    private ArrayList<MusicLib> mItems = new ArrayList<>();
    /**
     * Shared with the adapter through setBannerItems; it is cleared and refilled in place.
     */
    private ArrayList<MusicBanner> mBannerItems = new ArrayList<>();

    private boolean isLoading = false;
    private boolean hasMore = true;

    /**
     * True between onPause and onResume, so only a real resume, not the first one, calls reload.
     */
    private boolean mPause = false;

    public static MusicLibFragment newInstance(String from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_FROM, from);

        MusicLibFragment fragment = new MusicLibFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFrom = args.getString(BUNDLE_FROM);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_lib;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        // A pull resets to page 1 and goes through the banner-first chain.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIndex = 1;
                onLoad();
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        // When banners exist, position 0 spans both columns, so the list cards after it pair up
        // two per row.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 第一项是Banner时，占满span
                if (position == 0 && mBannerItems!= null && mBannerItems.size() > 0) {
                    return 2;
                }
                return 1;// 正常情况占1个span
            }
        });

        mAdapter = new MusicLibAdapter(getActivity(), mItems, mFrom);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!isLoading && hasMore && dy > 0) {// 向下滚动时才触发
                    doLoadMore();
                }
                // Pull-to-refresh is enabled only while the first item is fully visible, so the
                // refresh gesture does not take over ordinary scrolling lower in the list.
                mSwipeRefreshLayout.setEnabled(
                        mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0
                );
            }
        });
        // A second load trigger based on finger travel; it returns false so the RecyclerView still
        // gets every event and scrolls normally.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            private int mTouchSlop;
            public int mLastY;
            public int mStartY;

            {{
                // The instance initializer reads the platform touch slop once, when the listener
                // is created.
                mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }}

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = (int) event.getY();
                        break;
                    // There is no break, so every move also runs the load check under ACTION_UP.
                    case MotionEvent.ACTION_MOVE:
                        mLastY = (int) event.getY();
                    case MotionEvent.ACTION_UP:
                        // For example, starting at y=500 and moving to 450 with a slop of 16 gives
                        // 50 >= 16, which counts as an upward swipe. A start of exactly 0 passes
                        // the distance test for any movement.
                        if (((mStartY - mLastY) >= mTouchSlop || mStartY == 0) // 用户在向上滑动了
                                && !isLoading // 不在加载中状态
                                && hasMore // 还有更多数据时
                                ) {
                            doLoadMore();
                        }
                        break;
                    default:break;
                }

                return false;
            }
        });

        // The 47dp bottom padding is added only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            mRecyclerView.setPadding(0, 0, 0, DisplayUtils.dp2Px(47));
        }
        loadCacheAndAysncNetwork();
    }

    // 读取本地缓存数据，并发送请求
    private void loadCacheAndAysncNetwork() {
        // Cached banners are handed to the adapter right away, but the grid is refreshed only when
        // list items are also cached.
        String mBannerCache= AppController.getInstance().getACache().getAsString("music_banner_cache");
        if (!TextUtils.isEmpty(mBannerCache)) {
            MusicBannerResponse bannerResponse = AppController.fromJson(mBannerCache, MusicBannerResponse.class);
            if (bannerResponse != null && bannerResponse.data != null && bannerResponse.data.size() > 0) {
                mBannerItems.addAll(bannerResponse.data);
                mAdapter.setBannerItems(mBannerItems);
            }
        }

        //读取Music Library 缓存
        String mMusicLibCacheStr = AppController.getInstance().getACache().getAsString("music_lib_cache");
        if (!TextUtils.isEmpty(mMusicLibCacheStr)) {
            MusicLibResponse response = AppController.fromJson(mMusicLibCacheStr, MusicLibResponse.class);
            if (response != null && response.lib_list != null && response.lib_list.size() > 0) {
                mItems.addAll(response.lib_list);
            }
        }
        // 只有Banner缓存和歌单缓存都有的情况下，才展示instant/cached results
        if (mBannerItems.size() > 0 && mItems.size() > 0) {
            mAdapter.notifyDataSetChanged();
        }

        forceRefresh();
    }

    /**
     * Uses the same near-end test as the scroll check (visible + first visible >= total - 2), then
     * requests the next list page without refetching banners.
     */
    private void doLoadMore() {
        int visibleItemCount = mGridLayoutManager.getChildCount();
        int totalItemCount = mGridLayoutManager.getItemCount();
        int pastVisibleItems = mGridLayoutManager.findFirstVisibleItemPosition();

        if ((visibleItemCount + pastVisibleItems) >= totalItemCount - COLUMN_NUM){
            mIndex++;
            onLoadMusicLib();
        }
    }

    /**
     * Posting to the refresh layout lets the spinner be set after the view is attached and laid
     * out.
     */
    private void forceRefresh() {
        mIndex = 1;
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    private void onLoad() {
        // 加载Banner
        onLoadBanner();
    }

    /**
     * Banner request: a success replaces the banners, caches the raw body and then chains the list
     * load. A failure stops the spinner and never requests the list.
     */
    private void onLoadBanner() {
        String url = ApiUrls.MUSIC_BANNER;
        HttpClient.getInstance().get(url,new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(ApiResponse response) {
                mBannerItems.clear();
                // 缓存原始的网络请求
                AppController.getInstance().saveToACache("music_banner_cache", response.response);
                List<MusicBanner> musicBannerList = response.getListResponse("data", new TypeToken<List<MusicBanner>>(){});
                if(musicBannerList!=null && musicBannerList.size()>0){
                    mBannerItems.addAll(musicBannerList);
                }
                mAdapter.setBannerItems(mBannerItems);
                onLoadMusicLib();
            }

            @Override
            public void onFailed(int code, String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFinished() {
            }
        }, "music_banner");
    }

    /**
     * List request: isLoading is set here and cleared in onFinished, together with the spinner,
     * whatever the outcome.
     */
    private void onLoadMusicLib() {
        isLoading = true;
        String url = ApiUrls.MUSIC_LIB;
        HttpClient.getInstance().get(url,new RequestCallback() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailed(int code, String message) {
                if (mIndex > 1) {
                    mIndex--;
                }
            }

            @Override
            public Map<String,String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("page", mIndex + "");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Only page 1 is cached, so the cache always holds the first page of lists.
                if (mIndex == 1) {
                    mItems.clear();
                    AppController.getInstance().saveToACache("music_lib_cache", response.response);
                }

                List<MusicLib> libList = response.getListResponse("lib_list",new TypeToken<List<MusicLib>>(){});
                // An empty or missing page ends scroll and touch loading until a later non-empty
                // page sets the flag again.
                if (libList != null && libList.size() > 0) {
                    hasMore = true;
                    mItems.addAll(libList);
                } else {
                    hasMore = false;
                }
                mAdapter.notifyDataSetChanged();
            }
        }, "music_lib");
    }

    /**
     * Reloads only when returning from a pause, and reload itself skips the fetch unless the list
     * is empty and visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPause) {
            reload();
        }
        mPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter stops its banner carousel.
        mRecyclerView.setAdapter(null);
    }

    /**
     * Runs on both hide and show; reload's isHidden check makes it fetch only on show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        reload();
    }

    /**
     * Refreshes only when visible and nothing is loaded, so returning to a filled list keeps its
     * scroll position.
     */
    private void reload() {
        if (!isHidden() && mItems.isEmpty()) {
            forceRefresh();
        }
    }

    /**
     * Refresh is re-enabled because the scroll listener may have disabled it. If the first item is
     * fully visible the list is refreshed, otherwise it jumps to the top.
     */
    @Override
    public void onTabClick() {
        mSwipeRefreshLayout.setEnabled(true);
        if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            forceRefresh();
        } else {
            mRecyclerView.scrollToPosition(0);
        }
    }
}

/*
 * Shows a three-column grid of videos that use one song, taken from the "hot" endpoint when the
 * tag is "hot" and from the "new" endpoint otherwise. Pages arrive through onLoad, which sends the
 * page number in mIndex, the cursor in mLast and the song id. Each success appends to mItems, or
 * replaces it when the page is 1, and then updates the cursor. mIndex, mLast, isLoading and
 * hasMore are shared by the scroll listener, the bottom pull, the click handler and the request
 * callbacks. forceRefresh and onFinished cast the host activity to MusicDetailActivity, so the
 * fragment must live inside one.
 */
package qsbk.app.remix.ui.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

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
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.MusicDetailVideoAdapter;
import qsbk.app.remix.ui.feed.MusicVideoActivity;

public class MusicDetailVideoFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener {

    private SwipeRefreshLayoutBottom mSwipeRefreshLayoutBottom;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;

    /**
     * 1-based page number sent to the server; it is raised before each load-more, reset to 1 by
     * forceRefresh and lowered again on failure, and a value of 1 makes the next success replace
     * the list.
     */
    private int mIndex = 1;
    public static final int REQUEST_FEED = 101;

    private EmptyPlaceholderView mEmpty;

    // 翻页用的 last 参数
    private long mLast = 0;
    /**
     * The same list object is handed to the adapter and to AppController on click, so it is only
     * ever mutated in place.
     */
    private ArrayList<Video> mItems = new ArrayList<>();

    private MusicDetailVideoAdapter mAdapter;

    /**
     * Set when a request starts and cleared in onFinished; the scroll listener and the bottom pull
     * both check it so requests never overlap.
     */
    private boolean isLoading = false;
    /**
     * Recomputed from each successful page and cleared on failure; only the scroll listener checks
     * it, while the bottom pull ignores it.
     */
    private boolean hasMore = true;
    private Handler mHandler = new Handler();

    private final static int COLUMN_NUM = 3;

    private static final String BUNDLE_FEED = "music";
    private static final String BUNDLE_TAG = "tag";

    // 区分,“热门”和“最新”
    private String mTag;

    // 当前“歌曲”
    private Music mMusic;

    /**
     * Thumbnail URLs are rebuilt at 180x320 from these two values to find the Fresco cache entries
     * to release.
     */
    private int COVER_HEIGHT = 320;
    private int COVER_WIDTH = 180;

    /**
     * The song and tag go into the arguments so they survive fragment recreation; onLoad
     * dereferences both, so instances must come from here.
     */
    public static MusicDetailVideoFragment newInstance(Music song, String tag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_FEED, song);
        bundle.putString(BUNDLE_TAG, tag);
        MusicDetailVideoFragment fragment = new MusicDetailVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMusic = (Music) args.getSerializable(BUNDLE_FEED);
            mTag = args.getString(BUNDLE_TAG);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_detail_video;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher_bottom);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView)findViewById(R.id.empty);
        mEmpty.setMultilineText(R.string.empty_music_detail);

        // The bottom pull runs doLoadMore only when idle, and doLoadMore hides the spinner itself
        // when the list is not near its end.
        mSwipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    doLoadMore();
                }
            }
        });
    }

    @Override
    protected void initData() {
        mLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MusicDetailVideoAdapter(getActivity(), mItems);
        // The click publishes the current list, page and cursor so MusicVideoActivity can open at
        // the tapped position and keep paging from the same place.
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppHelper.isFastDoubleClick()) {
                    AppController.getInstance().setTempCachedFeeds(mItems);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MusicVideoActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("page",mIndex);
                    intent.putExtra("last",mLast);
                    intent.putExtra("songId", mMusic.id);
                    intent.putExtra("tag",mTag);
                    AppHelper.startActivityWithScaleUpAnimation(getActivity(), intent, view, REQUEST_FEED);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // Only downward scrolls (dy > 0) with more data available ask for the next page.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!isLoading && hasMore && dy > 0) {// 向下滚动时才触发
                    doLoadMore();
                }
            }
        });

        forceRefresh();
    }

    /**
     * Each item's thumbnail URL is rebuilt and released from the Fresco cache; the images are not
     * reloaded here when the fragment is shown again.
     */
    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            String url = AppHelper.getVideoThumbnail(mItems.get(i).getThumbUrl(), COVER_WIDTH, COVER_HEIGHT);
            AppHelper.releaseFrescoCache(url);
        }
    }

    /**
     * Resetting the page to 1 and the cursor to 0 makes the next success clear the list. The load
     * is posted so it runs after the current message, and it is skipped if the activity is gone or
     * finishing.
     */
    public void forceRefresh() {
        mIndex = 1;
        mLast = 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ((MusicDetailActivity) activity).setRefreshing();
                    onLoad();
                }
            }
        });
    }

    /**
     * Loads only near the end of the grid. For example, with 12 items, first visible 3 and 9
     * children, 9 + 3 >= 12 - 3, so page mIndex + 1 is requested. With 30 items, first visible 0
     * and 9 children, 9 < 27, so only the spinner is stopped.
     */
    private void doLoadMore() {
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

        if ((visibleItemCount + pastVisibleItems) >= totalItemCount - COLUMN_NUM){
            mIndex++;
            onLoad();
        } else {
            mSwipeRefreshLayoutBottom.setRefreshing(false);
        }
    }

    private void onLoad() {
        isLoading = true;
        String url = mTag.equalsIgnoreCase("hot") ? ApiUrls.MUSIC_DETAIL_HOT_VIDEO : ApiUrls.MUSIC_DETAIL_NEW_VIDEO;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("last", mLast + "");
                params.put("page", mIndex + "");
                params.put("song_id", mMusic.id);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Page 1 clears the old items and notifies the adapter before the new ones are
                // appended at position 0.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();// 清空recyclerview
                }

                List<Video> items = response.getListResponse("feeds", new TypeToken<List<Video>>(){});
                // A null or empty list marks the end; the toast appears only when the user pulled
                // from the bottom.
                hasMore = items != null && items.size() > 0;
                if (hasMore) {
                    int positionStart = mItems.size();
                    mItems.addAll(items);
                    // 有更新时，也只是通知插入的ItemCount。ItemRangeInserted还能产生动画。
                    mAdapter.notifyItemRangeInserted(positionStart, items.size());
                } else if (mSwipeRefreshLayoutBottom.isRefreshing()) {
                    ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                }

                // The next cursor is the server's "last" value when positive, otherwise the id of
                // the last item, otherwise 0.
                long last = response.getSimpleDataLong("last");
                if (last > 0) {
                    mLast = last;
                } else {
                    mLast = getLastArticleTimestamp();
                }
                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.setVisibility(View.GONE);
                } else {
                    mEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinished() {
                // The loading flag is always cleared here, but the spinners are stopped only while
                // the activity is alive.
                isLoading = false;
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ((MusicDetailActivity) activity).stopRefreshing();
                    mSwipeRefreshLayoutBottom.setRefreshing(false);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // When nothing is shown, the error placeholder appears with this fragment as its
                // retry listener, which leads to onEmptyClick; the page number is rolled back and
                // scroll loading stops.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), code, MusicDetailVideoFragment.this);
                } else {
                    mEmpty.hide();
                }
                mIndex--;
                hasMore = false;
            }
        });
    }

    // 在翻页时，因为采用了上拉加载更多模式，更新数据前没有清空mItems。所以将最后一项的id记录
    private long getLastArticleTimestamp(){
        // Returns 0 when the list is empty, the last item is null or its id is not positive, so
        // the next request sends last=0.
        if(mItems!=null && mItems.size()>0){
            Video item = mItems.get(mItems.size()-1);
            if(item!=null && item.id > 0){
                return item.id;
            }
        }
        return 0;
    }


    /**
     * Retry from the error placeholder hides it and reloads from page 1.
     */
    @Override
    public void onEmptyClick(View view) {
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    /**
     * Thumbnails are released only when the fragment becomes hidden, not when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            deleteThumbnailCache();
        }
    }

    /**
     * Releases the thumbnails of every loaded item when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteThumbnailCache();
    }
}

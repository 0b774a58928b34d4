/*
 * Lists the songs of one music library in a RecyclerView that can be refreshed by pulling from the
 * top or the bottom, paging with mIndex. The fragment loads only when it is visible to the user
 * and its list is empty: it adds whatever list is cached under "music_list_<id>", then forces a
 * network refresh. Scrolling down near the end, or pulling from the bottom, raises mIndex and
 * requests the next page. isLoading prevents overlapping requests, and hasMore stops scroll paging
 * once a page comes back empty. Album cover images are released from the Fresco cache as rows
 * scroll out, and all of them are released in onDestroy.
 */
package qsbk.app.remix.ui.music;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.adapter.MusicListAdapter;
import qsbk.app.remix.util.AppHelper;

public class MusicLibPagerFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener
{
    private static final String TAG = MusicLibPagerFragment.class.getSimpleName();

    private static final String MUSIC_LIB_ID = "music_lib_id";

    private String mMusicLibId;

    private EmptyPlaceholderView mEmpty;

    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private MusicListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * A fixed value handed to MusicListAdapter; nothing here changes it.
     */
    private String mFrom = "recorder";

    private ArrayList<Music> mItems = new ArrayList<Music>();

    /**
     * isLoading is set in onLoad and cleared in onFinished. hasMore turns false when a page
     * returns no songs and true again when a later page returns some.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    /**
     * The page number sent to the server. Page 1 replaces the list; a failed later page rolls this
     * back by one.
     */
    private int mIndex = 1;

    public static MusicLibPagerFragment newInstance(String id)
    {
        MusicLibPagerFragment fragment = new MusicLibPagerFragment();
        Bundle args = new Bundle();
        args.putString(MUSIC_LIB_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment created any other way has null
        // arguments and throws here.
        mMusicLibId = getArguments().getString(MUSIC_LIB_ID);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_music_lib_pager;
    }

    @Override
    protected void initView()
    {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData()
    {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mAdapter = new MusicListAdapter(getActivity(), mItems, mFrom);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Every downward scroll event while idle with pages remaining asks doLoadMore,
                // which decides whether the end is close enough to load.
                if (!isLoading && hasMore && dy > 0)
                {
                    doLoadMore();
                }
                deleteMusicCoverCache(dy);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener()
        {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction)
            {
                // Pulling from the top restarts at page 1, while pulling from the bottom loads the
                // next page unless a request is already running.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP)
                {
                    mIndex = 1;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                {
                    if (!isLoading)
                    {
                        doLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Scrolling down releases the row just above the first visible one, and any other scroll
     * releases the row just below the last visible one. For example, if row 10 is first visible
     * while scrolling down, row 9's cover is freed. Only one row is released per scroll event.
     */
    private void deleteMusicCoverCache(int dy) {
        if(dy > 0) {
            int position = mLinearLayoutManager.findFirstVisibleItemPosition();
            if(position - 1 >= 0) {
                AppHelper.releaseFrescoCache(mItems.get(position - 1).album_pic);
            }
        }else {
            int position = mLinearLayoutManager.findLastVisibleItemPosition();
            if(position + 1 < mItems.size()) {
                AppHelper.releaseFrescoCache(mItems.get(position + 1).album_pic);
            }
        }
    }

    private Handler mHandler = new Handler();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser +", "+this);
        // The hint can arrive before the fragment is attached, when getActivity() is null, so the
        // visibility check is repeated once after 100 ms.
        if (getActivity() == null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isVisibleToUser() && mItems.isEmpty())
                    {
                        loadCacheAndAysncNetwork();
                    }
                }
            }, 100);
        }
        else if(isVisibleToUser() && mItems.isEmpty())
        {
            loadCacheAndAysncNetwork();
        }
    }

    protected boolean isVisibleToUser()
    {
        // All three conditions must hold: the view is shown, the pager marks this page as current,
        // and the fragment is attached.
        return isVisible() && getUserVisibleHint() && getActivity() != null;
    }

    private void loadCacheAndAysncNetwork()
    {
        // Anything other than a List in the cache is ignored; an exception while adding it is
        // printed and the refresh still runs.
        Object object = AppController.getInstance().getACache().getAsObject("music_list_" + mMusicLibId);
        if (object != null && object instanceof List)
        {
            try
            {
                mItems.addAll((List) object);
                mAdapter.notifyDataSetChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The network refresh runs whether or not anything was restored from the cache.
        forceRefresh();
    }

    private void forceRefresh()
    {
        // The work is posted to the layout's queue, so the spinner and the request start after the
        // current pass.
        mSwipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    private void doLoadMore()
    {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Loads once the last visible row is within 3 of the end. For example, 8 visible rows from
        // position 10 out of 20 gives 18 >= 17, so the next page is fetched; otherwise only the
        // bottom spinner is stopped.
        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 3)
        {
            mIndex++;
            onLoad();
        } else
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onLoad()
    {
        isLoading = true;
        String url = ApiUrls.SONG_LIST;
        HttpClient.getInstance().get(url, new RequestCallback()
        {
            @Override public void onSuccess(ApiResponse response)
            {
                // Page 1 replaces the list, so the old rows are cleared before the new ones are
                // added.
                if (mIndex == 1)
                {
                    mItems.clear();
                    AppController.getInstance().saveToACache("music_list_" + mMusicLibId, mItems);
                }
                List<Music> data = response.getListResponse("songs", new TypeToken<List<Music>>()
                {
                });
                // A missing or empty page ends scroll paging; the "no more" toast appears only if
                // the user pulled from the bottom.
                hasMore = (data != null && data.size() > 0);
                if (hasMore)
                {
                    mItems.addAll(data);
                    mAdapter.notifySelectedMusic();
                    mAdapter.notifyDataSetChanged();
                }
                //没有数据的时候 做处理
                else
                {
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                    {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }

                if (mItems == null || mItems.isEmpty())
                {
                    mEmpty.setTextOnly(getString(R.string.nothing_here));
                } else
                {
                    mEmpty.hide();
                }
            }

            @Override public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lib_id", mMusicLibId);
                params.put("page", mIndex + "");
                return params;
            }

            @Override public void onFinished()
            {
                // Ends the spinner and lifts the loading guard, so scrolling and pulling can
                // request again.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override public void onFailed(int errCode, String msg)
            {
                // A failed later page rolls mIndex back, so the next attempt asks for the same
                // page; for example, if page 3 fails, mIndex becomes 2 and the next load raises it
                // to 3 again.
                if (mIndex > 1)
                {
                    mIndex--;
                }
                if (mItems.isEmpty())
                {
                    // With nothing to show, an error view with retry appears and pulling is
                    // disabled; onEmptyClick turns pulling back on.
                    mEmpty.showError(getActivity(), errCode, MusicLibPagerFragment.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else
                {
                    mEmpty.hide();
                }
            }
        }, "music_lib");
    }

    @Override
    public void onEmptyClick(View v)
    {
        mSwipeRefreshLayout.setEnabled(true);
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    public void scrollToTop(){
        if (mRecyclerView !=null)
        {
            // For far positions the list first jumps to row 20, so the animation covers at most 20
            // rows; for example, from row 150 it jumps to 20 and then scrolls smoothly to 0.
            if(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition()>20)
            {
                mRecyclerView.scrollToPosition(20);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Frees the cover image of every loaded song; onDestroy calls this.
     */
    public void clearMusicCoverCache() {
        for(int i=0; i<mItems.size(); i++) {
            AppHelper.releaseFrescoCache(mItems.get(i).album_pic);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMusicCoverCache();
    }
}

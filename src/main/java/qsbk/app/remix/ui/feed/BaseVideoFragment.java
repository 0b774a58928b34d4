/*
 * A vertical pager of video pages, backed by mItems and by an adapter that the subclass builds in
 * createAdapter. Subclasses supply the URL, prepare parameters for either a refresh or a load-more
 * before each request, and consume responses in onRequestSuccess. Loading runs one request at a
 * time under mLoading: pull-to-refresh at the top, pull at the bottom, approaching the last pages,
 * and forceRefresh all start onLoad only while nothing is loading, and onFinished clears the flag.
 * The top refresher is enabled only on page 0 and the bottom one only on the last page. Activity
 * results, hidden changes and navigation-bar changes are forwarded to the page fragments.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.VideoPagerAdapter;
import qsbk.app.remix.ui.widget.VerticalViewPager;

public abstract class BaseVideoFragment extends BaseFragment implements ViewPager.OnPageChangeListener, EmptyPlaceholderView.EmptyClickListener {
    /**
     * The base class reads this list to choose between the error or empty views and the hidden
     * placeholder, and passes it to the app cache in saveListAndPosition.
     */
    protected List<Video> mItems = new ArrayList<>();

    protected VideoPagerAdapter mAdapter;
    protected VerticalViewPager mViewPager;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SwipeRefreshLayoutBottom mSwipeRefreshLayoutBottom;
    private EmptyPlaceholderView mEmpty;
    /**
     * Read here only on the first page selection; when it is 0, that first selection also counts
     * for the slide-tip check.
     */
    protected int mPosition;
    /**
     * Set in onLoad and cleared in onFinished. Every entry point checks it, so at most one request
     * from this fragment is open at a time.
     */
    protected boolean mLoading = false;
    protected boolean hasMore = true;

    protected abstract VideoPagerAdapter createAdapter(FragmentManager fragmentManager);

    protected abstract String getRequestUrl();

    protected abstract void setRefreshRequestParams();

    protected abstract void setLoadMoreRequestParams();

    protected abstract void onRequestSuccess(ApiResponse response);

    /**
     * True until the first onPageSelected call, which is the only call that depends on mPosition.
     */
    private boolean isFirstPageSelected = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher_bottom);
        // Pages are created with the child fragment manager, so they are nested inside this
        // fragment and appear in getChildFragmentManager().getFragments().
        mAdapter = createAdapter(getChildFragmentManager());
        mViewPager = (VerticalViewPager) findViewById(R.id.pager);

        mViewPager.setAdapter(mAdapter);

        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mLoading) {
                    return;
                }
                setRefreshRequestParams();
                onLoad();
            }
        });

        // The bottom refresher only triggers after a 64 dp pull.
        mSwipeRefreshLayoutBottom.setDistanceToTriggerSync(DisplayUtils.dp2Px(64));
        mSwipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {
            @Override
            public void onRefresh() {
                if (mLoading) {
                    return;
                }
                setLoadMoreRequestParams();
                onLoad();
            }
        });

        mViewPager.setOnPageChangeListener(this);

        // By default this calls forceRefresh, so the first page of data is requested as soon as
        // the listeners are in place.
        loadData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        checkLoadMore(position);

        mSwipeRefreshLayout.setEnabled(position == 0);
        // The bottom pull works only on the last page. For example, with 10 pages it is enabled at
        // position 9 and disabled at 8.
        mSwipeRefreshLayoutBottom.setEnabled(position >= mViewPager.getAdapter().getCount() - 1);

        boolean shouldCheckLeftSlideTips = false;
        if (isFirstPageSelected) {
            // On the first selection the tip check runs only if mPosition is 0; every later
            // selection runs it.
            shouldCheckLeftSlideTips = mPosition == 0;
            isFirstPageSelected = false;
        } else {
            shouldCheckLeftSlideTips = true;
        }
        if (shouldCheckLeftSlideTips) {
            // check showing up slide tips
            String tag = getTag();
            // The per-tag preference defaults to true and is switched to false the first time the
            // check runs, so after that the write never happens again.
            if (PreferenceUtils.instance().getBoolean(tag + "_show_up_slide_tips", true)) {
                PreferenceUtils.instance().putBoolean(tag + "_show_up_slide_tips", false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected void checkLoadMore(int position) {
        // A load-more starts once the selected page is one of the last two. With 10 pages,
        // positions 8 and 9 trigger it. Otherwise, or while a load is running, the bottom spinner
        // is turned off.
        if (position >= (mAdapter.getCount() - 2) && !mLoading) {
            setLoadMoreRequestParams();
            onLoad();
        } else {
            mSwipeRefreshLayoutBottom.setRefreshing(false);
        }
    }

    protected void loadData() {
        forceRefresh();
    }

    protected void forceRefresh() {
        if (!mLoading) {
            setRefreshRequestParams();
            // The spinner is set in a posted runnable and only if mLoading is still true when it
            // runs. onLoad below sets the flag synchronously, so a request that has already
            // finished shows no spinner.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoading) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            });

            onLoad();
        }
    }

    private void onLoad() {
        mLoading = true;
        String url = getRequestUrl();
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                // The parameters are read from getRequestParams when the client asks for them; the
                // default there is null.
                return getRequestParams();
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onFinished() {
                mLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayoutBottom.setRefreshing(false);
            }

            @Override
            public void onFailed(int code, String msg) {
                // The error view and a disabled top refresher appear only when nothing has loaded
                // yet. A failure with items present just hides the placeholder, keeping the pages
                // on screen.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), code, BaseVideoFragment.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The subclass consumes the response first, so the page count checked below
                // already includes any new items.
                onRequestSuccess(response);

                mSwipeRefreshLayout.setEnabled(mViewPager.getCurrentItem() == 0);
                // Still being on the last page after a load means nothing new followed. The toast
                // shows only if the bottom spinner is still on when this callback runs, with a
                // separate message for HotFragment.
                boolean hasLoadAllData = mViewPager.getCurrentItem() >= (mViewPager.getAdapter().getCount() - 1);
                mSwipeRefreshLayoutBottom.setEnabled(hasLoadAllData);
                if (hasLoadAllData && mSwipeRefreshLayoutBottom.isRefreshing()) {
                    if (BaseVideoFragment.this instanceof HotFragment) {
                        ToastUtils.Short(R.string.empty_recommend_retry);
                    } else {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }

                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.hide();
                } else {
                    mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.nothing_here));
                }
            }
        });
    }

    /**
     * Subclasses override this to return the parameters that their setRefreshRequestParams or
     * setLoadMoreRequestParams prepared.
     */
    protected Map<String, String> getRequestParams() {
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every non-null child page receives the same hidden state, since pages do not get this
        // callback from the parent on their own.
        if (getChildFragmentManager() != null) {
            List<Fragment> list = getChildFragmentManager().getFragments();
            if (list != null && list.size() > 0) {
                for (Fragment f : list) {
                    if (f != null) {
                        f.onHiddenChanged(hidden);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FeedFragment currentFeedFragment = getCurrentFeedFragment();
        if (currentFeedFragment != null) {
            currentFeedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FeedFragment getCurrentFeedFragment() {
        return getCurrentFeedFragment(mViewPager.getCurrentItem());
    }

    /**
     * Out-of-range positions return null without touching the adapter. instantiateItem is used to
     * obtain the page at that index, and any exception from the call or the cast is printed and
     * turns into null.
     */
    public FeedFragment getCurrentFeedFragment(int position) {
        if (mViewPager != null
                && mViewPager.getAdapter() != null
                && position >= 0
                && position < mViewPager.getAdapter().getCount()) {
            try {
                return (FeedFragment) mViewPager.getAdapter().instantiateItem(mViewPager, position);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return null;
    }

    public void onNavigationBarChanged() {
        int currentItem = mViewPager.getCurrentItem();
        // Covers the current page and one on each side. For example, at item 0 it asks for -1, 0
        // and 1, and the range check turns -1 into null.
        for (int i = currentItem - 1;i < currentItem + 2;++i) {
            FeedFragment currentFeedFragment = getCurrentFeedFragment(i);
            if (currentFeedFragment != null) {
                currentFeedFragment.onNavigationBarChanged();
            }
        }
    }

    @Override
    public void onEmptyClick(View v) {
        // The placeholder is hidden before the retry, and forceRefresh does nothing if a load is
        // already running.
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the activity window's keep-screen-on flag on every pause of this fragment.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void notifyDataSetChanged() {
        // The adapter is only notified while the fragment is attached to an activity that is not
        // finishing.
        if (isInLifeCircle()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected boolean isInLifeCircle() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    protected void saveListAndPosition() {
        // Stores the whole item list with the current index in the app-wide cache; the detail
        // activity calls this on back press before finishing.
        AppController.getInstance().setTempCachedFeeds(mItems, mViewPager.getCurrentItem());
    }

    protected void setSwipeRefreshLayoutEnable(boolean swipeRefreshLayoutEnable) {
        // An outside request can only switch a refresher on where page position also allows it:
        // the top one on page 0 and the bottom one on the last page.
        mSwipeRefreshLayout.setEnabled(swipeRefreshLayoutEnable && (getCurrentItem() == 0));
        mSwipeRefreshLayoutBottom.setEnabled(swipeRefreshLayoutEnable && getCurrentItem() >= mViewPager.getAdapter().getCount() - 1);
    }
}

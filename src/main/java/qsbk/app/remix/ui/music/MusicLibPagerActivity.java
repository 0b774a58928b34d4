/*
 * Shows the music libraries as tabs in a ViewPager, with one MusicLibPagerFragment per library
 * built from that library's id. initData first fills mItems from the response cached under
 * "music_lib_cache" and builds the pager from it. It then calls onLoadMusicLib, which fetches the
 * list from the server, replaces mItems, caches the raw response again and rebuilds the pager. The
 * selected tab index is kept in AppController.mIndexOfMusicLib, so the pager reopens on the last
 * tab used. An OK result from search (or from request code 10001) is handed back to this
 * activity's caller and the activity closes, while the shared music player is paused in onPause
 * and released in onDestroy.
 */
package qsbk.app.remix.ui.music;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.net.message.MusicLibResponse;
import qsbk.app.remix.ui.widget.PagerSlidingTabStrip;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicLibPagerActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener
{
    private ViewPager mPager;
    private PagerSlidingTabStrip mTabs;
    private MusicLibPagerAdapter mAdapter;
    private EmptyPlaceholderView mEmpty;

    private ArrayList<MusicLib> mItems = new ArrayList<MusicLib>();

    /**
     * Nothing in this class changes mIndex, so it stays 1: every successful load clears mItems,
     * rewrites the cache and sends page "1".
     */
    private int mIndex = 1;
    /**
     * Request code for the search screen; onActivityResult forwards an OK result with this code to
     * this activity's caller.
     */
    public static int REQUEST_SEARCH_MUSIC = 1010;

    private ImageView iv_search;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_music_lib_pager;
    }

    @Override
    protected void initView()
    {
        findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }
        });
        setTitle(getResources().getString(R.string.music_list_title));

        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
        // The spinner stays up until cached or fetched data arrives, and is then replaced by a
        // hide, the "nothing here" text or an error view.
        mEmpty.showProgressBar();

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPager = (ViewPager) findViewById(R.id.pager);

        mTabs.setIndicatorColorResource(R.color.yellow);
        mTabs.setUnderlineColorResource(R.color.black_10_percent_transparent);
        mTabs.setDividerColorResource(R.color.transparent);
        mTabs.setIndicatorHeight(DisplayUtils.dp2Px(2));
        mTabs.setUnderlineHeight(DisplayUtils.dp2Px(1));
        mTabs.setTextSize(DisplayUtils.dp2Px(18));
        mTabs.setTextColorResource(R.color.black_474747);
        mTabs.setSelectedTabTextColorResource(R.color.yellow);

        iv_search = $(R.id.iv_search);
    }

    @Override
    protected void initData()
    {

        //展示缓存数据 然后刷新（）
        String cache = AppController.getInstance().getACache().getAsString("music_lib_cache");
        // A missing cache, or a cached response with no libraries, leaves the spinner showing
        // until the network reply arrives.
        if (!TextUtils.isEmpty(cache))
        {
            MusicLibResponse data = AppController.fromJson(cache, MusicLibResponse.class);
            if (data != null && data.lib_list != null && data.lib_list.size() > 0)
            {
                mEmpty.hide();
                mItems.addAll(data.lib_list);
                notifyViewPagerChange();
            }
        }
        // The network load runs even when cached tabs were shown, so those tabs are replaced by
        // the fresh list.
        onLoadMusicLib();

        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.toSearchMusic(getActivity(), REQUEST_SEARCH_MUSIC);
            }
        });
    }

    /**
     * Each call builds a new adapter instead of updating the old one. Setting the offscreen limit
     * to the item count keeps every tab's fragment alive; for example, 5 libraries keep all 5
     * fragments.
     */
    private void notifyViewPagerChange()
    {

        mAdapter = new MusicLibPagerAdapter(getSupportFragmentManager(), mItems);
        mPager.setAdapter(mAdapter);
        mPager.setOffscreenPageLimit(mItems.size());

        mTabs.setViewPager(mPager, new PagerSlidingTabStrip.ITabOnClickListener()
        {
            @Override
            public void onTabClickListener(int position)
            {
                // Tapping the tab that is already selected scrolls its list to the top; any other
                // tab is handled by the strip's normal switching.
                if (position == mPager.getCurrentItem())
                {
                    // FragmentStatePagerAdapter.instantiateItem returns the fragment that already
                    // exists for the position when there is one, so this reaches the live page.
                    MusicLibPagerFragment tabFragment = (MusicLibPagerFragment) mPager.getAdapter().instantiateItem(mPager, position);
                    if (tabFragment == null)
                    {
                        return;
                    }
                    tabFragment.scrollToTop();
                }
            }
        });

        // The saved index is restored before the listener is added, so the restore itself does not
        // write the index back.
        mPager.setCurrentItem(AppController.getInstance().mIndexOfMusicLib);
        mPager.addOnPageChangeListener(mAdapter);
    }

    /**
     * Besides supplying pages, the adapter listens for page changes and records the selected
     * position app-wide.
     */
    private class MusicLibPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
    {
        /**
         * This is the activity's own mItems list, not a copy, so the activity's clear and addAll
         * calls change what this adapter reports.
         */
        ArrayList<MusicLib> items;

        public MusicLibPagerAdapter(FragmentManager fm, ArrayList<MusicLib> items)
        {
            super(fm);
            this.items = items;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return items.get(position).name;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page receives only the library id and loads its own songs.
            return MusicLibPagerFragment.newInstance(items.get(position).id);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public void onPageScrolled(int i, float v, int i2)
        {
        }

        @Override
        public void onPageSelected(int i)
        {
            AppController.getInstance().mIndexOfMusicLib = i;
        }

        @Override
        public void onPageScrollStateChanged(int i)
        {
        }
    }

    private void onLoadMusicLib()
    {
        String url = ApiUrls.MUSIC_LIB;
        HttpClient.getInstance().get(url, new RequestCallback()
        {
            @Override public void onSuccess(ApiResponse response)
            {
                // On page 1 the cached libraries are dropped before the new ones are added, and
                // the raw response text is stored under the same key that initData reads.
                if (mIndex == 1)
                {
                    mItems.clear();
                    AppController.getInstance().saveToACache("music_lib_cache", response.response);
                }
                List<MusicLib> data = response.getListResponse("lib_list", new TypeToken<List<MusicLib>>()
                {
                });

                if (data != null && data.size() > 0)
                {
                    mItems.addAll(data);
                    notifyViewPagerChange();
                }
                // This matters when the reply has no libraries: mItems was just cleared and the
                // pager was not rebuilt, so the existing adapter must be told the count is now
                // zero.
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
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
                params.put("page", mIndex + "");
                return params;
            }

            @Override public void onFinished()
            {
            }

            @Override public void onFailed(int errCode, String msg)
            {
                // The error view with retry appears only when there is nothing to show; tabs from
                // the cache stay visible otherwise.
                if (mItems.isEmpty())
                {
                    mEmpty.showError(getActivity(), errCode, MusicLibPagerActivity.this);
                } else
                {
                    mEmpty.hide();
                }
            }
        }, "music_lib");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes pass an OK result and its data straight through to this activity's
        // caller and then close the screen.
        if(requestCode == 10001 && resultCode == Activity.RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }else if (requestCode == REQUEST_SEARCH_MUSIC && resultCode == RESULT_OK){
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops any music playing through the shared MusicPlayerManager when the screen leaves the
        // foreground; onDestroy releases the player.
        MusicPlayerManager.getInstance().pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MusicPlayerManager.getInstance().release();
    }

    @Override
    public void onEmptyClick(View v)
    {
        // Retry from the error view shows the spinner again and repeats the same request.
        mEmpty.showProgressBar();
        onLoadMusicLib();
    }
}

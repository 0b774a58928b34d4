/*
 * Shows the live streaming list: a paged grid of live feeds under a banner carousel header, built
 * on BaseDiscoverFragment's request, cache and refresh flow. The overrides here supply the URL,
 * page parameter and cache key, and onRequestSuccess merges each page into mItems; page 1 also
 * rebuilds the banners. Pager visibility, resume/pause and hide/show all go through
 * callWhenVisible and callWhenInvisible. These record when the list was last left, set the
 * carousel's lifecycle state, and refresh an empty or stale list. Returning from a live room
 * updates or removes the watched entry in place.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.widget.DotView;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Banner;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.ui.widget.carousel.CarouselPagerAdapter;
import qsbk.app.remix.ui.widget.carousel.CarouselViewPager;

public class LiveListFragment extends BaseDiscoverFragment {
    /**
     * Sixty seconds in milliseconds; a list out of view longer than this is refreshed when it is
     * shown again.
     */
    private final long TIME_LIMIT_TO_REFRESH = 60 * 1000;
    /**
     * Preference key for the time the list was last left, written by callWhenInvisible and read by
     * tryToRefresh.
     */
    private static final String LAST_TIME_BROWSE_LIVE_LIST = "last_time_browse_live_list";

    private CarouselViewPager mCarouselViewPager;
    private DotView mCarouselDotView;
    View mBannerView;
    private PagerAdapter mCarouselAdapter;

    /**
     * Next page to request; 1 means a refresh that replaces both the feed list and the banners.
     */
    private int mPage = 1;
    /**
     * Cleared and refilled only when a page-1 response arrives.
     */
    private List<Banner> mBanners = new ArrayList<Banner>();
    /**
     * Mirrors setUserVisibleHint; callWhenVisible does nothing until this is true, so resuming
     * alone never refreshes a page the pager keeps off screen.
     */
    private boolean isPageVisibleToUser = false;

    @Override
    protected void initView() {
        super.initView();

        // Inflated once without a parent; addBanner later hands it to the grid adapter as its
        // header view.
        mBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_container, null);

        mCarouselViewPager = (CarouselViewPager) mBannerView.findViewById(R.id.carousel_view_pager);
        mCarouselDotView = (DotView) mBannerView.findViewById(R.id.dot_view);
        mCarouselDotView.setDotNormal(R.drawable.banner_dot_normal);
        mCarouselDotView.setDotSelected(R.drawable.banner_dot_selected);
        mCarouselDotView.setLeftMargin(DisplayUtils.dp2Px(2));
        mCarouselDotView.setDotHeight(DisplayUtils.dp2Px(4));
        mCarouselDotView.setDotWide(DisplayUtils.dp2Px(8));

        mCarouselViewPager.bindRefreshView(mSwipeRefreshLayout);
        mCarouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager position can exceed the banner count, so the modulo maps it to a dot;
                // e.g. with 3 banners, position 4 selects dot 1. The empty check avoids a modulo
                // by zero.
                if (!mBanners.isEmpty()) {
                    mCarouselDotView.setSelectedDot(position % mBanners.size());
                }
                // Every page change logs a show event for the banner now in view.
                reportBannerShowEvent();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter keeps the same mBanners reference, so clear and addAll here change what it
        // serves once notifyDataSetChanged runs.
        mCarouselAdapter = new BannerPagerAdapter(mCarouselViewPager, mBanners);
        mCarouselViewPager.setAdapter(mCarouselAdapter);
    }

    @Override
    protected String getTitle() {
        return "直播";
    }

    @Override
    protected String getDataCacheKey() {
        return "live_list_cache";
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Load-more never asks for page 1: a value of 1 is bumped to 2, otherwise the page already
        // advanced by onRequestSuccess is kept.
        mPage = mPage == 1 ? mPage + 1 : mPage;
    }

    @Override
    protected void setRefreshRequestParams() {
        mPage = 1;
    }


    @Override
    protected String getRequestUrl() {
        return ApiUrls.GET_LIVE_LIST;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // Page 1 is a refresh: old feeds and banners are dropped and the banner header is rebuilt
        // before the new feeds are merged.
        if (mPage == 1) {
            mItems.clear();
            mBanners.clear();
            addBanner(response.getListResponse("banners", new TypeToken<List<Banner>>() {
            }));
            mAdapter.notifyDataSetChanged();
        }
        List<Video> items = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // A missing or empty feeds list ends paging; the no-more toast appears only when the user
        // pulled up from the bottom.
        hasMore = items != null && items.size() > 0;
        if (hasMore) {
            final User user = AccountManager.getInstance().getUser();
            for (int i = 0; i < items.size(); i++) {
                Video item = items.get(i);
                // The matching on both origin id and origin identifies the logged-in user's own
                // stream.
                if (user != null && item.author.getOriginId() == user.getOriginId()
                    && item.author.getOrigin() == user.getOrigin()) {
                    //主播本身就过滤掉
                    continue;
                }
                boolean needLoad = true;
                // Linear scan over every kept item; combined with adding as it goes, it keeps one
                // stream per author across pages and within a page.
                for (int j = 0; j < mItems.size(); j++) {
                    if (item.author.getOriginId() == mItems.get(j).author.getOriginId()
                        && item.author.getOrigin() == mItems.get(j).author.getOrigin()) {
                        needLoad = false;//原来列表有的就不加入列表
                        break;
                    }
                }

                if (needLoad) {//主播不在列表中的才加入列表
                    mItems.add(item);
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
            ToastUtils.Short(R.string.no_more_content);
        }
        // Advances after every successful response, empty or not.
        mPage++;
    }

    private void addBanner(List<Banner> banners) {
        if (banners != null && !banners.isEmpty()) {
            mBanners.addAll(banners);
            // With banners, grid position 0 (the header) spans all COLUMN_NUM columns and each
            // feed cell takes one column.
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? COLUMN_NUM : 1;
                }
            });
            // Carousel height is the screen width times the first banner's ratio; e.g. a 1080 px
            // wide screen and ratio 0.3 give 324 px.
            mCarouselViewPager.getLayoutParams().height = (int)(DisplayUtils.getScreenWidth() * banners.get(0).ratio);
            mCarouselDotView.setDotCount(banners.size());
            // A single banner hides the dots.
            mCarouselDotView.setVisibility(banners.size() == 1 ? View.GONE : View.VISIBLE);
            mCarouselAdapter.notifyDataSetChanged();
            // Position mBanners.size() maps back to banner 0 through the modulo in onPageSelected
            // and reportBannerShowEvent; e.g. 3 banners start at position 3, which is banner 0.
            mCarouselViewPager.setCurrentItem(mBanners.size());
            mAdapter.addHeader(mBannerView);

            // Only a lone banner has its show event reported from here.
            if (1 == mBanners.size()) {
                reportBannerShowEvent();
            }
        } else {
            // Without banners every position takes one column and null is passed as the header.
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            mAdapter.addHeader(null);
        }
    }

    @Override
    protected Map<String, String> getRequestParams() {
        // Only the page number is sent; it is 1 after a refresh and grows with each loaded page.
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + mPage);
        return params;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks at or past mItems.size() are ignored. Request code 1009 routes the opened live
        // room's result to onActivityResult.
        if (position < mItems.size()) {
            AppServices.getInstance().getUserInfoProvider().toLive(getActivity(), mItems.get(position), view, "livelist", position, 1009);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the live room opened by onItemClick that carry data: the
        // stream id, its status, and updated follow and visitor values.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK && null != data) {
            final String liveStreamId = data.getStringExtra("liveStreamId");
            // Read as an int and widened; an absent extra gives -1, which takes the update branch
            // like any non-zero status.
            final long liveStatus = data.getIntExtra("liveStatus", -1);
            if (!TextUtils.isEmpty(liveStreamId)) {
                if (liveStatus == 0) {//stream_id对应的视频直播已关
                    for (int i = 0; i < mItems.size(); i++) {
                        final Video item = mItems.get(i);
                        if (item != null && liveStreamId.equals(item.stream_id)) {
                            // Only the first item with that stream id is removed; the loop stops
                            // right after.
                            mItems.remove(i);
                            mAdapter.notifyDataSetChanged();

                            break;
                        }
                    }
                    // An emptied list switches to the empty view.
                    if (mItems.isEmpty()) {
                        mEmpty.show();
                        setEmptyContent();
                    }
                } else {
                    for (int i = 0; i < mItems.size(); i++) {
                        final Video item = mItems.get(i);
                        if (item != null && liveStreamId.equals(item.stream_id)) {
                            final User user = item.author;
                            // Each extra falls back to the current value, so a result without it
                            // leaves the follow state or visitor count unchanged.
                            user.is_follow = data.getBooleanExtra("isFollowLiveUser", user.is_follow);
                            item.visitors_count = data.getLongExtra("liveOnlineUserCount", item.visitors_count);
                            // The grid position is one higher when the banner header holds slot 0;
                            // e.g. item 3 sits at position 4. Only a laid-out cell's count text is
                            // patched; findViewByPosition gives null for others, which are
                            // skipped.
                            View childView = mGridLayoutManager.findViewByPosition(i + (mBanners.isEmpty() ? 0 : 1));
                            if (childView != null) {
                                TextView tv_num = (TextView) childView.findViewById(R.id.tv_num);
                                if (tv_num != null) {
                                    tv_num.setText(getString(R.string.num_people, "" + item.visitors_count));
                                }
                            }

                            // Stops at the first matching stream.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Carousel adapter over the fragment's banner list. getRealDataCount reports the banner count,
     * and instantiateRealItem indexes that list directly with its position.
     */
    private class BannerPagerAdapter extends CarouselPagerAdapter<CarouselViewPager> {
        private List<Banner> mBanners;

        public BannerPagerAdapter(CarouselViewPager viewPager, List<Banner> banners) {
            super(viewPager);
            mBanners = banners;
        }

        @Override
        public int getRealDataCount() {
            return mBanners != null ? mBanners.size() : 0;
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.banner_view, null);
            SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);
            AppHelper.loadVideoImage(image, mBanners.get(position).url);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecks the size at click time, since a refresh can clear or shrink the
                    // shared list after the view was built.
                    if (position < mBanners.size()) {
                        final Banner banner = mBanners.get(position);
                        // The redirect type is matched case-insensitively. A web banner opens its
                        // URL, and a user banner opens a profile. A live banner first asks the
                        // server whether the creator is live. Any other type redirects nowhere but
                        // still logs the click.
                        if ("web".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToWebPage(banner);
                        } else if ("live".equalsIgnoreCase(banner.redirect_type)) {
                            HttpClient.getInstance().get(ApiUrls.GET_LIVE, new JsonHttpCallback() {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> param = new HashMap<String, String>();
                                    param.put("creator_id", Long.toString(banner.redirect_id));
                                    param.put("creator_source", Long.toString(banner.redirect_source));
                                    return param;
                                }

                                @Override
                                public void onSuccess(JSONObject json) {
                                    // Status 0 leads to the profile, and any other status opens
                                    // the live room; a failed request also falls back to the
                                    // profile.
                                    int status = json.optInt("status");
                                    if (status == 0) {
                                        redirectToUserPage(banner);
                                    } else {
                                        redirectToLiveRoom(banner);
                                    }
                                }

                                @Override
                                public void onFailed(int code, String message) {
                                    redirectToUserPage(banner);
                                }
                            }, "get_live", true);
                        } else if ("user".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToUserPage(banner);
                        }
                        // Logged for every tap, whatever the redirect type, labelled by
                        // getReportBannerLabel.
                        StatsAgent.onEvent(AppServices.getInstance().getAppContext(),
                            "banner_event", banner.redirect_type, getReportBannerLabel(banner), "click", "");
                    }
                }
            });

            return view;
        }

        private void redirectToWebPage(Banner banner) {
            WebActivity.launch(getActivity(), banner.redirect_url);
        }

        private void redirectToLiveRoom(Banner banner) {
            AppServices.getInstance().getUserInfoProvider().toLive(getActivity(), String.valueOf(banner.redirect_id), banner.redirect_source);
        }

        private void redirectToUserPage(Banner banner) {
            // The profile is opened with a User holding only the banner's source, id and platform
            // id.
            User user = new User();
            user.origin = banner.redirect_source;
            user.origin_id = banner.redirect_id;
            user.id = banner.platform_id;
            AppHelper.toUserPage(getActivity(), user);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the handlers run, because callWhenVisible checks it.
        isPageVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume passes through the same visibility check, so a page the pager keeps hidden stays
        // idle.
        callWhenVisible();
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing counts as leaving the list: the browse time is stamped and the carousel moves to
        // state 1.
        callWhenInvisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCarouselViewPager != null) {
            // The carousel gets lifecycle state 0 when shown, 1 when left and 2 here on destroy.
            mCarouselViewPager.setLifeCycle(2);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Hiding and showing through fragment transactions take the same paths as pager
            // visibility.
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }

    private void tryToRefresh() {
        final long lastTimeBrowseLiveList = PreferenceUtils.instance().getLong(LAST_TIME_BROWSE_LIVE_LIST, 0);
        // Refreshes when the list is empty or when more than 60 s have passed since it was last
        // left. E.g. leaving at t and returning at t+90 s refreshes, while t+30 s does not. With
        // no stored time the default 0 makes the gap huge, so it refreshes.
        if ((mItems != null && mItems.isEmpty()) || System.currentTimeMillis() - lastTimeBrowseLiveList > TIME_LIMIT_TO_REFRESH) {
            forceRefresh();
        }
    }

    private void callWhenInvisible() {
        // Stamping the time whenever the list is left lets tryToRefresh measure how long it was
        // out of view.
        PreferenceUtils.instance().putLong(LAST_TIME_BROWSE_LIVE_LIST, System.currentTimeMillis());
        if (mCarouselViewPager != null) {
            mCarouselViewPager.setLifeCycle(1);
        }
    }

    private void callWhenVisible() {
        if (isPageVisibleToUser) {
            tryToRefresh();

            if (mCarouselViewPager != null) {
                mCarouselViewPager.setLifeCycle(0);
                // Show events are logged on becoming visible only while the carousel is attached
                // to a window.
                if (mCarouselViewPager.isAttachToWindow()) {
                    reportBannerShowEvent();
                }
            }
        }
    }

    private void reportBannerShowEvent() {
        final int bannerCnt = mBanners.size();
        if (bannerCnt > 0) {
            // Maps the pager position to a banner index; e.g. with 4 banners, position 6 gives
            // banner 2.
            final int currItem = mCarouselViewPager.getCurrentItem() % bannerCnt;
            final Banner banner = mBanners.get(currItem);
            final String bannerReportLabel = getReportBannerLabel(banner);
            StatsAgent.onEvent(getActivity(), "banner_event", banner.redirect_type, bannerReportLabel, "show", "");
        }
    }

    private static String getReportBannerLabel(Banner banner) {
        // Web banners are labelled by URL, and live and user banners by source and id joined with
        // an underscore, e.g. 2_500. Other types get an empty label.
        String bannerReportLabel = "";
        if ("web".equalsIgnoreCase(banner.redirect_type)) {
            bannerReportLabel = banner.redirect_url;
        } else if ("live".equalsIgnoreCase(banner.redirect_type) || "user".equalsIgnoreCase(banner.redirect_type)) {
            bannerReportLabel = banner.redirect_source + "_" + banner.redirect_id;
        }
        return bannerReportLabel;
    }
}

/*
 * Shows a discovery grid that combines a short list of recommended videos with a paged list of
 * recommended live streams, each filtered by the device location when one is known. Loading starts
 * in onLoad, which does one of three things: it asks the user to turn on location services, it
 * starts a location lookup whose result arrives in onLocation, or it sends the requests at once
 * when a location is already stored. requestVideo fills mFeeds and requestLive fills mItems, both
 * through the shared requestRecommendData callback, which also writes fresh results to the cache
 * that loadCache reads back when a request fails. mIndex is the live page number; it is reset to 1
 * on refresh, and the video list is only fetched while it is 1.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.location.LocationListener;
import qsbk.app.core.location.LocationManager;
import qsbk.app.core.location.LocationService;
import qsbk.app.core.location.LocationStore;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.adapter.VideoFeedAdapter;

public class DiscoverFragment extends BaseDiscoverFragment implements LocationListener {
    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * Holds the recommended videos followed by thumbnail-only Video objects built from cover URLs.
     * The adapter gets this list by reference, and the code here only changes it in place.
     */
    protected ArrayList<Video> mFeeds = new ArrayList<>();
    VideoFeedAdapter mDiscoverAdapter;
    /**
     * The live page number. While it is 1, the video list may be fetched and a live success
     * replaces the old live items. Each successful live response raises it by one.
     */
    private int mIndex = 1;
    private LocationManager mLocationManager;
    /**
     * Counts location callbacks whose type is not one of the accepted codes. It is reset to zero
     * once a fallback location has been chosen.
     */
    private int mFetchLocationFailedCount;
    /**
     * A latitude of LocationInfo.NON_LOCATION means no location is known, and lat/lon are then
     * left out of both requests.
     */
    private LocationInfo mLocation = new LocationInfo();
    /**
     * Becomes false when the user declines the location dialog, so later loads skip the dialog and
     * request without a location. It is set back to true when the user chooses to open settings.
     */
    private boolean allGPS = true;
    /**
     * Created on first need in onLoad and reused on every later load.
     */
    DialogBuilder simpleDialog;

    @Override
    protected void initData() {
        super.initData();
        // With no location at the start, onLoad has to look one up before it requests anything.
        mLocation.latitude = mLocation.longitude = LocationInfo.NON_LOCATION;
        mDiscoverAdapter = new VideoFeedAdapter(getContext(), mItems, mFeeds, mLocation);
        mDiscoverAdapter.setSwipeRefreshLayoutBoth(mSwipeRefreshLayout);
        mRecyclerView.setAdapter(mDiscoverAdapter);
        tvTitle.setVisibility(View.GONE);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first three adapter positions span all COLUMN_NUM columns; every later
                // position takes a single grid cell.
                return (position == 0 || position == 1 || position == 2) ? COLUMN_NUM : 1;
            }
        });
        mEmpty.hide();
    }

    /**
     * One manager is kept for the fragment's whole life. This fragment is passed as the listener,
     * and onLocation removes it again after a usable fix.
     */
    private void startLocation() {
        if (mLocationManager == null) {
            mLocationManager = LocationService.instance().getLastLocationManager();
        }
        mLocationManager.getLocation(this);
    }

    @Override
    public void onLocation(int type, double latitude, double longitude, String province, String district, String city) {
        Logger.d("location type:" + type);
        Logger.d("location latitude:" + latitude);
        Logger.d("location longtitude:" + longitude);
        Logger.d("location district:" + district);
        Logger.d("location city:" + city);
        // codes that carry a usable location
        if (type == 61 || type == 65 || type == 66
                || type == 68 || type == 161 || type == 0) {
            if (mLocation == null) {
                mLocation = new LocationInfo();
            }
            mLocation.latitude = latitude;
            mLocation.longitude = longitude;
            mLocation.province = province;
            mLocation.city = city;
            mLocation.code = type;
            mLocation.district = district;
            // No further callbacks are wanted once a usable fix has been stored.
            mLocationManager.remove(this);
            LocationStore.getInstance().setLocation(mLocation);
            // Only these two codes are saved as the last location, which is what
            // getLastSavedLocation can fall back to later.
            if (type == 161 || type == 0) {
                LocationService.saveLastLocationToLocal(mLocation);
            }
            // The video list is only fetched on the first page, while the live list is fetched on
            // every page.
            if (mIndex == 1) {
                requestVideo();
            }
            requestLive();
        } else {
            mFetchLocationFailedCount++;
            // With a threshold of one, the first failure already falls back. A saved location is
            // used if there is one, otherwise no location, and the requests are sent either way.
            if (mFetchLocationFailedCount >= 1) {
                mFetchLocationFailedCount = 0;
                LocationInfo info = LocationService.getLastSavedLocation(true);
                if (info != null) {
                    mLocation = info;
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                }
                if (mIndex == 1) {
                    requestVideo();
                }
                requestLive();
            } else {
                int ret = mLocationManager.getLocation(this);
                Logger.d("ret:" + ret);
                // When getLocation returns 6, the lookup is tried once more after one second
                // through mHandler. Any other return value gives up on location and requests
                // without it.
                if (ret == 6) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.getLocation(DiscoverFragment.this);
                        }
                    }, 1000);
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                    if (mIndex == 1) {
                        requestVideo();
                    }
                    requestLive();
                }

            }
        }
    }

    /**
     * The video response is cached under this key, and the live response under
     * "discover_live_cache". requestRecommendData writes both and loadCache reads both.
     */
    private static final String DISCOVER_VIDEO_CACHE = "discover_video_cache";

    @Override
    protected String getDataCacheKey() {
        return DISCOVER_VIDEO_CACHE;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public void loadCache() {
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setEnabled(true);

        FeedResponse response;
        response = AppController.getInstance().getCachedVideos(getDataCacheKey());
        // At most the first five cached videos are restored, the same count requestVideo asks for.
        // For example, a cached list of eight gives five entries, followed by one thumbnail-only
        // Video per cover URL.
        if (response != null && response.feeds != null && response.feeds.size() > 0) {
            if (response.feeds.size() > 5) {
                mFeeds.addAll(response.feeds.subList(0, 5));
            } else {
                mFeeds.addAll(response.feeds);
            }
            if (response.cover != null) {
                for (int i = 0; i < response.cover.size(); i++) {
                    Video video = new Video();
                    video.thumbnail_url = response.cover.get(i);
                    mFeeds.add(video);
                }
            }
        }
        FeedResponse liveResponse;
        liveResponse = AppController.getInstance().getCachedVideos("discover_live_cache");
        if (liveResponse != null && liveResponse.feeds != null && liveResponse.feeds.size() > 0) {
            mItems.addAll(liveResponse.feeds);
        }
        // Called once, after both lists have been filled from the cache.
        mDiscoverAdapter.notifyDataSetChanged();

    }

    @Override
    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty);
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Moves from page 1 to page 2 before a load-more. After that, the page is advanced only by
        // requestLive's success handler.
        if (mIndex == 1) {
            mIndex = mIndex + 1;
        }
    }

    @Override
    protected void onLoad() {
        // When location services are off and the user has not declined before, the spinner is
        // stopped and the dialog is shown. Nothing is requested until the user answers.
        if (!isLocationServiceEnabled() && allGPS) {
            mSwipeRefreshLayout.setRefreshing(false);
            if (simpleDialog == null) {
                simpleDialog = new DialogBuilder(getContext(), R.style.SimpleDialog);
                simpleDialog.title(getString(R.string.recommend_location_hint))
                        .positiveAction(getString(R.string.setting_confirm))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                allGPS = true;
                                simpleDialog.dismiss();
                                // 转到手机设置界面，用户设置GPS
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                                    // Request code 1010 makes onActivityResult force a refresh
                                    // when the user comes back from the settings screen.
                                    startActivityForResult(intent, 1010);
                                } catch (Exception ex) {
                                    {
                                        Intent intent2 = new Intent();
                                        intent2.setAction("android.settings.SETTINGS");
                                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent2);
                                    }
                                }


                            }
                        })
                        .negativeAction(getString(R.string.setting_cancel))
                        .negativeActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                simpleDialog.dismiss();
                                // Remembers the refusal and then loads without a location.
                                allGPS = false;
                                if (mIndex == 1) {
                                    requestVideo();
                                }
                                requestLive();
                            }
                        });

            }
            simpleDialog.show();
        } else {
            // With a known location the requests go out at once. Otherwise a lookup starts, and
            // onLocation sends the requests when it answers.
            if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
                if (mIndex == 1) {
                    requestVideo();
                }
                requestLive();
            } else {
                startLocation();
            }
        }
    }

    @Override
    protected String getRequestUrl() {
        // Returns no URL, since this fragment sends its own requests through requestRecommendData.
        return null;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {

    }

    @Override
    protected void setRefreshRequestParams() {
        // A refresh goes back to page 1, so the video list is fetched again and the live items are
        // replaced.
        mIndex = 1;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + mIndex);
        params.put("count", "9");
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 1009 result carries a stream id and a status. When a non-empty id comes back with
        // status 0, the first live item with that stream_id is removed from mItems.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                String stream_id = data.getStringExtra("liveStreamId");
                long live_status = data.getIntExtra("liveStatus", -1);
                if (TextUtils.isEmpty(stream_id) || live_status != 0L) {
                    return;
                } else {
                    for (int i = 0; i < mItems.size(); i++) {
                        Video video = mItems.get(i);
                        if (video != null && stream_id.equals(video.stream_id)) {
                            mItems.remove(i);
                            mDiscoverAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        } else if (requestCode == 1010) {
            forceRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private boolean isLocationServiceEnabled() {
        return LocationService.instance().isLocationServiceEnabled(getContext());
    }

    /**
     * Always asks for page 1 with five videos and recommend set to 1. Coordinates are added only
     * when a location is known.
     */
    private void requestVideo() {
        Map<String, String> params = new HashMap<>();
        if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }

        params.put("page", "1");
        params.put("count", "5");
        String recommend = "1";

        params.put("recommend", recommend);
        requestRecommendData(false, ApiUrls.VIDEO_RECOMMEND, mFeeds, "feeds", params);
    }

    private void requestLive() {
        // Cleared again in onFinished, after either success or failure.
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }


        // Pages of ten live streams, with the page number taken from mIndex.
        params.put("page", "" + mIndex);
        params.put("count", "10");
        requestRecommendData(true, ApiUrls.STREAM_RECOMMEND, mItems, "feeds", params);
    }

    /**
     * Shared GET for both lists. isLive selects the live-stream rules, items is the list to fill,
     * and tag is the JSON key whose array is parsed into Video objects. params is handed to the
     * client through getParams.
     */
    private void requestRecommendData(final boolean isLive, String url, final List<Video> items, final String tag, final Map<String, String> params) {
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A video success always clears its list and rewrites its cache. A live success
                // does so only on page 1, so later pages append.
                if (!isLive) {
                    items.clear();
                    mDiscoverAdapter.notifyDataSetChanged();
                    AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
                } else {
                    if (mIndex == 1) {
                        items.clear();
                        mDiscoverAdapter.notifyDataSetChanged();

                        AppController.getInstance().saveToACache("discover_live_cache", response.response);
                    }
                }
                List<Video> feeds = response.getListResponse(tag, new TypeToken<List<Video>>() {
                });
                // hasMore is true when at least one entry came back.
                hasMore = feeds != null && feeds.size() > 0;
                if (hasMore) {
                    for (int i = 0; i < feeds.size(); i++) {
                        Video fetchedVideo = feeds.get(i);
                        if (!isLive) {
                            // A video is skipped if the list already contains an equal object, as
                            // judged by Video's equals.
                            if (!items.contains(fetchedVideo)) {
                                items.add(fetchedVideo);
                            }
                        } else {
                            // Live entries are deduplicated by author. A stream is added only if
                            // no existing item has an author with the same origin id and origin,
                            // so two streams from one author keep only the first.
                            int j = 0;
                            for (j = 0; j < items.size(); j++) {
                                if (items.get(j).author.getOriginId() == fetchedVideo.author.getOriginId() && items.get(j).author.getOrigin() == fetchedVideo.author.getOrigin()) {
                                    break;
                                }
                            }
                            if (j >= items.size()) {
                                items.add(fetchedVideo);
                            }
                        }

                    }
                    if (!isLive) {
                        // Cover URLs become thumbnail-only Video entries placed after the videos.
                        // loadCache rebuilds the same shape from the cache.
                        List<String> headers = response.getListResponse("cover", new TypeToken<List<String>>() {
                        });
                        for (int i = 0; headers != null && i < headers.size(); i++) {
                            Video video = new Video();
                            video.thumbnail_url = headers.get(i);
                            items.add(video);
                        }
                    }
                    mDiscoverAdapter.notifyDataSetChanged();
                } else {
                    // On an empty result, a toast appears only when the user is pulling from the
                    // bottom.
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
                // Every successful live response moves to the next page, even when it was empty.
                if (isLive) mIndex++;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailed(int statusCode, String error) {
                // When both lists are empty, the cache is tried first. The error view is shown,
                // and the list hidden, only if the cache also gives nothing.
                if (mItems.isEmpty() && mFeeds.isEmpty()) {
                    loadCache();
                    if (mItems.isEmpty() && mFeeds.isEmpty()) {
                        mEmpty.showError(getActivity(), statusCode, DiscoverFragment.this);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                hasMore = false;
            }
        });
    }
}

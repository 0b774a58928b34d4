/*
 * Shows a paged list of recommended videos, optionally narrowed by the device location. onLoad
 * first checks whether location services are on and, if not, offers a dialog to open settings.
 * Otherwise it reuses a known location or starts a lookup whose onLocation callback stores the
 * position and calls requestVideo. requestVideo builds the query from mLocation and mIndex, and
 * the callback in requestRecommendData fills the shared mItems list, advances mIndex, and falls
 * back to the cached first page on failure. Tapping an item hands mItems and the page over to a
 * detail screen, and an item is removed when that screen reports a deletion.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;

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
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.util.AppHelper;

public class RecommendVideoFragment extends BaseDiscoverFragment implements LocationListener, EmptyPlaceholderView.EmptyClickListener
{
  /**
   * 1-based page sent as "page"; while it is 1 the next response replaces the list, and each
   * successful response advances it by one.
   */
  private   int              mIndex = 1;

  /**
   * Counts failed location callbacks; reset to zero once the fallback location is used.
   */
  private int mFetchLocationFailedCount;
  private LocationManager mLocationManager;
  private LocationInfo     mLocation;
  /**
   * Sentinel stored in both coordinates of mLocation when no position is available, so requests
   * and the detail screen leave out lat and lon.
   */
  private int NON_LOCATION = -10000;
  DialogBuilder simpleDialog;
  /**
   * Whether onLoad should still prompt about disabled location services; cancelling the prompt
   * clears it, so later loads skip the dialog.
   */
  private boolean allGPS = true;


  @Override
  protected void initData() {
    super.initData();
    // Removing the bottom margin lets the refresh layout reach the bottom of its FrameLayout
    // parent.
    FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams)mSwipeRefreshLayout.getLayoutParams();
    params.bottomMargin = 0;
  }

  /**
   * 开始定位
   */
  private void startLocation() {
    // The manager is fetched once and reused; onLocation also relies on it being set.
    if (mLocationManager == null)
      mLocationManager = LocationService.instance().getLastLocationManager();
    mLocationManager.getLocation(this);
  }

  @Override
  public void onLocation(int type, double latitude, double longitude, String province, String district, String city) {
    Logger.d("location type:" + type);
    Logger.d("location latitude:" + latitude);
    Logger.d("location longtitude:" + longitude);
    Logger.d("location district:" + district);
    Logger.d("location city:" + city);
    // Only these type codes are taken as a usable location; any other code goes to the failure
    // branch below.
    if (type == 61 || type == 65 || type == 66 || type == 68 || type == 161 || type == 0) {
      if (mLocation == null)
        mLocation = new LocationInfo();
      mLocation.latitude = latitude;
      mLocation.longitude = longitude;
      mLocation.province = province;
      mLocation.city = city;
      mLocation.code = type;
      mLocation.district = district;
      mLocationManager.remove(this);
      LocationStore.getInstance().setLocation(mLocation);
      // Only codes 161 and 0 are saved locally as the last location; the other accepted codes
      // reach LocationStore only.
      if (type == 161 || type == 0) {
        LocationService.saveLastLocationToLocal(mLocation);
      }

      requestVideo();
    }
    else {
      // 定位失败。
      mFetchLocationFailedCount++;
      if (mFetchLocationFailedCount >= 1) {
        // 取缓存
        mFetchLocationFailedCount=0;
        LocationInfo loc = LocationService.getLastSavedLocation(true);
        if (loc != null) {
          mLocation = loc;
        }else {
          mLocation=new LocationInfo();
          mLocation.latitude=NON_LOCATION;
          mLocation.longitude=NON_LOCATION;
        }
        requestVideo();
      }else {
        int ret = mLocationManager.getLocation(this);
        Logger.d("ret:"+ret);
        // Any return other than 6 sends the request without coordinates; 6 schedules one more
        // lookup a second later through mHandler.
        if (ret!= 6) {
          mLocation=new LocationInfo();
          mLocation.latitude=NON_LOCATION;
          mLocation.longitude=NON_LOCATION;
          requestVideo();
        }else {
          // 延迟定位
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mLocationManager.getLocation(RecommendVideoFragment.this);
            }
          }, 1000);
        }
      }
    }
  }

  @Override
  protected void onLoad() {
    // Prompts only while allGPS is set and location services are off; the spinner is stopped first
    // because no request is made until the user chooses.
    if (!isLocationServiceEnabled() && allGPS) {
      mSwipeRefreshLayout.setRefreshing(false);
      // The dialog is built once and reused on later loads.
      if (simpleDialog == null) {
        simpleDialog = new DialogBuilder(getContext(), R.style.SimpleDialog);
        simpleDialog.title(getString(R.string.recommend_location_hint)).positiveAction(getString(R.string.setting_confirm)).positiveActionClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            allGPS = true;
            simpleDialog.dismiss();
            // Location settings are opened with request code 1010 so onActivityResult reloads on
            // return; if that throws, general settings open without a result.
            try {
              Intent intent = new Intent();
              intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
              startActivityForResult(intent, 1010);
            } catch (Exception e) {
              Intent intent = new Intent();
              intent.setAction(android.provider.Settings.ACTION_SETTINGS);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }
          }
        }).negativeAction(getString(R.string.setting_cancel)).negativeActionClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            simpleDialog.dismiss();
            // Cancelling loads videos at once, without coordinates unless mLocation already holds
            // a real position.
            allGPS=false;
            requestVideo();
          }
        })
        ;
      }
      simpleDialog.show();
    } else {
      // A real location already known is reused; otherwise a lookup starts and requestVideo runs
      // from onLocation.
      if (mLocation != null && mLocation.latitude != NON_LOCATION) {
        requestVideo();
      }else {
        startLocation();
      }
    }
  }

  private void requestVideo() {
    // isLoading stays true until the callback's onFinished clears it.
    isLoading = true;
    Map<String, String> params = new HashMap<>();
    // Coordinates go out only for a real position; with the -10000 sentinel only page, count and
    // recommend are sent.
    if (mLocation != null && mLocation.latitude != NON_LOCATION) {
      params.put("lat", "" + mLocation.latitude);
      params.put("lon", "" + mLocation.longitude);
    }
    params.put("page", "" + mIndex);
    params.put("count", "14");
    params.put("recommend", "0");

    requestRecommendData(ApiUrls.VIDEO_RECOMMEND, mItems, "feeds", params);
  }

  private void requestRecommendData(String url, final List<Video> items, final String key, final Map<String, String> params) {
    HttpClient.getInstance().get(url, new RequestCallback() {
      @Override
      public Map<String, String> getParams() {
        return params;
      }

      @Override
      public void onSuccess(ApiResponse response) {
        // A first-page response clears the list and saves the raw response under getDataCacheKey,
        // which loadCache reads back when a later request fails with nothing shown.
        if (mIndex == 1) {
          items.clear();
          mAdapter.notifyDataSetChanged();

          AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
        }

        List<Video> temps = response.getListResponse(key, new TypeToken<List<Video>>() {
        });

        // On the first page, videos found in the "discover_eliminate" cache are dropped; on later
        // pages only videos already in the list are skipped, so a page-2 item equal to one from
        // page 1 is not added twice.
        FeedResponse cached = AppController.getInstance().getCachedVideos("discover_eliminate");
        List<Video> cache;
        if (cached != null) {
          cache = cached.feeds;
        } else {
          cache = null;
        }

        // An empty or missing list ends paging; the no-more toast shows only while the user is
        // pulling from the bottom.
        hasMore = temps != null && temps.size() > 0;
        if (hasMore) {
          int lastPos = items.size();
          for (int i = 0; i < temps.size(); i++) {
            Video video = temps.get(i);
            if (mIndex == 1 && (cache == null || !cache.contains(video))) {
              video.recommend_video = true;
              items.add(video);
            } else if (mIndex > 1 && !items.contains(video)) {
              video.recommend_video = true;
              items.add(video);
            }
          }
          // Only the appended range is announced, measured from the size before the loop, so
          // skipped videos shrink it.
          mAdapter.notifyItemRangeInserted(lastPos, items.size() - lastPos);
        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
          ToastUtils.Short(R.string.no_more_content);
        }

        // mIndex advances even when every video was skipped.
        mIndex++;
      }

      @Override
      public void onFinished() {
        mSwipeRefreshLayout.setRefreshing(false);
        isLoading = false;
      }

      @Override
      public void onFailed(int status, String msg) {
        // With nothing on screen the cached first page is tried, and the error placeholder
        // replaces the list only if that cache is empty too.
        if (mItems.isEmpty()) {
          loadCache();
          if (mItems.isEmpty()) {
            mEmpty.showError(getActivity(), status, RecommendVideoFragment.this);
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

  @Override
  protected String getTitle() {
    return getResources().getString(R.string.recommend);
  }

  @Override
  protected String getDataCacheKey() {
    return "recommend_video_cache";
  }

  /**
   * Only moves past page 1; later pages keep the value the success callback already advanced.
   */
  @Override
  protected void setLoadMoreRequestParams() {
    if (mIndex == 1) {
      mIndex++;
    }
  }

  @Override
  protected void setRefreshRequestParams() {
    mIndex = 1;
  }

  @Override
  protected String getRequestUrl() {
    return ApiUrls.VIDEO_RECOMMEND;
  }

  @Override
  protected void onRequestSuccess(ApiResponse response) {

  }

  @Override
  protected Map<String, String> getRequestParams() {
    return new HashMap<>();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1004 is the detail screen opened from onItemClick; its result 1005 carries a deleted video
    // in "deleteArticle", found here by indexOf. 1010 is the return from location settings, which
    // forces a reload.
    if (requestCode == 1004) {
      if (resultCode == 1005
              && data != null) {
        Video video = (Video) data.getSerializableExtra("deleteArticle");
        if (video != null) {
          int position = mItems.indexOf(video);
          if (position != -1) {
            mItems.remove(position);
            mAdapter.notifyItemRemoved(position);
            // Rebinding from the removed position onward keeps the positions of later items
            // current.
            mAdapter.notifyItemRangeChanged(position,mAdapter.getItemCount());
          }
        }
      }
    }else if (requestCode == 1010) {
      forceRefresh();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if(!AppHelper.isFastDoubleClick()) {
      // The detail screen reads the list from this shared AppController slot, not from the intent,
      // so it must be stored before starting it.
      AppController.getInstance().setTempCachedFeeds(mItems);
      // The user id is reported as "0" when there is no login token.
      String userID = TextUtils.isEmpty(AppServices.getInstance().getUserInfoProvider().getToken())?
              "0":AppServices.getInstance().getUserInfoProvider().getUserId()+"";
      StatsAgent.onEvent(getActivity(), "video_click_source", userID,mItems.get(position).id+"","recommendlist",position+"");
      Intent intent = new Intent();
      intent.setClass(getActivity(), RecommendDetailActivity.class);
      intent.putExtra("url", ApiUrls.VIDEO_RECOMMEND);
      intent.putExtra("position", position);
      // mIndex is the next page to request, so the detail screen can keep paging; lat and lon
      // follow the same sentinel rule as requestVideo.
      intent.putExtra("page", mIndex);
      if (mLocation != null && mLocation.latitude != NON_LOCATION) {
        intent.putExtra("lat", Double.toString(mLocation.latitude));
        intent.putExtra("lon", Double.toString(mLocation.longitude));
      }
      getActivity().startActivityForResult(intent, 1004);
    }
  }


  private boolean isLocationServiceEnabled() {
    return LocationService.instance().isLocationServiceEnabled(getContext());
  }

  @Override
  protected void loadCache() {
    FeedResponse cache = AppController.getInstance().getCachedVideos(getDataCacheKey());
    // Cached videos are marked recommend_video like fresh ones and appended to whatever mItems
    // already holds.
    if (cache != null && cache.feeds != null && cache.feeds.size() > 0) {
      for (int i=0;i<cache.feeds.size();i++){
        Video video = cache.feeds.get(i);
        video.recommend_video=true;
      }
      mItems.addAll(cache.feeds);
      mAdapter.notifyDataSetChanged();
    }
  }
}

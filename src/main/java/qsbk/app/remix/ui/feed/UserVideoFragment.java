/*
 * Pages through one user's videos in a view pager, starting from the list and position handed over
 * through AppController's temporary feed slot. loadData copies that list, jumps to the position
 * and enables the top and bottom refresh only at the first and last item; without a handed-over
 * list it forces a refresh. Requests send page and last_id, the id of the last loaded video, and a
 * response arriving with last_id 0 replaces the list.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class UserVideoFragment extends BaseArticleFragment
{
  private int  mPage = 1;
  /**
   * Id of the last loaded video, sent as last_id; 0 means the next response starts a fresh list.
   */
  private long mLast = 0;
  private long mUserId;


  /**
   * Arguments are read back in loadData, not in onCreate.
   */
  public static UserVideoFragment newInstance(long userId, int position, int page)
  {
    Bundle args = new Bundle();
    args.putLong("userId", userId);
    args.putInt("position", position);
    args.putInt("page", page);

    UserVideoFragment fragment = new UserVideoFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void loadData() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      mPosition = bundle.getInt("position", 0);
      // A missing page argument defaults to 1.
      mPage = bundle.getInt("page", 1);
      mUserId = bundle.getLong("userId", 0);

    }

    List<Video> items = AppController.getInstance().getTempCachedFeeds();
    if (items != null) {
      mItems.addAll(items);
      notifyDataSetChanged();

      mLast = getLastArticleTimestamp();

      if (mPosition >= 0) {
        //跳到上级页面传入的位置
        mViewPager.setCurrentItem(mPosition);
        mSwipeRefreshLayout.setEnabled(mPosition == 0);
        // With 10 items, for example, bottom pull is enabled only at position 9.
        mSwipeRefreshLayoutBottom.setEnabled(mPosition < mViewPager.getAdapter().getCount() - 1 ? false : true);
        //检测是否是最后一条，如果是的自动加载更多
        checkLoadMore(mPosition);

      }
    } else {
      forceRefresh();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  protected String getRequestUrl() {
    // The user id is formatted into the URL rather than sent as a parameter.
    return String.format(ApiUrls.USER_VIDEO, mUserId);
  }

  @Override
  protected void setLoadMoreRequestParams() {
    mLast = getLastArticleTimestamp();
  }

  @Override
  protected void setRefreshRequestParams() {
    mPage = 1;
    mLast = 0;
  }

  @Override
  protected void onRequestSuccess(ApiResponse response) {
    // mLast 0 marks a refresh, so the old list is cleared before adding.
    if (mLast == 0) {
      mItems.clear();
      notifyDataSetChanged();
    }
    // The server's page value replaces the local one; optInt gives 0 when the field is absent.
    mPage = response.parent.optInt("page");
    List<Video> items = response.getListResponse("feeds", new TypeToken<List<Video>>() {
    });
    hasMore = items != null && items.size() > 0;
    if (hasMore) {
      mItems.addAll(items);
      notifyDataSetChanged();
    }
  }

  @Override
  protected Map<String, String> getRequestParams() {
    Map<String, String> params = new HashMap<>();
    params.put("last_id", "" + mLast);
    params.put("page", "" + mPage);
    return params;
  }

  /**
   * Returns the last item's id, or 0 when the list is empty or that id is not positive, which
   * makes the next request act as a refresh.
   */
  private long getLastArticleTimestamp() {
    if (mItems != null && mItems.size() > 0) {
      Video video = mItems.get(mItems.size() - 1);
      if (video != null && video.id > 0) {
        return video.id;
      }
    }
    return 0;
  }
}

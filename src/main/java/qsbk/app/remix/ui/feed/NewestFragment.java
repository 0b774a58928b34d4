/*
 * Runs the newest list screen. It fetches pages from ApiUrls.NEWEST, caches the first page under
 * "newest_cache", shows a server-supplied title and opens the detail pager on a tap. Paging uses a
 * page number and a "last" cursor. Each success advances the page and stores the cursor in the
 * app-wide params map under "newest", where load-more and the detail fragment read it. Deletions
 * reported back from the detail screen are removed from the list.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Video;

/**
 * 最新
 */
public class NewestFragment extends BaseDiscoverFragment implements EmptyPlaceholderView.EmptyClickListener {
    private int mIndex = 1;
    private long mLast = 0;

    @Override
    protected void initData() {
        super.initData();
        // The layout params are cast to FrameLayout's type, so the refresh layout must sit inside
        // a FrameLayout; its bottom margin is then set to zero.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
        layoutParams.bottomMargin = 0;
    }

    @Override
    protected String getTitle() {
        // The title falls back to the newest_find string until a response has stored one under
        // "newest_title".
        return PreferenceUtils.instance().getString("newest_title", getResources().getString(R.string.newest_find));
    }

    @Override
    protected String getDataCacheKey() {
        return "newest_cache";
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Every success already advances mIndex, so load-more bumps it only while it is still 1.
        // After a refresh succeeds mIndex is 2, and the next request asks for page 2.
        if (mIndex == 1)
            mIndex++;
        mLast = AppController.getInstance().getLongValueParam("newest");
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.NEWEST;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        if (mIndex == 1) {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            // Only the first page's raw response is cached, under the same key getDataCacheKey
            // returns.
            AppController.getInstance().saveToACache("newest_cache", response.response);
        }
        String title = response.getSimpleDataStr("title");
        if (!TextUtils.isEmpty(title)) {
            PreferenceUtils.instance().putString("newest_title", title);
            tvTitle.setText(title);
        }
        List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        hasMore = (feedList != null && feedList.size() > 0);
        if (hasMore) {
            int size = mItems.size();
            mItems.addAll(feedList);
            // Only the appended range is announced: 20 items plus 10 new notifies positions 20 to
            // 29.
            mAdapter.notifyItemRangeInserted(size, feedList.size());
        } else {
            // The no-more-content toast appears only when the user pulled from the bottom and got
            // an empty page.
            if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                ToastUtils.Short(R.string.no_more_content);
            }
        }

        long last = response.getSimpleDataLong("last");

        if (last > 0) {
            mLast = last;
        } else {
            mLast = getLastArticleTimestamp();
        }
        AppController.getInstance().getParamsMap().put("newest", mLast);
        // Advanced after every success, including an empty page, so the next request asks for the
        // following page.
        mIndex++;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        return params;
    }

    private long getLastArticleTimestamp() {
        if (mItems != null && mItems.size() > 0) {
            Video tmpArticle = mItems.get(mItems.size() - 1);
            if (null != tmpArticle && tmpArticle.id > 0) {
                return tmpArticle.id;
            }
        }
        return 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 is the request code used in onItemClick. Result 1005 with a video under
        // "deleteArticle" means the detail screen removed it.
        if (requestCode == 1004) {
            if (resultCode == 1005 && data != null) {
                Serializable s = data.getSerializableExtra("deleteArticle");
                if (s != null) {
                    Video deleteArticle = (Video) s;
                    // The match uses indexOf, so it follows Video's equals. After removal, items
                    // from that index onward are rebound so their positions stay correct.
                    int index = mItems.indexOf(deleteArticle);
                    if (index != -1) {
                        mItems.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount());
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps in quick succession are ignored, so only one detail screen opens.
        if (!AppHelper.isFastDoubleClick()) {
            // The whole list goes through the app-wide temporary cache rather than the intent, and
            // the detail activity closes if it finds that cache empty.
            AppController.getInstance()
                    .setTempCachedFeeds(mItems);

            Intent intent = new Intent();
            intent.setClass(getActivity(), NewestDetailActivity.class);
            intent.putExtra("url", ApiUrls.NEWEST);
            intent.putExtra("position", position);
            intent.putExtra("page", mIndex);
            intent.putExtra("last", mLast);
            getActivity().startActivityForResult(intent, 1004);
        }
    }

}

/*
 * Opens the recommended video detail pager. It reads the request URL, start position, page and
 * optional latitude and longitude from the intent and attaches a RecommendVideoDetailFragment with
 * them. The videos come from the shared temporary feed cache. A deletion reported from deeper
 * screens is passed back to the caller.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

/**
 * 推荐视频详情
 */
public class RecommendDetailActivity extends BaseVideoDetailActivity {
    private List<Video> mItems;
    private int mPosition;
    private String TAG_RECOMMEND_DETAIL = "recommend_video_detail";
    private String mUrl;
    private int mPage;
    private String lat, lon;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            mPosition = intent.getIntExtra("position", 0);
            mPage = intent.getIntExtra("page", 0);
            lat = intent.getStringExtra("lat");
            lon = intent.getStringExtra("lon");
        }
        mItems = AppController.getInstance().getTempCachedFeeds();
        // Finishes immediately when the cache is missing or empty, or the position is negative,
        // since the fragment would have nothing to show.
        if (mItems == null || mItems.size() == 0 || mPosition < 0) {
            finish();
        } else {
            attachContentFragment(RecommendVideoDetailFragment.newInstance(mUrl, mPosition, mPage, lat, lon), TAG_RECOMMEND_DETAIL);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1005 holds a deleted video under "deleteArticle". It is relayed as this
        // activity's own 1005 result and the screen closes, so the opening list can remove it.
        if (resultCode == 1005) {
            Intent intent = new Intent();
            intent.putExtra("deleteArticle", data.getSerializableExtra("deleteArticle"));
            setResult(1005, intent);
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_RECOMMEND_DETAIL) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_RECOMMEND_DETAIL).onActivityResult(requestCode, resultCode, data);
        }
    }

}

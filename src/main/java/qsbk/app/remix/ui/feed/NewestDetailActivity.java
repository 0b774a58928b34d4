/*
 * Opens the detail pager for a feed list, reading the request URL, start position, page and cursor
 * from the intent. It checks the shared temporary feed cache and attaches a NewestDetailFragment.
 * It also relays a deletion back to the screen that launched it.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

/**
 * 最新详情
 */
public class NewestDetailActivity extends BaseVideoDetailActivity {
    private List<Video> mItems;
    private int mPosition;
    private String mUrl;
    private String TAG_NEWEST_DETAIL = "newest_detail";
    private int mPage;
    private long mLast;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            mPosition = intent.getIntExtra("position", 0);
            mPage = intent.getIntExtra("page", 0);
            mLast = intent.getLongExtra("last", 0);
        }
        mItems = AppController.getInstance().getTempCachedFeeds();

        // Closes at once when the shared cache is missing or empty, or the position is negative,
        // since the fragment would have nothing to show.
        if (mItems == null || mItems.size() == 0 || mPosition < 0) {
            finish();
        } else {
            attachContentFragment(NewestDetailFragment.newInstance(mUrl, mPosition, mPage, mLast), TAG_NEWEST_DETAIL);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1005 carries a deleted video under "deleteArticle". It is copied into this
        // activity's own result with the same code and the screen finishes, so the opening list
        // can drop that video.
        if (resultCode == 1005) {
            Intent intent = new Intent();
            intent.putExtra("deleteArticle", data.getSerializableExtra("deleteArticle"));
            setResult(1005, intent);
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_NEWEST_DETAIL) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_NEWEST_DETAIL).onActivityResult(requestCode, resultCode, data);
        }
    }

}

/*
 * Hosts the grid detail pager: it reads the tapped position, order and score from the intent and
 * closes at once when the shared temporary feed list is missing or empty or the position is
 * negative. The fragment is added only when none with its tag exists yet. Result code 1005 passes
 * the deleted video back to the caller and closes this screen; all other results go to the
 * fragment.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;

/**
 * 首页宫格视频详情页
 */
public class HotGridDetailActivity extends BaseVideoDetailActivity {

    private String TAG_HOTGRID_DETAIL = "hot_grid_detail";

    private int mPosition;
    private String mOrder;
    private List<Video> mItems;
    private long mScore;


    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mPosition = intent.getIntExtra("position", 0);
            mOrder = intent.getStringExtra("order");
            mScore = intent.getLongExtra("score", 0);
        }

        mItems = AppController.getInstance().getTempCachedFeeds();
        if (mItems == null || mItems.size() == 0 || mPosition < 0) {
            finish();
            return;
        }
        // The tag lookup keeps a recreated activity from adding a second fragment.
        if (getSupportFragmentManager().findFragmentByTag(TAG_HOTGRID_DETAIL) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, HotGridDetailFragment.newInstance(mPosition, mOrder, mScore), TAG_HOTGRID_DETAIL).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1005 is relayed with setResult so the grid, which started this screen with
        // request 1004, can drop the deleted video.
        if (resultCode == 1005) {
            Intent intent = new Intent();
            intent.putExtra("deleteArticle", data.getSerializableExtra("deleteArticle"));
            setResult(1005, intent);
            this.finish();
        } else {
            if (getSupportFragmentManager().findFragmentByTag(TAG_HOTGRID_DETAIL) != null)
                getSupportFragmentManager().findFragmentByTag(TAG_HOTGRID_DETAIL).onActivityResult(requestCode, resultCode, data);
        }
    }
}

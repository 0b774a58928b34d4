/*
 * Opens the music video detail screen, taking the start position, page, cursor, song id and tag
 * from the launching intent and passing them to a MusicVideoFragment attached under a fixed tag.
 * The videos themselves come from the app-wide temporary feed cache, which the fragment also
 * reads.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class MusicVideoActivity extends BaseVideoDetailActivity {
    private List<Video> mItems;
    private int mPosition;
    private String TAG_MUSIC_VIDEO_DETAIL = "music_video_detail_fragment";
    private int mPage;
    private long mLast;
    private String mSongId;
    private String mTag;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mPosition = intent.getIntExtra("position", 0);
            mPage = intent.getIntExtra("page", 0);
            mLast = intent.getLongExtra("last", 0);
            mSongId = intent.getStringExtra("songId");
            mTag = intent.getStringExtra("tag");
        }
        mItems = AppController.getInstance().getTempCachedFeeds();
        // A missing or empty cache, or a negative position, leaves nothing to page through, so the
        // screen closes at once.
        if (mItems == null || mItems.size() == 0 || mPosition < 0) {
            finish();
        } else {
            attachContentFragment(MusicVideoFragment.newInstance(mPosition, mPage, mLast, mSongId, mTag), TAG_MUSIC_VIDEO_DETAIL);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach this activity, so they are handed on to the fragment found by its tag.
        if (getSupportFragmentManager().findFragmentByTag(TAG_MUSIC_VIDEO_DETAIL) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_MUSIC_VIDEO_DETAIL).onActivityResult(requestCode, resultCode, data);
        }
    }
}

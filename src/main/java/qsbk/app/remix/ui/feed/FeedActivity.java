/*
 * Opens a single video's detail screen. It reads the video, from and path extras from the
 * launching intent, hosts a FeedFragment built from them, and closes at once when no video is
 * given. A 1005 result is passed on to the caller, while other results go to that fragment;
 * leaving while this is the task root brings MainActivity forward.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

public class FeedActivity extends BaseVideoDetailActivity {

    private String TAG_FEED = "feed_fragment";
    private Video mVideo;
    private String from;
    private String path;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The "article" extra must hold a serialized Video; without it the activity finishes.
            mVideo = (Video) intent.getSerializableExtra("article");
            from = intent.getStringExtra("from");
            path = intent.getStringExtra("path");
        }
        if (mVideo == null) {
            finish();
        } else {
            // The fragment is created at position 0, together with the from and path values.
            FeedFragment feedFragment = FeedFragment.newInstance(mVideo, 0, from, path);
            attachContentFragment(feedFragment, TAG_FEED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code for a deleted article
        if (resultCode == 1005) {
            Intent intent = new Intent();
            // The same video is returned to the caller under deleteArticle, keeping code 1005.
            intent.putExtra("deleteArticle", mVideo);
            setResult(1005, intent);
            finish();
        } else {
            // The fragment is looked up by the tag it was attached with; if it is absent, the
            // result is dropped.
            if (getSupportFragmentManager().findFragmentByTag(TAG_FEED) != null) {
                getSupportFragmentManager().findFragmentByTag(TAG_FEED).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When this was the last activity in its task, MainActivity is started so that the user
        // lands on the main screen.
        if (isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }
}

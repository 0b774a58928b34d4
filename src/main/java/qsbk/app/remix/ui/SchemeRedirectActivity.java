/*
 * Routes an incoming URI by its authority. "live" opens a live stream through the user-info
 * provider, "video" opens FeedActivity for a video id, and anything else opens MainActivity on the
 * "hot" tab. A branch that handles the link finishes and returns early. Any failed check falls
 * through to the fallback at the end, so every path calls finish().
 */
package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.util.AppHelper;

public class SchemeRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.d("live jump "+uri);
                String function = uri.getAuthority();
                if ("live".equals(function)) {
                    String creatorId = uri.getQueryParameter("creator_id");
                    String liveId = uri.getQueryParameter("source");
                    // Both values must be present and the source made only of digits before
                    // Long.parseLong runs. For example, source=123 passes, while source=12a falls
                    // through to MainActivity.
                    if (!TextUtils.isEmpty(creatorId) && !TextUtils.isEmpty(liveId) && TextUtils.isDigitsOnly(liveId)) {
                        // When the user is not logged in, the live link is not acted on and
                        // control reaches the MainActivity fallback.
                        if (AppHelper.isLogin()) {
                            // If a live session is already running, the link is ignored, but the
                            // activity still finishes here without opening MainActivity.
                            if (!AppServices.getInstance().isLiving()) {
                                AppServices.getInstance().getUserInfoProvider().toLive(this, creatorId, Long.parseLong(liveId));
                            }
                            finish();
                            return;
                        }
                    }
                }else if("video".equals(function)){
                    String videoId=uri.getQueryParameter("video_id");
                    // Like the live check, this requires a non-empty, all-digit video_id before
                    // Long.valueOf converts it. Otherwise the fallback runs.
                    if(!TextUtils.isEmpty(videoId)&&TextUtils.isDigitsOnly(videoId)){
                        Video video = Video.newInstance(Long.valueOf(videoId));
                        Intent feedIntent=new Intent(this,FeedActivity.class);
                        feedIntent.putExtra("article",video);
                        startActivity(feedIntent);
                        finish();
                        return;
                    }
                }
            }

        }
        // Reached for a null intent or URI, an unknown authority, or any failed check above.
        Intent run = new Intent();
        run.setClass(this, MainActivity.class);
        run.putExtra("tab", "hot");
        run.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(run);
        finish();
    }
}

/*
 * Supplies the room request and the first anchor shown when the viewer watches someone else's
 * room, both built from the intent extras. The room parameters always come from the two ids. The
 * first user comes from the carried stream when that stream has an author, and in that case
 * mStreamId is also set.
 */
package qsbk.app.live.ui;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;

/**
 * Watching a live room. The intent names the anchor: "liveUserId" (its origin id, a String) and
 * "liveUserSource" (its origin), and may carry the stream as "live".
 */
public class LivePullActivity extends LiveBaseActivity {

    @Override
    protected Map<String, String> getLiveParams() {
        Map<String, String> params = new HashMap<>();
        params.put("creator_id", getIntent().getStringExtra("liveUserId"));
        params.put("creator_source", String.valueOf(getIntent().getIntExtra("liveUserSource", 0)));
        return params;
    }

    @Override
    protected User getInitLiveUser() {
        CommonVideo live = (CommonVideo) getIntent().getSerializableExtra("live");
        if (live != null && live.author != null) {
            mStreamId = live.stream_id;
            return live.author;
        }
        // Without a stream that has an author, a bare user is built from the same extras the room
        // request uses, and an absent or empty id becomes 0.
        User user = new User();
        String id = getIntent().getStringExtra("liveUserId");
        user.origin_id = TextUtils.isEmpty(id) ? 0 : Long.parseLong(id);
        user.origin = getIntent().getIntExtra("liveUserSource", 0);
        return user;
    }
}

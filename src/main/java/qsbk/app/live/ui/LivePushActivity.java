/*
 * Opens the viewer's own room: the signed-in user from AppServices is both the first anchor shown
 * and the creator named in the request.
 */
package qsbk.app.live.ui;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;

/**
 * The viewer's own live room, where the viewer is the anchor: the room is opened with
 * "start" = 1.
 */
public class LivePushActivity extends LiveBaseActivity {

    @Override
    protected Map<String, String> getLiveParams() {
        User me = getInitLiveUser();
        Map<String, String> params = new HashMap<>();
        // With no signed-in user, both creator fields are sent as "0".
        params.put("creator_id", String.valueOf(me != null ? me.getOriginId() : 0));
        params.put("creator_source", String.valueOf(me != null ? me.getOrigin() : 0));
        params.put("start", "1");
        return params;
    }

    @Override
    protected User getInitLiveUser() {
        return AppServices.getInstance().getUserInfoProvider().getUser();
    }
}

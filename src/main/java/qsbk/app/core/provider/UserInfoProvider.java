package qsbk.app.core.provider;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.Logger;

/**
 * Who is logged in and how to reach the app's screens; the host app supplies it
 * (AppServices.setUserInfoProvider). The live and pay screens are opened by class name.
 * <p>
 * A live room is opened with the extras "liveUserId" (String, the host's origin id) and
 * "liveUserSource" (int, the host's origin), as push messages do, plus "livePlatformId" when known,
 * "live" (the stream, a CommonVideo), "stSource" (where the room was opened from) and "position".
 */
public abstract class UserInfoProvider {
    public static final String LIVE_PULL_ACTIVITY = "qsbk.app.live.ui.LivePullActivity";
    public static final String LIVE_RANK_ACTIVITY = "qsbk.app.live.ui.LiveRankActivity";
    public static final String PAY_ACTIVITY = "qsbk.app.pay.ui.PayActivity";

    public abstract void toLogin(Activity activity, int requestCode);

    public abstract void onLogout(String message);

    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract void setToken(String token);

    public abstract String getToken();

    public abstract void setUserSig(String userSig);

    public abstract String getUserSig();

    public abstract boolean isLogin();

    public abstract void setCertificate(long certificate);

    public abstract long getCertificate();

    public abstract long getBalance();

    public abstract void setBalance(long balance);

    public abstract void toUserPage(Activity activity, User user);

    public abstract void toShare(Activity activity, CommonVideo video, String pageId, int shareType);

    public abstract void toMain(Activity activity);

    public abstract void toMobileBind(Activity activity);

    /** The logged-in user's origin id, 0 when nobody is logged in. */
    public long getUserId() {
        User user = getUser();
        return user != null ? user.getOriginId() : 0;
    }

    /** The logged-in user's origin (a small code), 0 when nobody is logged in. */
    public int getUserOrigin() {
        User user = getUser();
        return user != null ? (int) user.getOrigin() : 0;
    }

    public long getUserPlatformId() {
        User user = getUser();
        return user != null ? user.getPlatformId() : 0;
    }

    /** Opens the share sheet with no platform chosen. */
    public void toShare(Activity activity, CommonVideo video, String pageId) {
        toShare(activity, video, pageId, 0);
    }

    public void toLive(Activity activity, String liveUserId, long source) {
        Intent intent = liveIntent(activity, liveUserId, source);
        start(activity, intent, -1);
    }

    public void toLive(Activity activity, String liveUserId, String platformId, long source) {
        Intent intent = liveIntent(activity, liveUserId, source);
        intent.putExtra("livePlatformId", platformId);
        start(activity, intent, -1);
    }

    public void toLive(Activity activity, CommonVideo video, String from, int position, int requestCode) {
        if (video == null || video.author == null) {
            return;
        }
        Intent intent = liveIntent(activity, String.valueOf(video.author.getOriginId()), video.author.getOrigin());
        intent.putExtra("livePlatformId", String.valueOf(video.author.getPlatformId()));
        intent.putExtra("live", video);
        intent.putExtra("stSource", from);
        intent.putExtra("position", position);
        start(activity, intent, requestCode);
    }

    public void toLive(Activity activity, CommonVideo video, View view, String from, int position, int requestCode) {
        toLive(activity, video, from, position, requestCode);
    }

    public void toPay(Activity activity, int requestCode) {
        start(activity, new Intent().setClassName(activity, PAY_ACTIVITY), requestCode);
    }

    /** The live gift ranking, on its first page (gifts sent). */
    public void toLiveRank(Activity activity) {
        start(activity, new Intent().setClassName(activity, LIVE_RANK_ACTIVITY), -1);
    }

    /** The gift ranking of what a user received. */
    public void toUserGiftRank(Activity activity, User user, boolean isAnchor, long coupon) {
        Intent intent = new Intent().setClassName(activity, LIVE_RANK_ACTIVITY);
        intent.putExtra("page", 1);
        intent.putExtra("user", user);
        intent.putExtra("isAnchor", isAnchor);
        start(activity, intent, -1);
    }

    private static Intent liveIntent(Activity activity, String liveUserId, long source) {
        Intent intent = new Intent().setClassName(activity, LIVE_PULL_ACTIVITY);
        intent.putExtra("liveUserId", liveUserId);
        intent.putExtra("liveUserSource", (int) source);
        return intent;
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Logger.e("UserInfoProvider", "no activity " + intent.getComponent());
            return;
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }
}

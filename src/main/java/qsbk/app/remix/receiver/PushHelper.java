/*
 * Holds the push logic shared by both receivers. It registers the push token with the server,
 * records which token is bound, and turns incoming push JSON into unread broadcasts,
 * notifications, dialogs or activity launches. The token flow runs like this: a receiver stores
 * pushName and pushToken and calls toBindPush, then onBindSuccess records the token under pushBind
 * (device) or pushUserBind (logged-in user). toBindPushIfNot compares those records with pushToken
 * to decide whether to bind again. toUnbindPush clears the device record.
 */
package qsbk.app.remix.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.family.FamilyMessageActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.DialogToFeedActivity;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.message.MessageActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.NotificationHelper;

public class PushHelper {
    /**
     * Log tag, also used by MiPushReceiver.
     */
    public static final String PUSH = "push";

    /**
     * Reads the stored token, so a receiver must already have saved pushToken. Binds at device
     * level.
     */
    public static void toBindPush() {
        final String pushToken = PreferenceUtils.instance().getString("pushToken", "");
        toBindPush(pushToken);
    }

    public static void toBindPush(final String pushToken) {
        toBindPush(pushToken, false);
    }

    /**
     * Cancels the logout notification first, then binds the stored token. The flag can select the
     * user-level endpoint.
     */
    public static void toBindPush(final boolean isPushUserBind) {
        NotificationHelper.instance().cancelLogoutNotification();

        final String pushToken = PreferenceUtils.instance().getString("pushToken", "");
        toBindPush(pushToken, isPushUserBind);
    }

    public static void toBindPush(final String pushToken, final boolean isPushUserBind) {
        // An empty token returns before any request, so callers need not check it themselves.
        if (TextUtils.isEmpty(pushToken)) {
            Logger.e(PUSH, "push token is null");
            return;
        }

        String url = ApiUrls.BIND_PUSH_TOEKN;
        // The user-level endpoint needs both a logged-in account and the flag. A logged-out caller
        // that asks for it falls back to the device endpoint. onBindSuccess applies the same test,
        // so the token is then recorded under pushBind.
        if (AccountManager.getInstance().isLogin() && isPushUserBind) {
            url = ApiUrls.BIND_PUSH_USER_BIND;
        }
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                // pushName comes from preferences, so it names whichever push service last stored
                // a token.
                String pushName = PreferenceUtils.instance().getString("pushName", "");

                Map<String, String> params = new HashMap<>();
                params.put("push_name", pushName);
                params.put("push_token", pushToken);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                onBindSuccess(pushToken, isPushUserBind);
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }

            @Override
            public void onFailed(int code, String msg) {
                // these codes mean the token is already bound
                if (code == -804 || code == -805) {
                    // Recording the token here stops toBindPushIfNot from retrying. Any other
                    // failure leaves the stored records unchanged, so the next toBindPushIfNot
                    // call tries again.
                    onBindSuccess(pushToken, isPushUserBind);
                }
            }
        }, "bind_push", true);
    }

    /**
     * The login-and-flag test picks the preference key. It must match the endpoint choice in
     * toBindPush, so the record matches the bind that was actually made.
     */
    public static void onBindSuccess(String pushToken, boolean isPushUserBind) {
        if (AccountManager.getInstance().isLogin() && isPushUserBind) {
            PreferenceUtils.instance().putString("pushUserBind", pushToken);
        } else {
            PreferenceUtils.instance().putString("pushBind", pushToken);
        }
    }

    /**
     * Binds only when the stored records disagree with pushToken. Example: pushToken "a", pushBind
     * "a", pushUserBind "" while logged in gives needBind false and needUserBind true, so the call
     * is toBindPush("a", true). When both binds are needed, only the user endpoint is called, and
     * onBindSuccess then updates pushUserBind alone.
     */
    public static void toBindPushIfNot() {
        final String pushToken = PreferenceUtils.instance().getString("pushToken", "");
        if (TextUtils.isEmpty(pushToken)) {
            Logger.e(PUSH, "push token is null");
            return;
        }

        String pushBindToken = PreferenceUtils.instance().getString("pushBind", "");
        String pushBindUserToken = PreferenceUtils.instance().getString("pushUserBind", "");

        boolean isLogin = AccountManager.getInstance().isLogin();
        Logger.d(PUSH, "to bind push if not, isLogin:" + isLogin + ", pushToken:" + pushToken + ", pushBindToken: " + pushBindToken + ", pushBindUserToken:" + pushBindUserToken);
        boolean needBind = false;
        boolean needUserBind = false;
        if (TextUtils.isEmpty(pushBindToken) || !pushToken.equals(pushBindToken)) {
            needBind = true;
        }

        // A user-level bind is considered only while logged in. A logged-out user's stale
        // pushUserBind is ignored.
        if (isLogin && (TextUtils.isEmpty(pushBindUserToken) || !pushToken.equals(pushBindUserToken))) {
            needUserBind = true;
        }

        if (needBind || needUserBind) {
            toBindPush(pushToken, needUserBind);
        }
    }

    public static void toUnbindPush() {
        final String pushToken = PreferenceUtils.instance().getString("pushToken", "");
        if (TextUtils.isEmpty(pushToken)) {
            Logger.e(PUSH, "push token is null");
            return;
        }

        String url = ApiUrls.UNBIND_PUSH_TOEKN;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                String pushName = PreferenceUtils.instance().getString("pushName", "");
                Map<String, String> params = new HashMap<>();
                params.put("push_name", pushName);
                params.put("push_token", pushToken);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                // Passing an empty token clears pushBind, so the next toBindPushIfNot sees a
                // mismatch and binds again. pushUserBind is left as it was.
                onBindSuccess("", false);
            }
        }, "bind_push", true);
    }

    /**
     * Parses a push payload and routes it by type. daily_recommend and follow_live go to their own
     * handlers. Every other type updates the unread count and may post a notification or log the
     * user out. Malformed JSON in message or extra is caught and only logged.
     */
    public static void processPush(Context context, String message, String extras) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            int unReadCount = jsonObject.optInt("unread_count", 0);
            String msg = jsonObject.optString("message");
            String type = jsonObject.optString("type");
            String extra = jsonObject.optString("extra");

            JSONObject extraObj = null;
            // extra arrives as a string holding nested JSON, so it is parsed a second time. An
            // empty extra leaves extraObj null, which the handlers and getNotificationTitle
            // accept.
            if (!TextUtils.isEmpty(extra)) {
                extraObj = new JSONObject(extra);
            }

            // The foreground state is sampled once, so every branch acts on the same value.
            boolean isBackground = AppHelper.isBackground(context);

            if ("daily_recommend".equals(type)) {
                dealDailyRecommendType(context, msg, type, extraObj, isBackground);
            } else if ("follow_live".equals(type)) {
                dealLiveType(context, msg, type, extraObj, isBackground);
            } else {
                // 消息未读
                PreferenceUtils.instance().putInt("message_unread", unReadCount);
                // The preference keeps the count for later reads, and the broadcast hands it to
                // any listener for action_message_unread right away.
                Intent intent = new Intent("action_message_unread");
                intent.putExtra("unread", unReadCount);
                context.sendBroadcast(intent);

                if (TextUtils.isEmpty(msg) && unReadCount > 0) {
                    // With no text but unread items, a message is built by placing the count
                    // between two string resources. For example, 3 unread gives prefix + "3" +
                    // suffix.
                    msg = context.getResources().getString(R.string.msg_notify_you_receive) + unReadCount + context.getResources().getString(R.string.msg_notify_message_count);
                }

                boolean isLogin = AppHelper.isLogin();
                if (!TextUtils.isEmpty(msg)) {
                    // A notification is shown only in the background and only when logged in. In
                    // the foreground, the unread broadcast is the only effect.
                    if (isBackground && isLogin) {
                        NotificationHelper.instance().showNotification(context, type, context.getResources().getString(R.string.app_name), msg, System.currentTimeMillis(), extraObj);
                    }
                }

                if ("system_logout".equals(type)) {
                    // Logout runs whether the app is in the foreground or background. isLogin was
                    // read before doLogout, so the dialog test below reflects the login state when
                    // the push arrived.
                    AppHelper.doLogout();
                    if (!isBackground && isLogin) {
                        Intent dialogLoginIntent = new Intent(context, DialogToLoginActivity.class);
                        dialogLoginIntent.putExtra("message", msg);
                        // NEW_TASK is needed because the context passed in from the receivers is
                        // not an Activity.
                        dialogLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dialogLoginIntent);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(PUSH, "process push failed", e);
        }
    }

    /**
     * Decides which screen a tapped notification opens. A parse error is logged and leaves type
     * and the redirect fields null. That falls through to the empty redirect_type branch and opens
     * the MainActivity hot tab.
     */
    public static void processPushClicked(Context context, String message) {
        int unReadCount = 0;
        String type = null;
        String redirectType = null;
        String redirectId = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            unReadCount = jsonObject.optInt("unread_count", 0);
            type = jsonObject.optString("type");
            String extra = jsonObject.optString("extra");
            if (!TextUtils.isEmpty(extra)) {
                JSONObject extraObj = new JSONObject(extra);
                redirectType = extraObj.optString("redirect_type");
                redirectId = extraObj.optString("redirect_id");
            }
        } catch (Exception e) {
            Logger.e(PUSH, "process push clicked failed", e);
        }

        Intent intent = null;

        // daily_recommend skips the unread update and opens the feed on a Video built from
        // redirect_id.
        if ("daily_recommend".equals(type)) {
            Logger.d(PUSH, "type is daily_recommend, user click to FeedActivity");
            Video articleDetail = Video.newInstance(Long.valueOf(redirectId));
            intent = new Intent(context, FeedActivity.class);
            intent.putExtra("article", articleDetail);
        } else {
            // 消息未读
            PreferenceUtils.instance().putInt("message_unread", unReadCount);
            Intent unreadIntent = new Intent("action_message_unread");
            unreadIntent.putExtra("unread", unReadCount);
            context.sendBroadcast(unreadIntent);

            // Branch order matters here. type is checked first, so a follow_live or family_notice
            // push with a non-matching redirect_type opens nothing in this chain. It takes the
            // MainActivity fallback below and never reaches the video or msgcenter checks.
            if ("follow_live".equals(type)) {
                if ("live".equals(redirectType)) {
                    intent = new Intent(context, LivePullActivity.class);
                    intent.putExtra("liveUserId", redirectId);
                    intent.putExtra("liveUserSource", 2);
                    intent.putExtra("fromPush", true);
                }
            } else if ("family_notice".equals(type)) {
                if ("family_list".equals(redirectType)) {

                    intent = new Intent(context, FamilyMessageActivity.class);
                }
            } else if ("video".equals(redirectType)) {
                intent = new Intent(context, FeedActivity.class);
                Video articleDetail = new Video();
                articleDetail.id = Long.valueOf(redirectId);
                intent.putExtra("article", articleDetail);
            } else if (TextUtils.isEmpty(redirectType)) {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab", "hot");
            } else if ("msgcenter".equalsIgnoreCase(redirectType)) {
                if (AccountManager.getInstance().isLogin()) {
                    Logger.d(PUSH, "redirectType is msgcenter, user has login and click to message tab");
                    intent = new Intent(context, MessageActivity.class);
                } else {
                    Logger.d(PUSH, "redirectType is msgcenter, user has not login and click to message tab");
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("tab", "hot");
                }
            }
        }

        // Any combination not matched above, including an unknown redirect_type, lands on the hot
        // tab, so a tap always opens some screen.
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab", "hot");
        }
        // setFlags replaces any flags already on the intent with NEW_TASK alone, which the
        // non-Activity context requires.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Follow-live pushes always post a notification, in the foreground too, and without a login
     * check.
     */
    private static void dealLiveType(Context context, String msg, String type, JSONObject extraObj, boolean isBackground) {
        String title = getNotificationTitle(context, extraObj);
        NotificationHelper.instance().showNotification(context, type, title, msg, System.currentTimeMillis(), extraObj);
    }

    /**
     * Does nothing when msg is empty. In the background, or while recording or live, it posts a
     * notification. Otherwise it opens a dialog only when extra.popup is true; when popup is false
     * or extra is missing, the push has no visible effect.
     */
    private static void dealDailyRecommendType(Context context, String msg, String type, JSONObject extraObj, boolean isBackground) {
        if (!TextUtils.isEmpty(msg)) {
            String title = getNotificationTitle(context, extraObj);
            if (isBackground || AppHelper.isVideoRecordingOrLiving(context)) {
                NotificationHelper.instance().showNotification(context, type, title, msg, System.currentTimeMillis(), extraObj);
            } else {
                boolean isPop = extraObj != null && extraObj.optBoolean("popup");
                Logger.d("push", "popup: " + isPop);
                if (isPop) {
                    // redirect_id must be a numeric string here. Long.parseLong throws on anything
                    // else, and processPush's catch then logs the failure, so no dialog appears.
                    long id = Long.parseLong(extraObj.optString("redirect_id"));
                    Intent intent = new Intent(context, DialogToFeedActivity.class);
                    intent.putExtra("message", msg);
                    intent.putExtra("title", title);
                    intent.putExtra("id", id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Falls back to the app name when extra is missing or its title is absent, empty, or the
     * literal string "null", which org.json's optString returns for a JSON null.
     */
    private static String getNotificationTitle(Context context, JSONObject extraObj) {
        String title = null;
        if (extraObj != null) {
            title = extraObj.optString("title");
        }

        if (TextUtils.isEmpty(title) || "null".equalsIgnoreCase(title)) {
            title = context.getResources().getString(R.string.app_name);
        }
        return title;
    }
}

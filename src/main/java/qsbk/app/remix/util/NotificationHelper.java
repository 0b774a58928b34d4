/*
 * Builds and posts status-bar notifications for push messages and for upload, update and share
 * events from one shared instance. showNotification picks the activity to open from the push type
 * and the redirect_type and redirect_id in the JSON extras, then picks a notification id from the
 * type, which decides whether a new notification replaces an earlier one. The same id serves as
 * the PendingIntent request code. A progress value other than -1 makes the notification an
 * ongoing, uncleared progress bar, while -1 gives a normal alert with sound and vibration. The
 * cancel methods remove notifications by those ids.
 */
package qsbk.app.remix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.family.FamilyMessageActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.message.MessageActivity;
import qsbk.app.remix.ui.mobilebind.MobileBindActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import com.qiushibaike.statsdk.StatsAgent;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Fixed ids make each such type replace its own previous notification instead of stacking.
     */
    private static final int NOTIFY_ID_COMMON = 0x1;
    public static final int NOTIFY_ID_VIDEO_UPDATE = 0x0;
    private static final int NOTIFY_ID_EDIT_RECOMMEND = 0x2;
    private static final int NOTIFY_ID_SYSTEM_LOGOUT = 0x3;
    private static final int NOTIFY_ID_DAILY_RECOMMEND = 0x4;
    public static final int NOTIFY_ID_VIDEO_UPLOAD = 0x5;
    public static final int NOTIFY_ID_FAMILY_NOTICE = 0x6;
    /**
     * Not final: a counter that showNotification raises by one for each system notice, so the
     * first notice gets 101 and each later one its own slot; cancelCommonNotification walks from
     * 100 up to its value.
     */
    private static int NOTIFY_ID_SYSTEM_NOTICE = 100;

    public static final String NOTIFICATION = "notification";

    public static final String PUSH_TYPE_DAILY_RECOMMEND = "daily_recommend";
    public static final String PUSH_TYPE_FOLLOW_LIVE = "follow_live";
    public static final String PUSH_TYPE_FOLLOW_VIDEO = "follow_video";
    public static final String PUSH_TYPE_EDIT_RECOMMEND = "system_index_recommend";
    public static final String PUSH_TYPE_SYSTEM_LOGOUT = "system_logout";
    public static final String PUSH_TYPE_SYSTEM_NOTICE = "system_notice";
    public static final String PUSH_TYPE_FAMILY_NOTICE = "family_notice";

    public final static String REDIRECT_TYPE_VIDEO = "video";
    public final static String REDIRECT_TYPE_LIVE = "live";
    public final static String REDIRECT_TYPE_MSGCENTER = "msgcenter";
    public final static String REDIRECT_TYPE_UPLOAD_PROGRESS = "upload_progress";
    public final static String REDIRECT_TYPE_UPDATE_PROGRESS = "update_progress";
    public final static String REDIRECT_TYPE_SHARE = "share";
    public final static String REDIRECT_TYPE_SHARE_FAIL = "share_fail";
    public final static String REDIRECT_TYPE_MOBILE_PHONE = "upload_fail_bind";
    public final static String REDIRECT_TYPE_FAMILY_LIST = "family_list";

    /**
     * Ids of notifications posted for failed shares, taken from the upload service's current video
     * id; static and never cleared here.
     */
    public static ArrayList<Integer> fail_videoIds = new ArrayList<Integer>();

    /**
     * Hold the title and content of the latest call; the shared instance overwrites them each
     * time.
     */
    private String mTitle;
    private String mContent;
    private Notification mNotification;
    private static NotificationHelper mInstance;

    /**
     * Lazily created under the class lock; the inner null check stops a thread that waited on the
     * lock from creating a second instance.
     */
    public static NotificationHelper instance() {
        if (mInstance == null) {
            synchronized (NotificationHelper.class) {
                if (mInstance == null) {
                    mInstance = new NotificationHelper();
                }
            }
        }

        return mInstance;
    }

    public void showNotification(Context context, String type, String title, String content, long when, JSONObject jsonObject) {
        // -1 means no progress bar, giving an ordinary alerting notification.
        showNotification(context, type, title, content, -1, when, jsonObject);
    }

    public void showNotification(Context context, String type, String title, String content, int progress, long when, JSONObject jsonObject) {
        mTitle = title;
        mContent = content;

        String redirectType = null;
        String redirectId = null;
        // Without JSON both stay null; with JSON a missing key gives an empty string, and either
        // way an empty redirect type reaches the branch that opens the main hot tab.
        if (jsonObject != null) {
            redirectType = jsonObject.optString("redirect_type");
            redirectId = jsonObject.optString("redirect_id");
        }

        Logger.d(TAG, "redirectType is " + redirectType + ", redirectId is " + redirectId);

        Intent clickIntent = null;
        // Type checks come first, so redirect_type "video" is only honoured for types not matched
        // above it, for example follow_video with redirect "video" opens the feed at that id.
        if (PUSH_TYPE_DAILY_RECOMMEND.equals(type)) {
            //received video recommend to daily push.
            //when user click remind, show that push video.
            Logger.d(TAG, "type is daily_recommend, user click to FeedActivity");
            clickIntent = new Intent(context, FeedActivity.class);
            Video video = new Video();
            video.id = Long.valueOf(redirectId);
            clickIntent.putExtra("article", video);
        } else if (PUSH_TYPE_FOLLOW_LIVE.equals(type)) {
            // Any other redirect leaves clickIntent null, and the fallback below opens the main
            // hot tab.
            if (REDIRECT_TYPE_LIVE.equals(redirectType)) {
                StatsAgent.onEvent(context, "push_follow_live", "receive", redirectId, AppServices.getInstance().getUserInfoProvider().getUserOrigin() + "_" + AppServices.getInstance().getUserInfoProvider().getUserId(), "");
                clickIntent = new Intent(context, LivePullActivity.class);
                clickIntent.putExtra("liveUserId", redirectId);
                clickIntent.putExtra("fromPush", true);
                clickIntent.putExtra("liveUserSource", 2);
                clickIntent.putExtra("stSource", "pushopen");
            }
        } else if (PUSH_TYPE_FAMILY_NOTICE.equals(type)) {
            if (REDIRECT_TYPE_FAMILY_LIST.equals(redirectType)) {
                clickIntent = new Intent(context, FamilyMessageActivity.class);
            }
        } else if (REDIRECT_TYPE_SHARE.equals(type)) {
            if (jsonObject != null) {
                // The caller must have put a Video object, not JSON, under "video" in the same
                // JSONObject, since it is cast directly.
                Video video = (Video) jsonObject.opt("video");
                String from = jsonObject.optString("from");
                String path = jsonObject.optString("path");
                clickIntent = new Intent(context, FeedActivity.class);
                clickIntent.putExtra("article", video);
                clickIntent.putExtra("from", from);
                clickIntent.putExtra("path", path);
            }
        } else if (REDIRECT_TYPE_SHARE_FAIL.equals(type)) {
            clickIntent = new Intent(context, DraftActivity.class);
        } else if (REDIRECT_TYPE_VIDEO.equals(redirectType)) {
            clickIntent = new Intent(context, FeedActivity.class);
            Video video = new Video();
            video.id = Long.valueOf(redirectId);
            clickIntent.putExtra("article", video);
        } else if (REDIRECT_TYPE_MOBILE_PHONE.equals(type)) {
            clickIntent = new Intent(context, MobileBindActivity.class);
        } else if (TextUtils.isEmpty(redirectType)) {
            //  user click to MainActivity
            clickIntent = new Intent(context, MainActivity.class);
            clickIntent.putExtra("tab", "hot");
        } else if (REDIRECT_TYPE_MSGCENTER.equalsIgnoreCase(redirectType)) {
            if (AccountManager.getInstance().isLogin()) {
                Logger.d(TAG, "redirectType is msgcenter, user has login and click to message tab");
                clickIntent = new Intent(context, MessageActivity.class);
            } else {
                Logger.d(TAG, "redirectType is msgcenter, user has not login and click to message tab");
                clickIntent = new Intent(context, MainActivity.class);
                clickIntent.putExtra("tab", "hot");
            }
        }

        // Covers every case no branch handled, such as family_notice without redirect family_list
        // or a share without JSON.
        if (clickIntent == null) {
            clickIntent = new Intent(context, MainActivity.class);
            clickIntent.putExtra("tab", "hot");
        }

        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.putExtra(NOTIFICATION, true);

        // A null or empty type keeps the common id, so such notifications replace one another.
        long notifyId = NOTIFY_ID_COMMON;
        if (!TextUtils.isEmpty(type)) {
            if (PUSH_TYPE_DAILY_RECOMMEND.equals(type)) {
                notifyId = NOTIFY_ID_DAILY_RECOMMEND;
            } else if (PUSH_TYPE_EDIT_RECOMMEND.equals(type)) {
                notifyId = NOTIFY_ID_EDIT_RECOMMEND;
            } else if (type.equals(PUSH_TYPE_SYSTEM_LOGOUT)) {
                notifyId = NOTIFY_ID_SYSTEM_LOGOUT;
            } else if (PUSH_TYPE_FOLLOW_LIVE.equals(type) || PUSH_TYPE_FOLLOW_VIDEO.equals(type)) {
                try {
                    // Follow pushes use the redirect id as the notification id, so a push for id
                    // 12345 posts as 12345 and a repeat for it replaces the first; a non-numeric
                    // id falls back to the clock. The long is later cast to int, keeping its low
                    // 32 bits.
                    notifyId = Long.valueOf(redirectId);
                } catch (NumberFormatException e) {
                    notifyId = System.currentTimeMillis();
                }
            } else if (PUSH_TYPE_FAMILY_NOTICE.equals(type)) {
                notifyId = NOTIFY_ID_FAMILY_NOTICE;
            } else if (PUSH_TYPE_SYSTEM_NOTICE.equals(type)) {
                notifyId = ++NOTIFY_ID_SYSTEM_NOTICE;
            } else if (REDIRECT_TYPE_SHARE.equals(type)) {
                // A time-based id keeps each share result as its own notification.
                notifyId = System.currentTimeMillis();
            } else if (REDIRECT_TYPE_SHARE_FAIL.equals(type)) {
                notifyId = UploadService.getCurrentVideoId();
                fail_videoIds.add((int) notifyId);
            } else if (REDIRECT_TYPE_UPLOAD_PROGRESS.equals(type)) {
                notifyId = NOTIFY_ID_VIDEO_UPLOAD;
            } else if (REDIRECT_TYPE_UPDATE_PROGRESS.equals(type)) {
                notifyId = NOTIFY_ID_VIDEO_UPDATE;
            } else {
                notifyId = NOTIFY_ID_COMMON;
            }
        }

        // Using the id as request code keeps a separate PendingIntent per notification id; with
        // FLAG_UPDATE_CURRENT a later notification with the same id replaces the extras of the
        // earlier one's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(mTitle);
        builder.setContentText(mContent);
        builder.setWhen(when);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setTicker(mTitle);
        // Progress runs out of 100 and is determinate; ongoing keeps the user from swiping the
        // progress notification away.
        if (progress != -1) {
            builder.setProgress(100, progress, false);
            builder.setOngoing(true);
        }
        builder.setContentIntent(pendingIntent);

        mNotification = builder.build();
        // Sound and vibration are added only for one-off alerts, so repeated progress updates on
        // the same id stay silent.
        if (progress == -1) {
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify((int) notifyId, mNotification);
        Logger.d(TAG, "show notification");
    }

    public void cancelNotification(int notifyId) {
        Logger.d(TAG, "cancel notification");
        // Uses the application context, so callers need not pass one.
        NotificationManager mNM = (NotificationManager) AppController.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(notifyId);
    }

    public void cancelAllNotification() {
        Logger.d(TAG, "cancel all notification");
        NotificationManager mNM = (NotificationManager) AppController.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
    }

    /**
     * Removes the common notification and the system notices with ids from 100 up to, but not
     * including, the current counter.
     */
    public void cancelCommonNotification() {
        cancelNotification(NOTIFY_ID_COMMON);
        if (NOTIFY_ID_SYSTEM_NOTICE > 100) {
            for (int i = 100; i < NOTIFY_ID_SYSTEM_NOTICE; i++) {
                cancelNotification(i);
            }
        }
    }

    /**
     * Removes the notification posted for a system_logout push.
     */
    public void cancelLogoutNotification() {
        cancelNotification(NOTIFY_ID_SYSTEM_LOGOUT);
    }


}

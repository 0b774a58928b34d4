/*
 * Gathers static helpers shared by the app's screens: Fresco image loading into SimpleDraweeView
 * with placeholders, rounding and scale types chosen per kind of image; intent builders that open
 * login, share, comment, feed, music, search, web, settings and payment screens; ActivityManager
 * probes that report whether a given screen is on top or a service is running; and an update check
 * plus an auth query over HttpClient. Most navigation helpers pass through isFastDoubleClick,
 * which keeps one static timestamp, so a tap accepted by any of them blocks taps on the others for
 * the next 500 ms. Each image loader sets the hierarchy on the view before it sets the image URI,
 * so the placeholder and rounding apply to that request.
 */
package qsbk.app.remix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.qiushibaike.statsdk.StatsAgent;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.LivePushActivity;
import qsbk.app.pay.ui.WithdrawActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.update.UpdateService;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.CommentActivity;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.feed.BaseVideoDetailActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.feed.MusicBattleActivity;
import qsbk.app.remix.ui.feedback.FeedbackActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicLibPagerActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.ui.search.SearchMusicActivity;
import qsbk.app.remix.ui.search.SearchUserActivity;
import qsbk.app.remix.ui.share.ShareActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;

public class AppHelper {
    /**
     * Prefix of Fresco's local resource scheme; getResPath appends a drawable id in decimal, so
     * the Uri names a packaged resource rather than a network image.
     */
    public static final String RES_PATH = "res:///";
    /**
     * Time in milliseconds of the last tap that isFastDoubleClick accepted. Every guarded
     * navigation helper shares it, and it changes only when a tap is accepted.
     */
    private static long lastClickTime = 0L;
    /**
     * Read by isBackground on Lollipop and later: while it is true, the app counts as in the
     * background even when its process is in the foreground.
     */
    public static boolean isTopSplashActivity = false;//记录splash界面是否为栈顶启动界面

    public static Uri getAvatarDefault() {
        return getResPath(R.drawable.live_avatar_default);
    }

    public static Uri getGiftDefault() {
        return getResPath(R.drawable.ic_gift_default);
    }

    public static Uri getMessageOfficalDefault() {
        return getResPath(R.drawable.ic_message_offical_default);
    }

    public static Uri getMusicPlaceHolder()
    {
        return getResPath(R.drawable.ic_music_placeholder);
    }

    public static Uri getMusicLibPlaceHolder()
    {
        return getResPath(R.drawable.bg_white_corner_2dp);
    }

    /**
     * Builds a Uri that the loaders pass straight to setImageURI. It supplies the default avatar,
     * gift and music fallbacks when a remote URL fails isValidURI.
     */
    public static Uri getResPath(int res)
    {
        return Uri.parse(RES_PATH + res);
    }

    /**
     * Returns a constant true, so any caller that branches on it always takes the online music
     * library path.
     */
    public static boolean isUseOnlineMusicLib()
    {
        return true;
    }

    public static void loadVideoImage(SimpleDraweeView imageView, String urlStr)
    {
        loadVideoImage(imageView, urlStr, -1L);
    }

    public static void loadVideoImage(SimpleDraweeView imageView, String urlStr, long videoId)
    {
        loadVideoImage(imageView, "", urlStr, videoId);
    }

    public static void loadVideoImage(SimpleDraweeView imageView, String previewColor, String urlStr, long videoId)
    {
        loadVideoImage(imageView, previewColor, urlStr, videoId, false);
    }

    /**
     * The other string-based loadVideoImage overloads end here. It picks one of two builders from
     * AppController depending on isFeaturedVideo, sets a fixed dark colour as the placeholder and
     * builds a new hierarchy for this view. An invalid URL loads no image at all. It only reports
     * a video_error_image stats event that carries the bad URL and the video id, which is -1 when
     * the caller gave none.
     */
    public static void loadVideoImage(SimpleDraweeView imageView, String previewColor, String urlStr, long videoId, boolean isFeaturedVideo)
    {
        int blackColor = Color.rgb(35, 35, 46);
        ColorDrawable blackColorDrawable = new ColorDrawable(blackColor);

        GenericDraweeHierarchyBuilder builder = isFeaturedVideo ?
                AppController.getInstance().getGenericDraweeHierarchyTopRoundingBuilder() :
                AppController.getInstance().getGenericDraweeHierarchyBuilder();
        // The placeholder is set on the builder before build(), so it is part of the hierarchy
        // that this view receives.
        builder.setPlaceholderImage(blackColorDrawable);
        GenericDraweeHierarchy hierarchy = builder.build();
        imageView.setHierarchy(hierarchy);

        if (isValidURI(urlStr))
        {
            imageView.setImageURI(Uri.parse(urlStr));
        } else {
            StatsAgent.onEvent(AppController.getAppContext(), "video_error_image", urlStr, Long.toString(videoId), "", "");
        }
    }

    public static void loadVideoImage(SimpleDraweeView imageView, Video video)
    {
        // Uses a default thumbnail request size of 180 by 320 and a non-featured frame.
        loadVideoImage(imageView, video, 180, 320, false);
    }

    public static void loadVideoImage(SimpleDraweeView imageView, Video video, boolean isFeaturedVideo)
    {
        loadVideoImage(imageView, video.getPreviewColor(), video.getThumbUrl(), video.id, isFeaturedVideo);
    }

    public static void loadVideoImage(SimpleDraweeView imageView, Video video, int width, int height)
    {
        loadVideoImage(imageView, video, width, height, false);
    }

    /**
     * Asks for a resized thumbnail only when the full thumb URL is not already decoded in Fresco's
     * bitmap memory cache, so a cached full image is reused as is. For example, with an uncached
     * thumb and size 180x320, the URL that gets loaded is the thumb URL with its query replaced by
     * ?imageMogr2/thumbnail/180x320. An invalid URL skips the cache check and reaches the final
     * loader unchanged, which then only records the stats event.
     */
    public static void loadVideoImage(SimpleDraweeView imageView, Video video, int width, int height, boolean isFeaturedVideo)
    {
        String thumbUrl = video.getThumbUrl();
        if (isValidURI(thumbUrl)) {
            //如果是在缓存中，直接拿缓存
            Uri imageCacheKey = Uri.parse(thumbUrl);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // If Fresco returns no pipeline, the full URL is kept and no thumbnail rewrite
            // happens.
            if (null != imagePipeline && !imagePipeline.isInBitmapMemoryCache(imageCacheKey)) {
                thumbUrl = getVideoThumbnail(thumbUrl, width, height);
            }
        }
        loadVideoImage(imageView, video.getPreviewColor(), thumbUrl, video.id, isFeaturedVideo);
    }

    public static void loadVideoThumbnailImage(SimpleDraweeView imageView, Video video)
    {
        int videoWidth = (int) (DisplayUtils.getScreenWidth()/3);
        int videoHeight =  (int) (videoWidth * Video.getRatio());
        String thumbUrl = getVideoThumbnail(video.getThumbUrl(), videoWidth, videoHeight);
        loadVideoImage(imageView,  video.getPreviewColor(), video.getThumbUrl(), video.id);
    }

    /**
     * Gives a circular avatar with the transparent overlay and the standard avatar placeholder.
     */
    public static void loadAvatar(SimpleDraweeView imageView, String urlStr) {
        loadAvatar(imageView, urlStr, true);
    }

    /**
     * Passes isCircle as false, so radius alone sets the shape. Corners are rounded by radius
     * pixels, and 0 or less leaves them square.
     */
    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, int radius) {
        loadAvatar(imageView, urlStr, AppController.getInstance().getTransparentOverlayDrawable(), AppController.getInstance().getAvatarPlaceholderDrawable(), false, radius);
    }

    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, boolean isCircle)
    {
        loadAvatar(imageView, urlStr, AppController.getInstance().getTransparentOverlayDrawable(), isCircle);
    }

    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, Drawable overlayDrawable)
    {
        loadAvatar(imageView, urlStr, overlayDrawable, true);
    }

    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, Drawable overlayDrawable, boolean isCircle)
    {
        loadAvatar(imageView, urlStr, overlayDrawable, AppController.getInstance().getAvatarPlaceholderDrawable(), isCircle);
    }

    /**
     * Same circular avatar, but with the coupon placeholder drawable shown while loading.
     */
    public static void loadCouponAvatar(SimpleDraweeView imageView, String urlStr) {
        loadAvatar(imageView, urlStr, AppController.getInstance().getTransparentOverlayDrawable(), AppController.getInstance().getCouponAvatarPlaceholderDrawable(),true);
    }

    /**
     * Cuts the URL at the first '?' so whatever query the server appended is dropped. For example,
     * "p/a.jpg?imageMogr2/thumbnail/90x90" becomes "p/a.jpg". The placeholder is a flat colour
     * taken from resources, and the avatar is not circular.
     */
    public static void loadLargeAvatar(SimpleDraweeView imageView, String urlStr){
        if (!TextUtils.isEmpty(urlStr)) {
            int index = urlStr.indexOf("?");
            if (index != -1){
                urlStr = urlStr.substring(0, index);
            }
        }
        loadAvatar(imageView, urlStr, AppController.getInstance().getTransparentOverlayDrawable(),
                new ColorDrawable(AppController.getAppContext().getResources().getColor(R.color.yellow_FDCB32)), false);
    }

    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, Drawable overlayDrawable, Drawable defaultDrawable, boolean isCircle) {
        loadAvatar(imageView, urlStr, overlayDrawable, defaultDrawable, isCircle, 0);
    }
    /**
     * Builds a new hierarchy on every call, with a 300 ms fade, the given overlay and placeholder,
     * and centre crop. A valid URL is loaded as given. An invalid URL loads the packaged default
     * avatar resource instead, and so does any exception thrown while building or applying the
     * hierarchy.
     */
    public static void loadAvatar(SimpleDraweeView imageView, String urlStr, Drawable overlayDrawable, Drawable defaultDrawable, boolean isCircle, int radius)
    {
        Context appContext = AppController.getAppContext();
        try{
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(appContext.getResources())
                    .setFadeDuration(300)
                    .setOverlay(overlayDrawable)
                    .setPlaceholderImage(defaultDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            // isCircle wins over radius: loadAvatar(view, url, overlay, placeholder, true, 8)
            // still draws a circle. radius matters only when isCircle is false and radius is
            // greater than 0.
            if (isCircle){
                builder.setRoundingParams(RoundingParams.asCircle());
            } else if(radius > 0) {
                builder.setRoundingParams(RoundingParams.fromCornersRadius(radius));
            }
            GenericDraweeHierarchy hierarchy = builder.build();
            imageView.setHierarchy(hierarchy);
            if (isValidURI(urlStr))
            {
                imageView.setImageURI(Uri.parse(urlStr));
            } else {
                imageView.setImageURI(getAvatarDefault());
            }
        }catch(Exception e)
        {
            // Any exception from building or setting the hierarchy is printed, and the default
            // avatar resource is loaded instead.
            e.printStackTrace();
            imageView.setImageURI(AppHelper.getAvatarDefault());
        }
    }

    public static void loadGift(SimpleDraweeView imageView, String urlStr) {
        loadGift(imageView, urlStr, true);
    }

    /**
     * When showDefaultPlaceholder is false, the placeholder is the same transparent overlay
     * drawable, so nothing visible shows while loading and no default gift is substituted for a
     * bad URL.
     */
    public static void loadGift(SimpleDraweeView imageView, String urlStr, boolean showDefaultPlaceholder) {
        Drawable overlayDrawable = AppController.getInstance().getTransparentOverlayDrawable();
        Drawable defaultDrawable = showDefaultPlaceholder ? AppController.getInstance().getGiftPlaceholderDrawable() : overlayDrawable;
        loadGift(imageView, urlStr, overlayDrawable, defaultDrawable, showDefaultPlaceholder);
    }

    /**
     * Unlike loadAvatar, this reuses the view's current hierarchy when there is one. It changes
     * only the overlay, placeholder and scale type, so any rounding or fade already on the view is
     * kept. A new hierarchy with a 300 ms fade is built only when the view has none. Gifts use
     * centre-inside so the whole image fits without cropping.
     */
    public static void loadGift(SimpleDraweeView imageView, String urlStr, Drawable overlayDrawable, Drawable defaultDrawable, boolean showDefaultPlaceholder)
    {
        Context appContext = AppController.getAppContext();

        try{
            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            if (hierarchy == null) {
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(appContext.getResources())
                        .setFadeDuration(300)
                        .setOverlay(overlayDrawable)
                        .setPlaceholderImage(defaultDrawable)
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                hierarchy = builder.build();
            } else {
                hierarchy.setOverlayImage(overlayDrawable);
                hierarchy.setPlaceholderImage(defaultDrawable);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
            }
            imageView.setHierarchy(hierarchy);
            if (isValidURI(urlStr))
            {
                imageView.setImageURI(Uri.parse(urlStr));
            } else if (showDefaultPlaceholder) {
                imageView.setImageURI(getGiftDefault());
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            // Mirrors the invalid-URL branch: after an exception, the default gift is loaded only
            // when the caller asked for a visible placeholder.
            if (showDefaultPlaceholder) {
                imageView.setImageURI(AppHelper.getGiftDefault());
            }
        }
    }

    /**
     * Always builds a fresh centre-crop hierarchy with a 300 ms fade and the music library
     * placeholder. An invalid URL loads the getMusicPlaceHolder resource, not the
     * getMusicLibPlaceHolder one.
     */
    public static void loadMusicLib(SimpleDraweeView imageView, String urlStr)
    {
        Context appContext = AppController.getAppContext();
        Drawable defaultDrawable = AppController.getInstance().getMusicLibPlaceholderDrawable();

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(appContext.getResources())
                .setFadeDuration(300)
                .setOverlay(AppController.getInstance().getTransparentOverlayDrawable())
                .setPlaceholderImage(defaultDrawable)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        GenericDraweeHierarchy hierarchy = builder.build();
        imageView.setHierarchy(hierarchy);

        if (isValidURI(urlStr))
        {
            imageView.setImageURI(Uri.parse(urlStr));
        } else {
            imageView.setImageURI(AppHelper.getMusicLibPlaceHolder());
        }
    }

    public static void loadMusic(SimpleDraweeView imageView, Music music)
    {
        loadMusic(imageView, music, AppController.getInstance().getTransparentOverlayDrawable());
    }

    /**
     * Builds a circular, centre-crop hierarchy with no fade duration set. It picks the image in
     * this order: a valid album_pic URL first; else the default avatar when isEmptyMusic is true;
     * else the music placeholder resource, which also covers a null music.
     */
    public static void loadMusic(SimpleDraweeView imageView, Music music, Drawable overlayDrawable)
    {
        Context appContext = AppController.getAppContext();
        Drawable defaultDrawable = AppController.getInstance().getMusicPlaceholderDrawable();

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(appContext.getResources())
                .setOverlay(overlayDrawable)
                .setRoundingParams(RoundingParams.asCircle())
                .setPlaceholderImage(defaultDrawable)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        GenericDraweeHierarchy hierarchy = builder.build();
        imageView.setHierarchy(hierarchy);

        if (music != null && isValidURI(music.album_pic))
        {
            imageView.setImageURI(Uri.parse(music.album_pic));
        } else if (music != null && music.isEmptyMusic()) {
            imageView.setImageURI(AppHelper.getAvatarDefault());
        } else {
            imageView.setImageURI(AppHelper.getMusicPlaceHolder());
        }
    }

    /**
     * Moves a downloaded music file from its cache path to the local path for the same id,
     * creating the local parent folder first. Nothing happens when the cache path is not an
     * existing regular file. Exceptions are printed and swallowed, so callers get no signal of
     * failure.
     */
    public static void saveMusicFileToLocal(String musicId)
    {
        try{
            File cacheDir = new File(MediaPathUtils.getCacheMusicFilePath(musicId));
            if (cacheDir.isFile() && cacheDir.exists())
            {
                File local = new File(MediaPathUtils.getLocalMusicFilePath(musicId));
                StorageUtils.createFolder(local.getParent());
                cacheDir.renameTo(local);

                cacheDir.delete();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does the same cache-to-local move for video files, keyed by video id, with the same silent
     * handling of exceptions.
     */
    public static void saveVideoFileToLocal(String videoId)
    {
        try{
            File cacheDir = new File(MediaPathUtils.getCacheVideoFilePath(videoId));
            if (cacheDir.isFile() && cacheDir.exists())
            {
                File local = new File(MediaPathUtils.getLocalVideoFilePath(videoId));
                StorageUtils.createFolder(local.getParent());
                cacheDir.renameTo(local);

                cacheDir.delete();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isValidURI(String str)
    {
        if (str == null)
            return false;
        if (str.length() == 0)
            return false;
        if (str.indexOf(' ') >= 0)
            return false;
        if (str.indexOf('\n') >= 0)
            return false;
        Uri uri = Uri.parse(str);
        String scheme = uri.getScheme();
        if (scheme == null)
            return false;
        int period = str.indexOf('.');
        if (period >= str.length() - 2) {
            return false; // require 2-char top level domain
        }
        int colon = str.indexOf(':');

        // Require either a . or a :
        if (period < 0 && colon < 0) {
            return false;
        }

        if (colon >= 0) {
            // colon has to be first if no period
            if (period < 0 || period > colon) {
                for (int i = 0; i < colon; i++) {
                    char check = str.charAt(i);
                    if (!((check >= 'a' && check <= 'z')
                            || (check >= 'A' && check <= 'Z'))) {
                        return false; // only alphabetical in scheme
                    }
                }
            } else {
                // need at least two characters after the colon
                if (colon >= str.length() - 2) {
                    return false;
                }
                // A dot before the colon is read as host:port, so the two characters right after
                // the colon must be digits. "a.bc:80/x" passes; "a.bc:x1" fails at 'x'.
                for (int i = colon + 1; i < colon + 3; i++) {
                    char check = str.charAt(i);
                    if (!(check >= '0' && check <= '9')) {
                        return false; // Expect 2 or more digits after colon
                    }
                }
                // More than 2 digits is also ok
            }
        }

        return true;
    }

    /**
     * Delegates to AccountManager. restartUploadServiceIfHasVideoWaiting below uses it to resume
     * uploads only for a logged-in user.
     */
    public static boolean isLogin()
    {
        return AccountManager.getInstance().isLogin();
    }

    public static void toLogin(Activity target)
    {
        toLogin(target, -1);
    }

    /**
     * Passes through the shared tap guard. A negative requestCode, including the -1 from the
     * one-argument overload, uses plain startActivity, so no result comes back.
     */
    public static void toLogin(Activity target, int requestCode)
    {
        if (isFastDoubleClick()) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(target, LoginActivity.class);
        if (requestCode >= 0)
        {
            target.startActivityForResult(intent, requestCode);
        }else
        {
            target.startActivity(intent);
        }
    }

    /**
     * Returns silently when the activity is null or finishing, the video is null, or the video has
     * no share data. The sns value travels as an extra, and the screen opens with the roll-up
     * transition.
     */
    public static void toShareVideo(Activity target, CommonVideo article, String from, int sns)
    {
        if (target == null || target.isFinishing() || article == null || article.share == null)
            return;

        Intent intent = new Intent();
        intent.setClass(target, ShareActivity.class);
        intent.putExtra("article", article);
        intent.putExtra("from", from);
        intent.putExtra("sns", sns);
        target.startActivity(intent);
        target.overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
    }

    public static void toShareVideo(Activity target, Video article, String path, int requestCode)
    {
        // Fixes "video" as the from value for Video objects.
        toShareVideo(target,article,"video",path,requestCode);
    }
    /**
     * Uses the same guards as the sns variant, but opens for a result and passes path instead of
     * sns.
     */
    public static void toShareVideo(Activity target, CommonVideo article, String from, String path, int requestCode)
    {
        if (target == null || target.isFinishing() || article == null || article.share == null)
            return;
        Intent intent = new Intent();
        intent.setClass(target, ShareActivity.class);
        intent.putExtra("article", article);
        intent.putExtra("from", from);
        intent.putExtra("path", path);
        target.startActivityForResult(intent, requestCode);
        target.overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
    }

    /**
     * May be called from any Context, so it adds FLAG_ACTIVITY_NEW_TASK, which Android requires
     * when the caller is not an Activity. No transition is set, because overridePendingTransition
     * exists only on Activity. The type argument travels under the "path" extra key.
     */
    public static void toShareVideo(Context target, Video article, String from, String type)
    {
        if (target == null || article == null || article.share == null)
            return;

        Intent intent = new Intent();
        intent.setClass(target, ShareActivity.class);
        intent.putExtra("article", article);
        intent.putExtra("from", from);
        intent.putExtra("path", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        target.startActivity(intent);
    }

    public static void toVideoComment(Activity target, Video video)
    {
        toVideoComment(target, video, -1);
    }

    /**
     * Unlike most navigation helpers, this one has no double-tap guard. The roll-up transition is
     * applied after either branch of the start.
     */
    public static void toVideoComment(Activity target, Video video, int requestCode)
    {
        if (target == null || target.isFinishing())
            return;

        Intent intent = new Intent();
        intent.setClass(target, CommentActivity.class);
        intent.putExtra("article", video);
        if (requestCode >= 0)
        {
            target.startActivityForResult(intent, requestCode);
        }else
        {
            target.startActivity(intent);
        }
        target.overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
    }

    public static void toUserPage(Activity target, User user)
    {
        toUserPage(target, user, -1);
    }

    /**
     * Always calls startActivityForResult. With the default -1, Android delivers no result, which
     * matches a plain start.
     */
    public static void toUserPage(Activity target, User user, int requestCode)
    {
        if (target == null || target.isFinishing())
            return;
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, UserPageActivity.class);
        intent.putExtra("user", user);
        target.startActivityForResult(intent, requestCode);
    }
    /**
     * Order matters: Fresco memory caches are cleared, any active upload service is stopped, and
     * old record files are deleted, all before the recorder opens, so the new session starts with
     * empty record storage. Speed extras are copied only when the caller is an Activity.
     */
    public static void toVideoRecord(Context context,Music music)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Fresco.getImagePipeline().clearMemoryCaches();
        stopUploadServiceIfHasVideoUploading(context);
        StoragePaths.deleteRecordFiles();
        Intent intent = new Intent();
        intent.setClass(context, VideoRecordActivity.class);
        intent.putExtra("music",music);
        if (context instanceof Activity) {
            // The default denominator is 2 when the record_speed_fast preference is set, else 1,
            // and the numerator defaults to 1. Example: with the preference on and a calling
            // intent that has no speed extras, the recorder gets 1/2. Extras such as 3/1 on the
            // calling intent are forwarded unchanged.
            int defaultSpeedDenominator = PreferenceUtils.instance().getBoolean("record_speed_fast", false) ? 2 : 1;
            Intent oldIntent=((Activity) context).getIntent();
            if (oldIntent != null) {
                intent.putExtra("speed_numerator", oldIntent.getIntExtra("speed_numerator", 1));
                intent.putExtra("speed_denominator", oldIntent.getIntExtra("speed_denominator", defaultSpeedDenominator));
                // use_camera is copied from the calling intent as is, so it may be null. It is not
                // set at all when that intent is null.
                intent.putExtra("use_camera",oldIntent.getStringExtra("use_camera"));
            } else {
                intent.putExtra("speed_numerator", 1);
                intent.putExtra("speed_denominator", defaultSpeedDenominator);
            }
        }
        context.startActivity(intent);
    }
    /**
     * Applies the same tap guard, cache clearing and upload stop as recording, but deletes no
     * record files.
     */
    public static void toStartLive(Context context) {
        if (isFastDoubleClick()) {
            return;
        }
        Fresco.getImagePipeline().clearMemoryCaches();
        stopUploadServiceIfHasVideoUploading(context);
        Intent intent = new Intent(context, LivePushActivity.class);
        context.startActivity(intent);
    }


    public static void stopUploadServiceIfHasVideoUploading(Context context)
    {
        stopUploadServiceIfHasVideoUploading(context, false);
    }

    /**
     * Acts only when hasVideoUploading sees both pending tasks and a running UploadService. With
     * isLogout true, the toast telling the user the upload was stopped is suppressed.
     */
    public static void stopUploadServiceIfHasVideoUploading(Context context, boolean isLogout)
    {
        if (hasVideoUploading(context)) {
            if (!isLogout) {
                ToastUtils.Long(context.getString(R.string.draft_upload_stop_service));
            }
            Intent uploadServiceIntent = new Intent(context, UploadService.class);
            context.stopService(uploadServiceIntent);
        }
    }

    /**
     * Both conditions are required: UploadManager must report waiting or uploading tasks, and
     * UploadService must be among the running services. Pending tasks with a stopped service give
     * false.
     */
    public static boolean hasVideoUploading(Context context)
    {
        boolean hasVideoUploading = !UploadManager.getInstance().isNoWaitingOrUploadingTask() && isUploadServiceRunning(context);
        return hasVideoUploading;
    }

    /**
     * The counterpart that resumes uploads. It needs a logged-in user, pending tasks and a service
     * that is not running; it then shows a toast and starts the upload action with the arguments
     * 0L and null. It returns true only when it started the service.
     */
    public static boolean restartUploadServiceIfHasVideoWaiting(Context context)
    {
        boolean hasNeedUploadTask = false;
        if (isLogin() && !UploadManager.getInstance().isNoWaitingOrUploadingTask() && !isUploadServiceRunning(context))
        {
            hasNeedUploadTask = true;
            ToastUtils.Short(context.getString(R.string.draft_upload_restart_service));
            UploadService.startActionUploadVideo(context, 0L, null);
        }
        return hasNeedUploadTask;
    }

    public static void toFeed(Context target, Video video)
    {
        toFeed(target, video, -1);
    }

    /**
     * When requestCode is 0 or more, target must be an Activity because of the cast. The
     * one-argument overload passes -1, so a plain Context works there.
     */
    public static void toFeed(Context target, Video video, int requestCode)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, FeedActivity.class);
        intent.putExtra("article", video);
        if (requestCode >= 0)
        {
            ((Activity)target).startActivityForResult(intent, requestCode);
        }else
        {
            target.startActivity(intent);
        }
    }

    public static void toSystemSetting(Activity target, int requestCode)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, SettingActivity.class);
        target.startActivityForResult(intent, requestCode);
    }

    public static void toMusicList(Context target, MusicLib musicLib, String from)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, MusicListActivity.class);
        intent.putExtra("musicLib", musicLib);
        intent.putExtra("from", from);
        // A non-empty from means the list opens for a result with the fixed request code 10002,
        // and target must then be an Activity. The caller's onActivityResult has to match that
        // code. An empty or null from gives a plain start.
        if (TextUtils.isEmpty(from))
        {
            target.startActivity(intent);
        }else
        {
            ((Activity)target).startActivityForResult(intent, 10002);
        }
    }

    public static void toMusicDetail(Context target, Music music)
    {
        toMusicDetail(target, music, null, 0);
    }

    public static void toMusicDetail(Context target, Music music, String from, int requestCode)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, MusicDetailActivity.class);
        intent.putExtra("music", music);
        // from decides the mode. A non-empty value adds the from extra and opens for a result with
        // requestCode, so target must be an Activity. A null or empty value gives a plain start
        // without the extra. The one-argument overload passes null and 0, so it always starts
        // plainly.
        if (!TextUtils.isEmpty(from)) {
            intent.putExtra("from", from);
            ((Activity)target).startActivityForResult(intent,requestCode);
        } else {
            target.startActivity(intent);
        }
    }

    public static void toMusicBattle(Context target, Music music)
    {
        if (isFastDoubleClick()) {
            return;
        }
        // Sits after the tap guard, so the music_battle event is recorded only for accepted taps.
        StatsAgent.onEvent(target, "music_battle", "");
        Intent intent = new Intent();
        intent.setClass(target, MusicBattleActivity.class);
        intent.putExtra("music", music);
        target.startActivity(intent);
    }

    /**
     * Opens the music library pager for a result; the caller gets the chosen music through
     * requestCode.
     */
    public static void toChooseMusic(Activity target, int requestCode)
    {
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(target, MusicLibPagerActivity.class);
        target.startActivityForResult(intent, requestCode);
    }
    /**
     * Uses the default locale's number format, so grouping and the decimal mark follow the device,
     * and rounding is HALF_EVEN. Example: formatDigit(1234.5678, 2) gives "1,234.57" in an English
     * locale, and with 0 fraction digits it gives "1,235".
     */
    public static String formatDigit(double digit, int maximumFractionDigits)
    {
        NumberFormat instance = NumberFormat.getNumberInstance();
        instance.setMaximumFractionDigits(maximumFractionDigits);

        return instance.format(digit);
    }

    /**
     * Each call returns a new builder: swipe from the left, sensitivity 0.2, velocity threshold
     * 2400, distance threshold 0.25 and edge-only off. getEdgeSlidrConfig turns edge on in its own
     * copy, so the two configs never affect each other.
     */
    public static SlidrConfig.Builder getSlidrConfigBuilder(){
        return new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(0.2f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f)
                .edge(false);

    }

    public static SlidrConfig getEdgeSlidrConfig(){
        return getSlidrConfigBuilder().edge(true).build();
    }

    public static SlidrConfig getSlidrConfig(){
        return getSlidrConfigBuilder().build();
    }

    /**
     * Returns true when less than 500 ms has passed since the last accepted tap. A rejected tap
     * does not move the base. Example: a tap accepted at 1000 makes one at 1300 rejected (300 ms);
     * one at 1600 is accepted (600 ms) and becomes the new base. A difference of zero or less, as
     * with the same millisecond or a clock moved back, counts as accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 500 ) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Returns false for a null context. The result starts true, and only foreground evidence
     * clears it. On Lollipop and later it scans running processes: the app is foreground when a
     * process of foreground importance lists this package and isTopSplashActivity is false. On
     * older versions it reads the top activity of the most recent task, which means background
     * when that activity belongs to another package or is SplashActivity.
     */
    public static boolean isBackground(Context context) {
        boolean isInBackground = true;
        if (context != null) {
            Logger.d("push","isAppRunInBackground enter");
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if(runningProcesses != null && runningProcesses.size() > 0) {
                    for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for(String activeProcess : processInfo.pkgList) {
                                if(activeProcess.equals(context.getPackageName()) && !isTopSplashActivity) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if(taskInfo != null && taskInfo.size() > 0) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                    if (null != runningTaskInfo) {
                        ComponentName componentInfo = runningTaskInfo.topActivity;
                        if (null != componentInfo) {
                            isInBackground = !context.getPackageName().equals(componentInfo.getPackageName())||SplashActivity.class.getName().equals(componentInfo.getClassName());
                            Logger.d("push","isAppRunInBackground top package and conponent is ["
                                    +context.getPackageName()
                                    +","
                                    +componentInfo.getPackageName()+"]"
                                    +",["
                                    +SplashActivity.class.getName()
                                    +","
                                    +componentInfo.getClassName());
                        }
                    }
                }
            }
            Logger.d("push","isAppRunInBackground exit and return " + isInBackground);
        }
        return context != null && isInBackground;
    }

    /**
     * Reads the top activity of the most recent task. It must belong to this package and be the
     * record or the publish screen. A null context, no task or no top activity gives false.
     */
    public static boolean isVideoRecording(Context context) {
        boolean isVideoRecording = false;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo != null && taskInfo.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                if (null != runningTaskInfo) {
                    ComponentName componentInfo = runningTaskInfo.topActivity;
                    if (null != componentInfo) {
                        isVideoRecording = context.getPackageName().equals(componentInfo.getPackageName())&&
                                (VideoRecordActivity.class.getName().equals(componentInfo.getClassName())||
                                VideoPublishActivity.class.getName().equals(componentInfo.getClassName()));
                        Logger.d("push","isVideoRecording: " + isVideoRecording);
                    }
                }
            }
        }
        return isVideoRecording;
    }

    /**
     * True when either the record/publish screens or the live pull/push screens are on top.
     */
    public static boolean isVideoRecordingOrLiving(Context context)
    {
        return isVideoRecording(context) || isVideoLiving(context);
    }

    /**
     * Same top-activity probe as isVideoRecording, matching the live pull or live push screen of
     * this package.
     */
    public static boolean isVideoLiving(Context context)
    {
        boolean isVideoLiving = false;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo != null && taskInfo.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                if (null != runningTaskInfo) {
                    ComponentName componentInfo = runningTaskInfo.topActivity;
                    if (null != componentInfo) {
                        isVideoLiving = context.getPackageName().equals(componentInfo.getPackageName())
                                && (LivePullActivity.class.getName().equals(componentInfo.getClassName())
                                        || LivePushActivity.class.getName().equals(componentInfo.getClassName()));
                        Logger.d("push","isVideoRecording: " + isVideoLiving);
                    }
                }
            }
        }
        return isVideoLiving;
    }

    /**
     * Counts FeedActivity by exact name, or any class assignable to BaseVideoDetailActivity. The
     * class is loaded with Class.forName, so subclasses count. A ClassNotFoundException is printed
     * and leaves the result false.
     */
    public static boolean isVideoPlaying(Context context) {
        boolean isVideoPlaying = false;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo != null && taskInfo.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                if (null != runningTaskInfo) {
                    ComponentName componentInfo = runningTaskInfo.topActivity;
                    if (null != componentInfo) {
                        if(context.getPackageName().equals(componentInfo.getPackageName())){
                            try {
                                isVideoPlaying = FeedActivity.class.getName().equals(componentInfo.getClassName())||BaseVideoDetailActivity.class.isAssignableFrom(Class.forName(componentInfo.getClassName()));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }else{
                            isVideoPlaying = false;
                        }
                    }
                }
            }
        }
        return isVideoPlaying;
    }

    /**
     * True when a video playing screen or a live screen is on top.
     */
    public static boolean isVideoPlayingOrLiving(Context context)
    {
        return isVideoPlaying(context) || isVideoLiving(context);
    }

    public static boolean isUploadServiceRunning(Context context)
    {
        return isServiceRunning(context, UploadService.class.getName());
    }

    /**
     * Scans at most 100 services returned by getRunningServices and matches the class name
     * exactly; a service beyond that list is not seen. Unlike the task probes, context must be
     * non-null here.
     */
    public static boolean isServiceRunning(Context context, String className)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(100);
        if (runningServices.size() > 0)
        {
            for (int i = 0; i < runningServices.size(); i++)
            {
                if (runningServices.get(i).service.getClassName().equals(className))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static void toLiveSpecification(Context context){
        toOpenLocalWeb(context, ApiUrls.LIVE_RULE,context.getString(R.string.setting_live_specification));
    }

    /**
     * Opens the in-app WebActivity with link and title extras, rather than handing the URL to
     * another app.
     */
    public static void toOpenLocalWeb(Context context,String url, String title)
    {
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.putExtra("link", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. Any exception, such as when nothing can
     * handle the URI, is printed and swallowed.
     */
    public static void toOpenWeb(Context context, String url){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getVideoThumbnail(String url, int width, int height)
    {
        if (!TextUtils.isEmpty(url) && width > 0 && height > 0)
        {
            if (url.contains("?"))
            {
                //截掉？后面的部分，重新计算
                url = url.substring(0, url.indexOf("?"));
            }
            url += "?imageMogr2/thumbnail/" + width + "x" + height;
        }
        return url;
    }

    /**
     * Defaults to true, so save-traffic mode is on until the user turns it off.
     */
    public static boolean isSaveTrafficMode(){
        return PreferenceUtils.instance().getBoolean("save_traffic_mode", true);
    }

    public static void doGrade(Context context){
        try{
            // Opens the store page for this package through the market scheme. When no app handles
            // it, a thank-you toast is shown instead.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch (ActivityNotFoundException e){
            ToastUtils.Long(R.string.setting_thank_grade);
        }
    }

    public static void toFeedback(Context context){
        Intent intent = new Intent();
        intent.setClass(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * True only on a known network whose type is not exactly "WiFi", with save-traffic mode on. A
     * null network type gives false.
     */
    public static boolean isUseMobileTraffic(){
        String networkType = NetworkUtils.getInstance().getNetworkDetailType();
        return networkType != null && !networkType.equals("WiFi") && isSaveTrafficMode();
    }

    /**
     * Order matters. The account is logged out and the follow cache cleared first. The upload
     * service is then stopped silently (isLogout true) before the queue is cleared, because the
     * stop check reads that queue's pending state.
     */
    public static void doLogout(){
        AccountManager.getInstance().logout();
        AppController.getInstance().clearFollowCache();
        stopUploadServiceIfHasVideoUploading(AppController.getAppContext(),true);
        UploadManager.getInstance().clearUploadingQueue();
    }

    /**
     * Evicts the URI from Fresco's memory caches only when its decoded bitmap is currently cached;
     * disk caches are not touched.
     */
    public static void releaseFrescoCache(String uri){
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        if(!TextUtils.isEmpty(uri) && imagePipeline.isInBitmapMemoryCache(Uri.parse(uri))){
            imagePipeline.evictFromMemoryCache(Uri.parse(uri));
        }
    }

    /**
     * Needs a live activity and an accepted tap; it then opens the withdraw screen for a result.
     */
    public static void toWithdraw(Activity targetActivity, int requestCode){
        if (targetActivity == null || targetActivity.isFinishing())
            return ;
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(targetActivity, WithdrawActivity.class);
        targetActivity.startActivityForResult(intent, requestCode);
    }

    public static void checkVersionUpdate(final BaseActivity activity) {
        // Passes true, which is treated as an automatic check: no progress dialog, no "newest
        // version" toast, and the 24-hour remind-later window applies.
        checkVersionUpdate(activity,true);
    }

    /**
     * Compares the build channel to "google", ignoring case. It decides whether checkVersionUpdate
     * runs at all.
     */
    public static boolean isGoogleChannel(){
        return "google".equalsIgnoreCase(DeviceUtils.getChannel());
    }

    /**
     * updateRemindLater false means a manual check, which shows a progress dialog and a "newest
     * version" toast. True means an automatic check that honours the remind-later window. The
     * whole check is skipped on the google channel. Otherwise Bugly's Beta.checkUpgrade runs
     * first, then a GET that sends the current version code.
     */
    public static void checkVersionUpdate(final BaseActivity activity, final boolean updateRemindLater) {
        if (!isGoogleChannel()) {
            Beta.checkUpgrade(false,true);
            final String url = ApiUrls.UPDATE;
            HttpClient.getInstance().get(url, new RequestCallback() {

                @Override
                public void onPreExecute() {
                    if (!updateRemindLater) {
                        if (null != activity && !activity.isFinishing()) { //如果是手动检查版本更新，显示对话框，如果是自动检查不显示进度条
                            activity.showSavingDialog(R.string.setting_check_updateing);
                        }
                    }
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("version_code", "" + DeviceUtils.getAPPVersionCode());
                    return params;
                }

                @Override
                public void onSuccess(final ApiResponse response) {
                    final String updateUrl = response.getSimpleDataStr("url");
                    final String updateMessage = response.getSimpleDataStr("message");
                    final String updateVersion = response.getSimpleDataStr("ver");
                    long lastUpdateRemindTime = PreferenceUtils.instance().getLong("update_remind_later", 0);
                    final long now = System.currentTimeMillis();
                    // The update dialog is suppressed when the response lacks a url or a version,
                    // or when, on an automatic check, a remind-later time is stored that lies no
                    // more than 86,400,000 ms (24 hours) in the past. Example: cancel at T, an
                    // automatic check at T+10h stays silent, and one at T+25h shows the dialog
                    // again. Only missing data clears the update flag; suppression by the window
                    // leaves it unchanged.
                    if (TextUtils.isEmpty(updateUrl) || TextUtils.isEmpty(updateVersion) || (updateRemindLater &&  0L != lastUpdateRemindTime && now - lastUpdateRemindTime <= (3600*1000*24))) { //判断是否推送更新
                        if (TextUtils.isEmpty(updateUrl) || TextUtils.isEmpty(updateVersion)) {
                            PreferenceUtils.instance().putBoolean("update", false);
                            if (!updateRemindLater) {
                                ToastUtils.Long(R.string.setting_newest_version);
                            }
                        }
                    } else {
                        // Marks an update as pending. Download starts UpdateService with the URL
                        // and clears the flag. Cancel stores now as the remind-later time, which
                        // opens the 24-hour quiet window for automatic checks.
                        PreferenceUtils.instance().putBoolean("update", true);
                        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                super.onPositiveActionClicked(fragment);
                                UpdateService.startService(activity, updateUrl);
                                PreferenceUtils.instance().putBoolean("update", false);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                super.onNegativeActionClicked(fragment);
                                PreferenceUtils.instance().putLong("update_remind_later", now);
                            }
                        };

                        builder.message(updateMessage).title(activity.getString(R.string.main_update)).positiveAction(activity.getString(R.string.main_download)).negativeAction(activity.getString(R.string.main_cancel));
                        AppServices.showDialogFragment(activity, builder);
                    }
                }

                @Override
                public void onFinished() {
                    // Hides the progress dialog only for manual checks, matching onPreExecute, and
                    // only when the activity is still alive.
                    if (!updateRemindLater) {
                        if (null != activity && !activity.isFinishing()) {
                            activity.hideSavingDialog();
                        }
                    }
                }
            }, "checkUpdate",updateRemindLater);
        }
    }
    /**
     * Passes through the tap guard, then plainly starts the user search screen.
     */
    public static void toSearchUser(Activity context){
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, SearchUserActivity.class);
        context.startActivity(intent);
    }

    /**
     * resId is used as the request code: -1 gives a plain start, and any other value opens the
     * music search for a result.
     */
    public static void toSearchMusic(Activity context,int resId){
        if (isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, SearchMusicActivity.class);
        if (resId != -1) {
            context.startActivityForResult(intent, resId);
        } else {
            context.startActivity(intent);
        }
    }
    /**
     * Same top-activity probe, matching only the draft screen of this package.
     */
    public static boolean isInDraft(Context context){
        boolean isInDraft = false;
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo != null && taskInfo.size() > 0) {
                ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                if (null != runningTaskInfo) {
                    ComponentName componentInfo = runningTaskInfo.topActivity;
                    if (null != componentInfo) {
                        isInDraft = context.getPackageName().equals(componentInfo.getPackageName())
                                && (DraftActivity.class.getName().equals(componentInfo.getClassName()));
                        Logger.d("push","isVideoRecording: " + isInDraft);
                    }
                }
            }
        }
        return isInDraft;
    }
    public static void startActivityWithScaleUpAnimation(Activity context, Intent intent, View temp){
        // Passes request code 0, so the result still comes back through onActivityResult with code
        // 0.
        startActivityWithScaleUpAnimation(context,intent,temp,0);
    }
    /**
     * The new activity grows from the centre of temp (half its width, half its height), starting
     * at zero size. The call always goes through startActivityForResult.
     */
    public static void startActivityWithScaleUpAnimation(Activity context, Intent intent, View temp,int requestCode){
        ActivityCompat.startActivityForResult(context, intent,requestCode,
                ActivityOptionsCompat.makeScaleUpAnimation(temp, temp.getWidth() / 2, temp.getHeight() / 2, 0, 0).toBundle());
    }
    /**
     * Queries the verification state for the current user, sending the user's origin and id from
     * the user info provider as source and source_id.
     */
    public static void requestAuthInfo(final Runnable runnable){
        final String url = ApiUrls.AUTH_IS_VERIFIED;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
                params.put("source_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
                return params;
            }

            @Override
            public void onSuccess(final ApiResponse response) {
                // Writes code and manual onto the cached account user and stores it back through
                // setUser, so later reads of the account see the new verification state.
                int code = response.getSimpleDataInt("code");
                int manual = response.getSimpleDataInt("manual");
                User user = AccountManager.getInstance().getUser();
                user.setVerifyCode(code,manual);
                AccountManager.getInstance().setUser(user);
            }

            @Override
            public void onFinished() {

                // The runnable is invoked from onFinished, not onSuccess, so it does not depend on
                // the success branch having run. A null runnable is simply skipped.
                if(runnable != null){
                    runnable.run();
                }
            }
        });
    }
}

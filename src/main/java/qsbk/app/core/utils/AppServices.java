/*
 * Holds the process-wide state the library needs from the host app in one lazily created instance:
 * the application context, key, channel, and the user and image providers. init must run before
 * anything reads getAppContext. init also registers an ActivityWatcher that counts live-room
 * screens and started screens; isLiving and the restart-on-background behaviour read those counts.
 * The static helpers (JSON parsing, dialogs, clipboard, status-bar spacing, bitmap release,
 * double-click detection) each stand alone.
 */
package qsbk.app.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.model.SlidrConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.R;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;

/**
 * What the library needs from the host app: its context, who is logged in (UserInfoProvider) and
 * how pictures load (ImageProvider), plus small shared helpers. The host calls init first.
 */
public class AppServices {
    /**
     * Matched by class name along each activity's superclass chain, so this class needs no
     * reference to that activity type.
     */
    private static final String LIVE_BASE_ACTIVITY = "qsbk.app.live.ui.LiveBaseActivity";
    /**
     * Milliseconds; two clicks closer together than this count as a double click.
     */
    private static final long DOUBLE_CLICK_INTERVAL = 500;

    private static AppServices sInstance;
    /**
     * Shared by every caller of isFastDoubleClick, so a click anywhere affects the next check
     * anywhere.
     */
    private static long sLastClickTime;

    private Context mAppContext;
    private String mKey;
    private String mChannel;
    private UserInfoProvider mUserInfoProvider;
    private ImageProvider mImageProvider;
    /**
     * Set by setRestart and read when the last started screen stops.
     */
    private boolean mRestart;
    private int mLiveActivityCount;
    /**
     * Screens between onStart and onStop; zero means no screen of the app is started.
     */
    private int mStartedActivityCount;

    public static synchronized AppServices getInstance() {
        if (sInstance == null) {
            sInstance = new AppServices();
        }
        return sInstance;
    }

    /**
     * appFlag says which app this is (sent to the server), key is the app's own secret (used for
     * downloaded resources), channel the distribution channel.
     */
    public static void init(Context context, int appFlag, String key, String channel) {
        AppServices services = getInstance();
        // Kept to see whether the context changed: a repeat init with the same application
        // registers no second watcher, which would double every count.
        Context old = services.mAppContext;
        services.mAppContext = context.getApplicationContext();
        services.mKey = key;
        services.mChannel = channel;
        AppConstants.APP_FLAG = appFlag;
        // Only an Application can register lifecycle callbacks; if the application context is not
        // one, nothing is counted.
        if (old != services.mAppContext && services.mAppContext instanceof Application) {
            ((Application) services.mAppContext).registerActivityLifecycleCallbacks(services.new ActivityWatcher());
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    String getKey() {
        return mKey;
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public void setUserInfoProvider(UserInfoProvider provider) {
        mUserInfoProvider = provider;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    public void setImageProvider(ImageProvider provider) {
        mImageProvider = provider;
    }

    /** Channels named "test..." are builds for testers only. */
    public boolean isTestOnlyChannel() {
        // A null channel, as before init, counts as not a test channel.
        return mChannel != null && mChannel.startsWith("test");
    }

    /** Asks for the process to end once the app goes to the background (a patch waits for it). */
    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    /** True while a live room screen is open. */
    public boolean isLiving() {
        return mLiveActivityCount > 0;
    }

    /**
     * Refreshes the server-side configuration (games, decoration) and the open-screen ads, which the
     * splash screen reads from the app's cache under "openScreen" on its next start.
     */
    public void loadConfig() {
        GameConfigManager.instance().update();
        HttpClient.getInstance().get(ApiUrls.OPEN_SCREEN, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without "open_screen" stores "[]", so an older ad list is replaced by
                // an empty one; nothing is stored unless the request succeeds.
                JSONArray screens = response.optJSONArray("open_screen");
                ACache.get(mAppContext).put("openScreen", screens != null ? screens.toString() : "[]");
            }
        });
    }

    /** A device with little memory, where heavy work is skipped. */
    public boolean isLowSpecificationDevice() {
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // isLowRamDevice exists from API 19; older systems go straight to the memory check.
        if (Build.VERSION.SDK_INT >= 19 && am.isLowRamDevice()) {
            return true;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Under 1 GiB (1073741824 bytes) total counts as low: 768 MB qualifies, 2 GB does not, and
        // an unknown total of 0 does not.
        return info.totalMem > 0 && info.totalMem < 1024L * 1024 * 1024;
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        try {
            // Gson reports malformed JSON as a RuntimeException subclass, so any parse failure
            // returns null instead of throwing.
            return new Gson().fromJson(json, typeToken.getType());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showDialogFragment(FragmentActivity activity, DialogBuilder builder) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Allowing state loss means adding after onSaveInstanceState does not throw, though such a
        // dialog may not survive a restore.
        activity.getSupportFragmentManager().beginTransaction()
                .add(DialogFragment.newInstance(builder), "dialog")
                .commitAllowingStateLoss();
    }

    public static void copyToClipboard(Context context, String text) {
        copyToClipboard(context, text, R.string.core_net_copied);
    }

    public static void copyToClipboard(Context context, String text, int toastResId) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // No clip label; the toast appears only when a clipboard service exists.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
            ToastUtils.Short(toastResId);
        }
    }

    /** Swipe from the left edge to close a screen. */
    public static SlidrConfig getEdgeSlidrConfig() {
        return new SlidrConfig.Builder().edge(true).build();
    }

    /** Screens draw under a transparent status bar from KitKat on. */
    public static boolean isSupportForTransparentStatusBar() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** Pads the view's top by the status bar so its content stays below it. */
    public static void addSupportForTransparentStatusBar(View view) {
        if (view != null && isSupportForTransparentStatusBar()) {
            // Adds to the current padding, so calling this twice on the same view pads it twice.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + DisplayUtils.getStatusBarHeight(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Moves the view down by the status bar through its top margin. */
    public static void addSupportForTransparentStatusBarMargin(View view) {
        if (view != null && isSupportForTransparentStatusBar()
                && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Also cumulative; views whose params are not margin params are left alone.
            params.topMargin += DisplayUtils.getStatusBarHeight();
            view.setLayoutParams(params);
        }
    }

    /** Item updates no longer flash. */
    public static void weakenRecyclerViewAnimations(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Only the default SimpleItemAnimator has this switch; other animators are left untouched.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /** Takes the bitmap out of the view and frees it. */
    public static void releaseImageBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // Detached from the view before recycling, so the view never draws a recycled bitmap.
        imageView.setImageDrawable(null);
        // Only bitmap drawables are freed; other drawables are simply removed from the view.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** True for a second click within half a second of the last one. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Every call records its time, so clicks 300 ms apart give false, true, true; the first
        // call compares against 0 on the boot clock and is practically never fast.
        boolean fast = now - sLastClickTime < DOUBLE_CLICK_INTERVAL;
        sLastClickTime = now;
        return fast;
    }

    private static boolean isLiveActivity(Activity activity) {
        // Walks up to Object, so subclasses of the live base activity count as well.
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            if (LIVE_BASE_ACTIVITY.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Counts open live rooms and started screens. */
    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Paired with the decrement on destroy, so the count covers live-room instances that
            // are alive, including background ones.
            if (isLiveActivity(activity)) {
                mLiveActivityCount++;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivityCount--;
            // The process ends only when a restart was requested, no screen is started, and the
            // stop is not caused by a configuration change such as rotation, after which a new
            // instance starts at once.
            if (mStartedActivityCount <= 0 && mRestart && !activity.isChangingConfigurations()) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isLiveActivity(activity)) {
                mLiveActivityCount--;
            }
        }
    }
}

/*
 * Acts as the application delegate driven by Tinker's loader. onBaseContextAttached installs
 * MultiDex and the hot-patch hooks. onCreate then records the singleton and connects the
 * live-streaming services layer to this app's accounts, screens and Fresco image loading; only in
 * the main process does it go on to set up channel, image pipeline, analytics, crash reporting,
 * push and a launch report. The rest of the app reaches the shared helpers through the static
 * getInstance and getAppContext: Gson-backed JSON conversion, a general and a draft ACache with a
 * stored draft count, lazily built drawee builders and placeholders, and soft-referenced slots
 * that hand bitmaps, music and feed lists between screens.
 */
package qsbk.app.remix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.tinker.TinkerManager;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.umeng.commonsdk.UMConfigure;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.utils.ACache;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PackageUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.channel.ChannelManager;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginDialogActivity;
import qsbk.app.remix.ui.mobilebind.MobileBindActivity;
import qsbk.app.remix.ui.share.config.QiubaiShareConfig;
import qsbk.app.remix.ui.share.config.WeiboConfig;
import qsbk.app.remix.ui.share.config.WechatConfig;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.ImagePipelineConfigFactory;
import qsbk.app.remix.util.StoragePaths;

public class AppController extends DefaultApplicationLike
{
	public static final String TAG = AppController.class.getSimpleName();
	/**
	 * Assigned in onCreate and null before it, so getAppContext and anything that uses it must not
	 * run before onCreate.
	 */
	private static AppController mInstance;
	/**
	 * Built on first use by getGson and shared by every static JSON helper below.
	 */
	private static Gson mGson;
	/**
	 * Created on first use by getACache; a failed creation falls back to the app cache directory.
	 */
	private ACache mACache;
	/**
	 * Created on first use by getDraftCache under the draft storage root, with the same
	 * cache-directory fallback.
	 */
	private ACache mDraftCache;
	private Handler mHandler;
	
	//图片效果相关
	private GenericDraweeHierarchyBuilder mDraweeBuilder = null;
	private GenericDraweeHierarchyBuilder mDraweeBuilderTopRounding = null;
	/**
	 * Each drawable slot below is held softly: its getter rebuilds the drawable when the slot is
	 * null or has been collected.
	 */
	private SoftReference<Drawable> mTransparentOverlayDrawable = null;
	private SoftReference<Drawable> mMusicPlaceholderDrawable = null;
	private SoftReference<Drawable> mAvatarPlaceholderDrawable = null;
	private SoftReference<Drawable> mCouponAvatarPlaceholderDrawable = null;
	private SoftReference<Drawable> mGiftPlaceholderDrawable = null;
	private SoftReference<Drawable> mMusicLibPlaceholderDrawable = null;
	
	/**
	 * Holds at most one bitmap; setBlurBitmap recycles the previous one before storing a new one.
	 */
	private SoftReference<Bitmap> mBlurBitmapRef = null;
	private SoftReference<List<Music>> mRecommentMusics = null;
	private SoftReference<Music> mReshootMusicRef = null;
	/**
	 * Private copy of a feed list handed between screens; the paired position is -1 when none was
	 * given.
	 */
	private SoftReference<ArrayList<Video>> mTempCachedFeeds = null;
	private int mTempCachedFeedReadPosition = -1;
	/**
	 * Raw countdown tone bytes, reread from resources if the reference has been collected.
	 */
	private SoftReference<byte[]> mCountDownToneRef = null;
	
	private boolean mPreloadHotData = false;
	public int mIndexOfMusicLib = 0;
	/**
	 * Null means not yet read from preferences; clearData resets it so the next isBiuEnable reads
	 * the preference again.
	 */
	private Boolean mBiuEnable;
	/**
	 * Strong, owned copy of the list given to setDeleteVideos; null when that list was null or
	 * empty.
	 */
	private ArrayList<Video> mDeleteVideos = null;
	public HashMap<String, Long> mParams;

	/**
	 * Maps a user's platform id to the follow state last passed to updateFollowCache; only
	 * clearFollowCache empties it.
	 */
	private Map<Long,Boolean> followUserCache=new HashMap<Long, Boolean>();
	public AppController(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
		super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before initQsbkLiveSDK, which calls getAppContext and so reads this field.
		mInstance = this;
		// Created on the thread running onCreate, so the delayed stats event posted in init runs
		// on that looper.
		mHandler = new Handler();

		// Runs in every process, unlike init, so the live services layer always has its providers
		// registered.
		initQsbkLiveSDK();
		
		if (shouldInit()) {
			init();
		}
	}

	/**
	 * Initialises AppServices with the device channel, then registers two adapters. The
	 * UserInfoProvider forwards account state to AccountManager and routes login, logout, profile,
	 * share and navigation requests to this app's screens. The ImageProvider renders images
	 * through Fresco.
	 */
	public void initQsbkLiveSDK() {
		final String channel = DeviceUtils.getChannel(getAppContext());
		AppServices.init(getAppContext(),2, "go!live!",channel);

		AppServices.getInstance().setUserInfoProvider(new UserInfoProvider(){

			@Override
			public void toLogin(Activity activity, int requestCode) {
				// A second call that AppHelper counts as a fast double click is dropped, so two
				// login screens do not open.
				if (AppHelper.isFastDoubleClick()){
					return;
				}
				// Live screens get the dialog-style login activity and receive its result under
				// requestCode; every other activity goes through AppHelper's login flow.
				if(activity instanceof LiveBaseActivity){
					Intent intent = new Intent();
					intent.setClass(activity, LoginDialogActivity.class);
					activity.startActivityForResult(intent, requestCode);
				}
				else {
					AppHelper.toLogin(activity,requestCode);
				}
			}

			@Override
			public void onLogout(String message) {
				// The session is cleared even in the background. The explaining dialog appears
				// only in the foreground, and NEW_TASK is needed because it is started from the
				// application context.
				AppHelper.doLogout();
				if (!AppHelper.isBackground(AppServices.getInstance().getAppContext())) {
					Intent intent = new Intent(AppServices.getInstance().getAppContext(), DialogToLoginActivity.class);
					intent.putExtra("message", message);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppServices.getInstance().getAppContext().startActivity(intent);
				}
			}

			@Override
			public User getUser() {
				return AccountManager.getInstance().getUser();
			}

			@Override
			public void setToken(String token) {
				AccountManager.getInstance().setToken(token);
			}

			@Override
			public String getToken() {
				return AccountManager.getInstance().getToken();
			}


			@Override
			public void setUserSig(String userSig) {
				AccountManager.getInstance().setUserSig(userSig);
			}

			@Override
			public String getUserSig() {
				return AccountManager.getInstance().getUserSig();
			}

			@Override
			public boolean isLogin() {
				return AccountManager.getInstance().isLogin();
			}

			@Override
			public void setCertificate(long distance) {
				AccountManager.getInstance().setCertificate(distance);
			}

			@Override
			public long getCertificate() {
				return AccountManager.getInstance().getCertificate();
			}

			@Override
			public long getBalance() {
				return AccountManager.getInstance().getBalance();
			}

			@Override
			public void setBalance(long balance) {
				AccountManager.getInstance().setBalance(balance);
			}

			@Override
			public void setUser(User user) {
				AccountManager.getInstance().setUser(user);
			}

			@Override
			public void toUserPage(Activity activity, User userInfo) {
				AppHelper.toUserPage(activity,userInfo);
			}

			@Override
			public void toShare(Activity activity, CommonVideo video,String pageId, int sharetype) {
				AppHelper.toShareVideo(activity,video,pageId,sharetype);
			}

			@Override
			public void toMain(Activity activity) {
				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				activity.startActivity(intent);
			}

			@Override
			public void toMobileBind(Activity activity) {
				activity.startActivity(new Intent(activity, MobileBindActivity.class));
			}
		});

		AppServices.getInstance().setImageProvider(new ImageProvider() {
			@Override
			public void loadAvatar(ImageView imageView, String avatar, boolean vip) {
				// The casts in these loaders require every ImageView passed in to be a
				// SimpleDraweeView; any other view throws ClassCastException.
				AppHelper.loadAvatar((SimpleDraweeView) imageView,avatar, vip);
			}

			@Override
			public void loadAvatar(ImageView imageView, String avatar, int size) {
				AppHelper.loadAvatar((SimpleDraweeView) imageView,avatar, size);
			}

			@Override
			public void loadGift(ImageView imageView, String giftImage, boolean showAnim) {
				AppHelper.loadGift((SimpleDraweeView) imageView,giftImage,showAnim);
			}

			@Override
			public void loadImage(ImageView imageView, String url) {
				AppHelper.loadVideoImage((SimpleDraweeView)imageView,url);
			}

			@Override
			public void loadWebpImage(ImageView imageView, String url) {
				SimpleDraweeView simpleDraweeView = (SimpleDraweeView) imageView;
				Uri uri = Uri.parse(url);
				// Animated WebP images start playing as soon as they finish loading.
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(uri)
						.setAutoPlayAnimations(true) // 设置加载图片完成后是否直接进行播放
						.build();
				simpleDraweeView.setController(controller);
			}

			@Override
			public void getCacheBitmap(Activity activity, String url, final Callback callback) {
				// Fetches the decoded image through Fresco's pipeline. CallerThreadExecutor runs
				// the subscriber on whichever thread delivers the result, so the callback may
				// arrive off the main thread. A failure produces no callback at all.
				ImageRequest imageRequest = ImageRequest.fromUri(url);

				DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
						.fetchDecodedImage(imageRequest, activity.getApplicationContext());

				dataSource.subscribe(new BaseBitmapDataSubscriber() {
					@Override
					protected void onNewResultImpl(Bitmap bitmap) {
						if(callback!=null)
							callback.call(bitmap);
					}

					@Override
					protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

					}
				}, CallerThreadExecutor.getInstance());
			}

			@Override
			public void clearMemoryCaches() {
				Fresco.getImagePipeline().clearMemoryCaches();
			}
		});
	}

	//只在主进程中初始化
	private boolean shouldInit() {
		// Returns true only when the entry with this pid has a process name equal to the package
		// name, which is the default main process. A process named like package:push, or a null
		// process list, gives false, and init is skipped.
		ActivityManager am = ((ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> activitys = am.getRunningAppProcesses();
		if(activitys != null) {
			String packageName = getAppContext().getPackageName();
			int pid = android.os.Process.myPid();
			for (ActivityManager.RunningAppProcessInfo aty : activitys) {
				if (aty.pid == pid) {
					if (packageName.equals(aty.processName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Order matters here. The per-package constants are replaced before any SDK starts, the
	 * channel is resolved once and reused, and Fresco is initialised before anything loads images.
	 * A channel of exactly "dev" turns on debug logging for Logger, stats and Bugly.
	 */
	private void init() {
		initMaJiaConstants();
		
		String channel = DeviceUtils.getChannel(getAppContext());
		boolean isDev = "dev".equals(channel);
		Log.e(TAG,"tinker init channel "+channel + " and debug " + isDev);
		ChannelManager.init(channel);

		Fresco.initialize(getAppContext(), ImagePipelineConfigFactory.getDefaultImagePipelineConfig(getAppContext()));

		//umeng
		UMConfigure.init(getAppContext(), "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, null);

		//dev
		Logger.LOGGABLE = isDev;
		Logger.d(TAG, "onCreate");
		
		//stat
		StatsAgent.init("YOUR_STAT_APP_KEY", getAppContext());
		StatsAgent.setDebug(isDev);
		String deviceId = DeviceUtils.getDeviceId();
		StatsAgent.setAppInfo(DeviceUtils.getAppVersion(), channel, deviceId);
		// The create event is posted 1200 ms later on mHandler instead of being sent during
		// startup.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				StatsAgent.onEvent(getAppContext(), "application", "create");
			}
		}, 1200);

		//Bugly
		BuglyStrategy strategy = new BuglyStrategy();
		strategy.setAppChannel(channel);
		Bugly.init(getAppContext(), "YOUR_BUGLY_APP_ID", isDev, strategy);
		Bugly.setIsDevelopmentDevice(getApplication(), isDev);
		// The empty-string prefix turns the numeric user id into the string Bugly expects.
		Bugly.setUserId(getAppContext(), "" + AppServices.getInstance().getUserInfoProvider().getUserId());

		// mi push
		if(MiPushClient.shouldUseMIUIPush(getAppContext())){
			MiPushClient.registerPush(getAppContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}
		// Sends the push library's log output to the app Logger under this class's TAG; the
		// library's own tags are dropped.
		com.xiaomi.channel.commonutils.logger.LoggerInterface miLogger = new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
			public void setTag(String tag) { }
			public void log(String content, Throwable t) {Logger.e(TAG, content, t);}
			public void log(String content) { Logger.d(TAG, content);;}
		};
		com.xiaomi.mipush.sdk.Logger.setLogger(getAppContext(), miLogger);

		//上报启动信息
		reportLaunch();
	}

	private void reportLaunch(){
		// GET request whose empty callback ignores both the response and any error.
		HttpClient.getInstance().get(ApiUrls.APP_LAUCH_REPORT,new RequestCallback(){},"APP_LAUCH_REPORT",true);
	}

	/***
	 * 马甲的数据（常量）替换
	 */
	private void initMaJiaConstants() {
		// At most one branch applies, and other packages keep the config classes' default values.
		// Each branch sets its own share APP_ID value. Because init calls this first, the code
		// that runs after it sees the replaced values.
		if (PackageUtils.isPackageLSJXC(getAppContext())) {
			WeiboConfig.APP_KEY = "YOUR_WEIBO_APP_KEY";
			WechatConfig.APP_ID = "YOUR_WECHAT_APP_ID";
			WechatConfig.APP_SECRET = "YOUR_WECHAT_APP_SECRET";
			QiubaiShareConfig.APP_ID = "16";
		} else if (PackageUtils.isPackageYGBH(getAppContext())) {
			WeiboConfig.APP_KEY = "YOUR_WEIBO_APP_KEY";
			WechatConfig.APP_ID = "YOUR_WECHAT_APP_ID";
			WechatConfig.APP_SECRET = "YOUR_WECHAT_APP_SECRET";
			QiubaiShareConfig.APP_ID = "18";
		} else if (PackageUtils.isPackageFSS(getAppContext())) {
			WeiboConfig.APP_KEY = "YOUR_WEIBO_APP_KEY";
			WechatConfig.APP_ID = "YOUR_WECHAT_APP_ID";
			WechatConfig.APP_SECRET = "YOUR_WECHAT_APP_SECRET";
			QiubaiShareConfig.APP_ID = "19";
		}
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized AppController getInstance()
	{	
		return mInstance;
	}

	public static Context getAppContext() {
		return mInstance.getApplication().getApplicationContext();
	}
	
	/**
	 * getGson is called first so the shared Gson exists before any cached JSON is parsed. If
	 * ACache.get throws a RuntimeException, the cache is built in the app cache directory instead
	 * and a stats event records the failure; the result is kept for later calls.
	 */
	public ACache getACache() {
		getGson();
		if (mACache == null) {
			try {
				mACache =  ACache.get(getAppContext());
			} catch (RuntimeException e) {
				mACache =  ACache.get(getAppContext().getCacheDir());
				StatsAgent.onEvent(getAppContext(), "acache_create_failed", "");
			}
		}
		return mACache;
	}
	
	public static Gson getGson() {
		if(mGson == null) {
			mGson = new Gson();
		}
		return mGson;
	}

	/**
	 * Same pattern as getACache, but rooted at the draft storage path; on failure it shares the
	 * app cache directory with the fallback general cache.
	 */
	public ACache getDraftCache() {
		getGson();
		if (mDraftCache == null) {
			try {
				mDraftCache =  ACache.get(new File(StoragePaths.getDraftCacheRoot()));
			} catch (RuntimeException e) {
				mDraftCache =  ACache.get(getAppContext().getCacheDir());
				StatsAgent.onEvent(getAppContext(), "draft_cache_create_failed", "");
			}
		}
		return mDraftCache;
	}
	
	/**
	 * Returns null when the key is missing or empty, and also when the JSON does not parse,
	 * because fromJson swallows the exception.
	 */
	public FeedResponse getCachedVideos(String key) {
		String data = getACache().getAsString(key);
		if (!TextUtils.isEmpty(data)) {
			return (FeedResponse) fromJson(data, FeedResponse.class);
		}
		return null;
	}
	
	/**
	 * The value passes through toJson, so a String is stored verbatim and any other object is
	 * stored as Gson JSON.
	 */
	public void saveToACache(String key, Object value) {
		getACache().put(key, toJson(value));
	}
	
	/**
	 * Any exception from Gson is printed and turned into a null result, so callers must handle
	 * null rather than catch.
	 */
	public static <T> T fromJson(String json, Class<T> clz) {
		T t = null;
		try {
			t = getGson().fromJson(json, clz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T)t;
	}
	
	/**
	 * Use this overload for generic targets such as a list of videos, where a Class object cannot
	 * carry the element type.
	 */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		T t = null;
		try {
			t = getGson().fromJson(json, type.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T)t;
	}
	
	/**
	 * Strings pass through unquoted: toJson("abc") returns abc, not "abc". Serialization errors
	 * are printed and yield null.
	 */
	public static String toJson(Object object) {
		String json = null;
		try {
			json = (object instanceof String) ? String.valueOf(object) : getGson().toJson(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * True only when the draft file exists and is non-empty; an existing zero-length file counts
	 * as no drafts.
	 */
	public boolean isDraftCacheFileExist() {
		File file = getDraftCache().file("draft");
		if (file != null && file.exists() && file.length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public FeedResponse getCachedDraftVideos() {
		String data = getDraftCache().getAsString("draft");
		if (!TextUtils.isEmpty(data)) {
			return (FeedResponse) fromJson(data, FeedResponse.class);
		}
		return null;
	}
	
	/**
	 * Writes the whole feed under the key "draft" and stores its draft count in preferences, so
	 * getCachedDraftVideoCount need not parse the file.
	 */
	public void saveVideosToDraftCache(FeedResponse response) {
		getDraftCache().put("draft", toJson(response));
		int count = computeDraftCount(response);
		PreferenceUtils.instance().putInt("video_draft_count", count);
	}
	
	/**
	 * A stored 0 is treated as unknown, so the count is recomputed from the draft cache and
	 * written back. An empty draft set therefore parses the cache on every call.
	 */
	public int getCachedDraftVideoCount() {
		int count = PreferenceUtils.instance().getInt("video_draft_count", 0);
		if (count == 0) {
			count = computeDraftCount(getCachedDraftVideos());
			PreferenceUtils.instance().putInt("video_draft_count", count);
		}
		return count;
	}
	
	/**
	 * Counts entries that have a draft, skipping an entry equal to the one right before it, so
	 * adjacent duplicates count once. Example: [A draft, A draft, B no draft, A draft] gives 2.
	 * The second A is skipped and B has no draft; the last A counts because its predecessor is B.
	 */
	private int computeDraftCount(FeedResponse rsp) {
		int count = 0;
		if (rsp !=null && rsp.feeds != null) {
			final int size = rsp.feeds.size();
			Video lastOne = null;
			Video current = null;
			for (int i = 0; i < size; i++) {
				current = rsp.feeds.get(i);
				if (current != null && current.hasDraft() && !current.equals(lastOne)) {
					++count;
				}
				lastOne = current;
			}
		}
		return count;
	}
		
	/**
	 * One shared builder, set up once with no fade and center crop. The overlay is reapplied on
	 * every call because the transparent drawable is held softly and may have been rebuilt. All
	 * callers share this single mutable instance.
	 */
	public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyBuilder()
	{
		if(mDraweeBuilder == null)
		{
			mDraweeBuilder = new GenericDraweeHierarchyBuilder(getAppContext().getResources());
			mDraweeBuilder
					.setFadeDuration(0)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		}
		Drawable sDraweeOverlayDrawable = getTransparentOverlayDrawable();

		mDraweeBuilder.setOverlay(sDraweeOverlayDrawable);
		return mDraweeBuilder;
	}

	/**
	 * Like getGenericDraweeHierarchyBuilder, but each call also reapplies rounding. Top-left and
	 * top-right corners get a 2dp radius and the bottom corners stay square, with bg_content
	 * painted into the cut corners.
	 */
	public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyTopRoundingBuilder() {
		if(mDraweeBuilderTopRounding == null) {
			mDraweeBuilderTopRounding = new GenericDraweeHierarchyBuilder(getAppContext().getResources());
			mDraweeBuilderTopRounding
					.setFadeDuration(0)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		}
		Drawable sDraweeOverlayDrawable = getTransparentOverlayDrawable();
		mDraweeBuilderTopRounding.setOverlay(sDraweeOverlayDrawable);
		float round = DisplayUtils.dp2Px(2);
		RoundingParams roundingParams = RoundingParams.fromCornersRadii(round,round,0,0);
		roundingParams.setOverlayColor(getAppContext().getResources().getColor(R.color.bg_content));
		mDraweeBuilderTopRounding.setRoundingParams(roundingParams);
		return mDraweeBuilderTopRounding;
	}
	
	/**
	 * Rebuilds the transparent drawable when the slot is empty or collected, then returns it; the
	 * placeholder getters below follow the same pattern.
	 */
	public Drawable getTransparentOverlayDrawable() {
		if (mTransparentOverlayDrawable == null || mTransparentOverlayDrawable.get() == null) {
			ColorDrawable colorDrawable = new ColorDrawable(getAppContext().getResources().getColor(R.color.transparent));
			mTransparentOverlayDrawable = new SoftReference<Drawable>(colorDrawable);
		}
		return mTransparentOverlayDrawable.get();
	}
	
	public Drawable getMusicPlaceholderDrawable() {
		if (mMusicPlaceholderDrawable == null || mMusicPlaceholderDrawable.get() == null) {
			// A null from getPlaceholderDrawable is wrapped too, so the next call simply tries
			// loading again.
			Drawable drawable = getPlaceholderDrawable(R.drawable.ic_music_placeholder);
			mMusicPlaceholderDrawable = new SoftReference<Drawable>(drawable);
		}
		return mMusicPlaceholderDrawable.get();
	}
	
	/**
	 * Recycles the bitmap already stored, so a caller must stop drawing a bitmap once another
	 * replaces it. A null or recycled argument only clears the slot.
	 */
	public void setBlurBitmap(Bitmap bm) {
		if (mBlurBitmapRef != null) {
			Bitmap bmp = mBlurBitmapRef.get();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			mBlurBitmapRef.clear();
			mBlurBitmapRef = null;
		}
		if (bm != null && !bm.isRecycled()) {
			mBlurBitmapRef = new SoftReference<Bitmap>(bm);
		}
	}
	
	/**
	 * Null when nothing is stored, the reference was collected, or the bitmap has been recycled.
	 */
	public Bitmap getBlurBitmap() {
		Bitmap bm = null;
		if (mBlurBitmapRef != null) {
			bm = mBlurBitmapRef.get();
			if (bm == null || bm.isRecycled()) {
				bm = null;
			}
		}
		return bm;
	}
	
	/**
	 * Clearing empties the previous list object itself, so anyone still holding that list sees it
	 * emptied. A null or empty argument leaves the slot null.
	 */
	public void setRecommendMusics(List<Music> musics) {
		if (mRecommentMusics != null) {
			List<Music> lst = mRecommentMusics.get();
			if (lst != null) {
				lst.clear();
			}
			mRecommentMusics.clear();
			mRecommentMusics = null;
		}
		if (musics != null && !musics.isEmpty()) {
			mRecommentMusics = new SoftReference<List<Music>>(musics);
		}
	}
	
	public List<Music> getRecommendMusics() {
		List<Music> musics = null ;
		if (mRecommentMusics != null) {
			musics = mRecommentMusics.get();
		}
		return musics;
	}

	public Drawable getAvatarPlaceholderDrawable() {
		if (mAvatarPlaceholderDrawable == null || mAvatarPlaceholderDrawable.get() == null) {
			Drawable drawable = getPlaceholderDrawable(R.drawable.live_avatar_default);
			mAvatarPlaceholderDrawable = new SoftReference<Drawable>(drawable);
		}
		return mAvatarPlaceholderDrawable.get();
	}
	
	public Drawable getCouponAvatarPlaceholderDrawable() {
		if (mCouponAvatarPlaceholderDrawable == null || mCouponAvatarPlaceholderDrawable.get() == null) {
			Drawable drawable = getPlaceholderDrawable(R.drawable.ic_coupon_avatar_default);
			mCouponAvatarPlaceholderDrawable = new SoftReference<Drawable>(drawable);
		}
		return mCouponAvatarPlaceholderDrawable.get();
	}

	public Drawable getGiftPlaceholderDrawable(){
		if(mGiftPlaceholderDrawable == null || mGiftPlaceholderDrawable.get() == null){
			Drawable drawable = getPlaceholderDrawable(R.drawable.live_gift_default);
			mGiftPlaceholderDrawable = new SoftReference<Drawable>(drawable);
		}
		return mGiftPlaceholderDrawable.get();
	}
	
	public Drawable getMusicLibPlaceholderDrawable()
	{
		if(mMusicLibPlaceholderDrawable == null || mMusicLibPlaceholderDrawable.get() == null)
		{
			// Solid fill in the line colour, not an image resource, so it cannot fail to load.
			ColorDrawable colorDrawable = new ColorDrawable(getAppContext().getResources().getColor(R.color.line));
			mMusicLibPlaceholderDrawable = new SoftReference<Drawable>(colorDrawable);
		}
		return  mMusicLibPlaceholderDrawable.get();
	}
	
	/**
	 * Returns null if the id is missing or decoding runs out of memory; after an out-of-memory
	 * error it also requests garbage collection.
	 */
	public Drawable getPlaceholderDrawable(int resourceId) {
		Drawable drawable = null;
		try {
			drawable = getAppContext().getResources().getDrawable(resourceId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
		return drawable;
	}

	public void setTempCachedFeeds(List<Video> feeds) {
		setTempCachedFeeds(feeds, -1);
	}
	
	/**
	 * Stores a copy, so later changes to the caller's list do not affect it. pos is stored even
	 * when feeds is null or empty, and the one-argument form passes -1.
	 */
	public void setTempCachedFeeds(List<Video> feeds, int pos) {
		if (mTempCachedFeeds != null) {
			mTempCachedFeeds.clear();
			mTempCachedFeeds = null;
		}
		if (feeds != null && !feeds.isEmpty()) {
			ArrayList<Video> lstTemp = new ArrayList<Video>(feeds.size());
			lstTemp.addAll(feeds);
			mTempCachedFeeds = new SoftReference<ArrayList<Video>>(lstTemp);
		}
		mTempCachedFeedReadPosition = pos;
	}
	
	public int getTempCachedFeedReadPosition() {
		return mTempCachedFeedReadPosition;
	}
	
	public ArrayList<Video> getTempCachedFeeds() {
		return mTempCachedFeeds != null ? mTempCachedFeeds.get() : null;
	}
	
	public ArrayList<Video> getDeleteVideos() {
		return mDeleteVideos != null ? mDeleteVideos : null; 
	}
	
	/**
	 * The old list is an owned copy, so clearing it affects no caller. A null or empty argument
	 * leaves no list, and getDeleteVideos then returns null.
	 */
	public void setDeleteVideos(List<Video> deleteVideos) {
		if (mDeleteVideos != null) {
			mDeleteVideos.clear();
			mDeleteVideos = null;
		}
		if (deleteVideos != null && !deleteVideos.isEmpty()) {
			mDeleteVideos = new ArrayList<Video>(deleteVideos.size());
			mDeleteVideos.addAll(deleteVideos);
		}
	}
	
	/**
	 * Reads the raw countdown resource once and keeps it softly; a read failure returns null and
	 * is retried on the next call.
	 */
	public byte[] getCountDownTone() {
		byte[] tone = mCountDownToneRef != null ? mCountDownToneRef.get() : null;
		if (tone == null) {
			tone = readCountDownTone();
			if (tone != null) {
				mCountDownToneRef = new SoftReference<byte[]>(tone);
			}
		}
		return tone;
	}
	
	private byte[] readCountDownTone() {
		byte[] tone = null;
		InputStream is = null;
		try {
			is = getAppContext().getResources().openRawResource(R.raw.record_count_down);
			// The buffer is sized from available() and filled by a single read call.
			tone = new byte[is.available()];
			is.read(tone);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return tone;
	}

	/**
	 * Null, or music that isEmptyMusic reports as empty, clears the slot instead of being stored.
	 */
	public void setReshootMusic(Music music) {
		if (mReshootMusicRef != null) {
			mReshootMusicRef.clear();
			mReshootMusicRef = null;
		}
		if (music != null && !music.isEmptyMusic()) {
			mReshootMusicRef = new SoftReference<Music>(music);
		}
	}
	
	public Music getReshootMusic() {
		Music m = mReshootMusicRef != null ? mReshootMusicRef.get() : null;
		return m;
	}
	
	public boolean isPreloadHotData() {
		return mPreloadHotData;
	}
	
	public void setPreloadHotData(boolean preloadHotData) {
		mPreloadHotData = preloadHotData;
	}
	
	/**
	 * Reads the "biu_enable" preference, defaulting to false, only once until clearData resets the
	 * cached value.
	 */
	public boolean isBiuEnable() {
		if (mBiuEnable == null) {
			mBiuEnable = PreferenceUtils.instance().getBoolean("biu_enable", false);
		}
		return mBiuEnable;
	}
	
	/**
	 * Resets only the cached biu flag; all other cached state is left unchanged.
	 */
	public void clearData() {
		mBiuEnable = null;
	}

	/**
	 * Created on first access; the field is also public, so code may reach it directly while it is
	 * still null.
	 */
	public HashMap<String, Long> getParamsMap() {
		if (mParams == null) {
			mParams = new HashMap<String, Long>();
		}
		return mParams;
	}

	/**
	 * Returns 0 for a key that is missing from the map.
	 */
	public long getLongValueParam(String key){
		Object o = getParamsMap().get(key);
		return o != null ? (Long)o : 0;
	}

	/**
	 * Records the follow state under the user's platform id. When someone is logged in, it also
	 * moves their follow_count up or down by one and saves the user back through AccountManager.
	 * Each call moves the count, so call it once per real follow change.
	 */
	public void updateFollowCache(User user){
		followUserCache.put(user.getPlatformId(),user.isFollow());
		User mUser=AccountManager.getInstance().getUser();
		if(mUser!=null) {
			if(user.isFollow())
                mUser.follow_count++;
			else
                mUser.follow_count--;
			AccountManager.getInstance().setUser(mUser);
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers show up here.
	 */
	public Map<Long,Boolean> getFollowCache(){
		return followUserCache;
	}

	public void clearFollowCache(){
		followUserCache.clear();
	}

	@Override
	@TargetApi(14)
	public void onBaseContextAttached(Context base) {
		// Runs before onCreate. It enables hot-fix and installs Tinker with the library's default
		// load reporter, patch reporter, patch listener and upgrade patch.
		super.onBaseContextAttached(base);
		MultiDex.install(base);
		//热修复
		Beta.enableHotfix = true;
		DefaultLoadReporter applicationLike = new DefaultLoadReporter(getApplication());
		DefaultPatchReporter tinkerPatchListener = new DefaultPatchReporter(getApplication());
		DefaultPatchListener resultListener = new DefaultPatchListener(getApplication());
		UpgradePatch patchListener = new UpgradePatch();
		Beta.installTinker(
				this,
				applicationLike,
				tinkerPatchListener,
				resultListener,
				new TinkerManager.TinkerPatchResultListener() {
					@Override
					public void onPatchResult(PatchResult result) {
						// Only a non-null, successful result sets the restart flag in AppServices;
						// other results leave it unchanged.
						if (result != null && result.isSuccess) {
							AppServices.getInstance().setRestart(true);
						}
					}
				},
				patchListener
		);
	}

	@TargetApi(14)
	public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
		// Registers on the real Application, because this delegate is not itself an Application.
		getApplication().registerActivityLifecycleCallbacks(callbacks);
	}
}

/*
 * Runs the launch screen and then sends the user on to the login or main screen. If the cached
 * open-screen list has an entry whose time window includes now, one such entry is picked at random
 * and shown under a six-second countdown with a skip label, and tapping the image opens a user
 * page, a web page or a live room. Otherwise the screen moves on after three seconds. The
 * hasClicked flag is shared by the tap handlers, onResume and the login result, so a return to
 * this screen after a tap goes straight to the main screen. initData also registers push, merges
 * older draft files into the cached draft list, and encrypts animation files once per install off
 * the main thread.
 */
package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.DownloadedResources;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.StoragePaths;

import com.qiushibaike.statsdk.StatsAgent;

public class SplashActivity extends BaseActivity {
    public static final int REQUEST_CODE_LOGIN = 1001;

    /**
     * Used as the full wait when no open-screen image is shown, and added to three seconds to give
     * the six-second countdown.
     */
    private final static long DELAY = 3000;

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    /**
     * Set by a tap on the skip label or the image. onResume then navigates at once, and a login
     * result clears it.
     */
    private boolean hasClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already true during the base class setup; finish()
        // clears it again.
        AppHelper.isTopSplashActivity = true;
        super.onCreate(savedInstanceState);
    }

    private void toMainActivity(long delay) {
        // Defaults to true, so an account that was logged out when the start page was first chosen
        // keeps reporting the start-page event on every launch.
        boolean isOverAppStartWithRedirectEvent = PreferenceUtils.instance().getBoolean("start_page_stat", true);
        int startPageIndex = PreferenceUtils.instance().getInt("start_page_index", 0);
        // An index of 0 means no start page has been chosen yet, so this block runs only until an
        // index is stored.
        if (startPageIndex == 0) {
            if (AppHelper.isLogin()) {
                // A user already logged in on the first choice is excluded from the start-page
                // event from now on, including this launch.
                PreferenceUtils.instance().putBoolean("start_page_stat", false);
                isOverAppStartWithRedirectEvent = false;
            } else {
                PreferenceUtils.instance().putBoolean("start_page_stat", true);
            }
            // Picks 1 or 2 from the clock's parity. For example, a millisecond value ending in 7
            // gives 7 % 2 + 1 = 2.
            startPageIndex = (int) (System.currentTimeMillis() % 2 + 1);
            PreferenceUtils.instance().putInt("start_page_index", startPageIndex);
        }
        if (isOverAppStartWithRedirectEvent) {
            StatsAgent.onEvent(this, "remix_start_page", DeviceUtils.getDeviceId(), String.valueOf(startPageIndex),
                    DeviceUtils.getChannel(), "");
            // Sends the event right away instead of waiting for a later batch.
            StatsAgent.forceReport(this);
        }

        // Decided before the post, so the login state at call time picks the target. Only index 1
        // with no login goes to the login page.
        final boolean toLoginPage = !AppHelper.isLogin() && startPageIndex == 1;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toLoginPage) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    // Started for a result and without finish(), so this screen stays to receive
                    // the outcome in onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, delay);
    }

    private CountDownTimer timer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    private TextView tvIgnore;

    @Override
    protected void initView() {
        tvIgnore = (TextView) $(R.id.tv_ignore);

        SimpleDraweeView ivScreen = (SimpleDraweeView) findViewById(R.id.iv_screen);
        //加载启动闪屏
        JSONArray cacheData = AppController.getInstance().getACache().getAsJSONArray("openScreen");
        List<JSONObject> openScreen = new ArrayList<>();
        if (cacheData != null && cacheData.length() > 0) {
            for (int i = 0; i < cacheData.length(); i++) {
                JSONObject aRoot = (JSONObject) cacheData.opt(i);

                // invalidScreen returns true when now lies inside the entry's window, so only
                // current entries are kept.
                boolean valid = invalidScreen(aRoot.optString("online_time"), aRoot.optString("offline_time"));

                if (valid) {
                    openScreen.add(aRoot);
                }
            }
        }

        if (openScreen.size() > 0) {
            // Picks uniformly among the current entries. With three entries, nextInt(3) gives 0, 1
            // or 2.
            final JSONObject screen = openScreen.get(new Random().nextInt(openScreen.size()));
            AppServices.getInstance().getImageProvider().loadImage(ivScreen, screen.optString("url"));
            tvIgnore.setVisibility(View.VISIBLE);

            // 1000 * 3 + 3000 = 6000 ms, ticking once a second.
            long millis = 1000 * 3 + DELAY;
            timer = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long l) {
                    // Integer division truncates, so 5400 ms left shows as "5s".
                    tvIgnore.setText(l / 1000 + "s | " + getString(R.string.screen_ignore));
                }

                @Override
                public void onFinish() {
                    tvIgnore.setText(0 + "s" + " | " + getString(R.string.screen_ignore));
                    // The countdown has already used up the wait, so navigation is posted with no
                    // further delay.
                    toMainActivity(0);
                }
            };
            timer.start();
            tvIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasClicked = true;
                    toMainActivity(0);
                    // Cancelling stops onFinish from navigating a second time.
                    timer.cancel();
                }
            });

            final String type = screen.optString("redirect_type");
            // optLong and optInt give 0 when the field is missing.
            final long redirect_id = screen.optLong("redirect_id");
            final int redirect_source = screen.optInt("redirect_source");
            ivScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timer.cancel();
                    // Flagged so that coming back from the opened page resumes into the main
                    // screen. Any type other than user, web or live only stops the countdown.
                    hasClicked = true;
                    if (type.equals("user")) {
                        redirectToUserPage(screen);
                    } else if (type.equals("web")) {
                        redirectToWeb(screen);
                    } else if (type.equals("live")) {
                        // Asks whether the creator is live now. Status 0 or a failed request opens
                        // the user page; any other status enters the live room.
                        HttpClient.getInstance().get(ApiUrls.GET_LIVE, new JsonHttpCallback() {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("creator_id", Long.toString(redirect_id));
                                params.put("creator_source", Long.toString(redirect_source));
                                return params;
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                if (response.optInt("status") == 0) {
                                    //主播离线
                                    redirectToUserPage(screen);
                                } else {
                                    //主播正在直播，则进入直播间
                                    redirectToLiveRoom(redirect_id, redirect_source);
                                }
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                redirectToUserPage(screen);
                            }
                        }, "get_live", true);
                    }
                }
            });

        } else {
            tvIgnore.setVisibility(View.GONE);
            // No current open-screen entry, so the screen waits the plain three seconds.
            toMainActivity(DELAY);
        }

        // A channel name containing this tag shows an extra notice view; every other channel hides
        // it.
        if (DeviceUtils.getChannel().contains("oppo")) {
            findViewById(R.id.tv_oppo_spec).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_oppo_spec).setVisibility(View.GONE);
        }
    }

    private void redirectToWeb(JSONObject obj) {
        WebActivity.launch(getActivity(), obj.optString("redirect_url"));
    }

    private void redirectToLiveRoom(final long redirect_id, final int redirect_source) {
        AppServices.getInstance().getUserInfoProvider().toLive(getActivity(), String.valueOf(redirect_id), redirect_source);
    }

    private void redirectToUserPage(JSONObject obj) {
        User user = new User();
        // optString returns an empty string for a missing field, so a missing or non-numeric value
        // makes these parse calls throw.
        user.id = Long.parseLong(obj.optString("platform_id"));
        user.origin = Integer.parseInt(obj.optString("redirect_source"));
        user.origin_id = Long.parseLong(obj.optString("redirect_id"));

        AppServices.getInstance().getUserInfoProvider().toUserPage(this, user);
    }

    @Override
    protected void initData() {
        // Posted so it runs on the main thread only after the current lifecycle callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Registers with this push service only when the device should not use the system
                // vendor push.
                if (!MiPushClient.shouldUseMIUIPush(getActivity())) {
                    String channel = DeviceUtils.getChannel();
                    PushSdkApi.register(AppController.getAppContext(), 1531993815, channel, DeviceUtils.getAppVersion());
                    Logger.d("push register");
                }

                try {
                    copyDraftsToDICM();
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });

        AppServices.getInstance().loadConfig();

        // Skipped on low-spec devices. The work runs on the shared AsyncTask pool to keep file I/O
        // off the main thread.
        if (!AppServices.getInstance().isLowSpecificationDevice()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    encryptAnimation();
                }
            });
        }
    }

    private void copyDraftsToDICM() {
        // Without mounted external storage the merge is skipped and both legacy files stay in
        // place.
        if (!StorageUtils.isSDCardMounted()) {
            return;
        }
        String sdDraftCachePath = StoragePaths.getRoot() + "/Draft/Cache/";
        String sdAppDraftCachePath = getCacheDir() + "/Draft";

        List<Video> sdItems = null;
        List<Video> sdAppItems = null;
        // Both legacy stores use the decimal hashCode of "draft" as the file name.
        String fileName = "" + "draft".hashCode();

        File sdDraftFile = new File(sdDraftCachePath, fileName);
        if (sdDraftFile.exists() && sdDraftFile.length() > 0) {
            sdItems = readDraftData(sdDraftFile);
            // The file is deleted right after reading, even when parsing failed, so each legacy
            // file is merged at most once.
            sdDraftFile.delete();
        }

        File sdAppDraftFile = new File(sdAppDraftCachePath, fileName);
        if (sdAppDraftFile.exists() && sdAppDraftFile.length() > 0) {
            sdAppItems = readDraftData(sdAppDraftFile);
            sdAppDraftFile.delete();
        }

        FeedResponse response = AppController.getInstance().getCachedDraftVideos();
        if (response == null) {
            response = new FeedResponse();
        }
        if (response.feeds == null) {
            response.feeds = new ArrayList<Video>();
        }

        // Appends to the cached list in place: external-storage drafts first, then app-cache
        // drafts. Nulls and items already present by equals are skipped.
        List<Video> dicmItems = response.feeds;
        if (sdItems != null && sdItems.size() > 0) {
            for (Video video : sdItems) {
                if (video != null && !dicmItems.contains(video)) {
                    dicmItems.add(video);
                }
            }
        }

        if (sdAppItems != null && sdAppItems.size() > 0) {
            for (Video video : sdAppItems) {
                if (video != null && !dicmItems.contains(video)) {
                    dicmItems.add(video);
                }
            }
        }
        // Saved even when neither file existed, which also stores the empty list built above when
        // the cache was null.
        AppController.getInstance().saveVideosToDraftCache(response);
    }

    private List<Video> readDraftData(File file) {
        try {
            // Any read or parse exception is logged and gives null, the same as a null response.
            FeedResponse response = AppController.fromJson(FileUtils.getContent(file), FeedResponse.class);
            if (response != null) {
                return response.feeds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a tap sent the user to another page, coming back here goes straight to the main
        // screen with no delay.
        if (hasClicked) {
            toMainActivity(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are consumed, so this screen cannot be dismissed by key.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared on every exit path, because each route away from this screen ends in finish().
        AppHelper.isTopSplashActivity = false;
        overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the user is now logged in, so toMainActivity picks the main
        // screen. A cancelled login goes on to finish() without it.
        if (requestCode == REQUEST_CODE_LOGIN) {
            // The tap that led here is answered; the resume that follows must not navigate again.
            hasClicked = false;
            if (resultCode == Activity.RESULT_OK) {
                toMainActivity(0);
            }
        }
        // Runs for any request code or result, so this screen always closes once a result arrives.
        finish();
    }

    public static boolean invalidScreen(String online_time, String offline_time) {
        boolean valid = false;
        // Parsed in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date begin_date = formatter.parse(online_time);
            Date end_date = formatter.parse(offline_time);
            long now = System.currentTimeMillis();
            // Both bounds are inclusive, so now equal to either one counts as inside. A parse
            // failure leaves the result false.
            valid = now <= end_date.getTime() && now >= begin_date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return valid;
    }

    private void encryptAnimation() {
        // A one-shot flag that defaults to true, so this runs once per install.
        if (PreferenceUtils.instance().getBoolean("qsbk.app.remix.encrypt_animation", true)) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/Remix/.Animation/");
            // list() gives null when the directory does not exist, and then nothing is encrypted.
            String[] animations = dir.list();
            if (animations != null) {
                for (String animation : animations) {
                    DownloadedResources.encrypt(Environment.getExternalStorageDirectory() +
                            "/Remix/.Animation/" + animation);
                }
            }
            // Cleared even when there was nothing to encrypt, so the directory is never checked
            // again.
            PreferenceUtils.instance().putBoolean("qsbk.app.remix.encrypt_animation", false);
        }
    }
}

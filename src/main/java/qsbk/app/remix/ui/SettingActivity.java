/*
 * Builds and drives the settings screen, which shows cache size, the version line, the
 * traffic-saving switch, the phone-binding state, real-name auth state and logout. initView looks
 * up and wires the views, and initData fills them once, partly on a background thread and partly
 * through HTTP callbacks. onResume refreshes the parts that depend on login state. onClick
 * dispatches taps by view id. onActivityResult refreshes auth and binding info when the screens
 * started from here return. The auth label reads the shared User from AccountManager, and the
 * phone-bind tip dot reads the "click_phone_bind" preference that the bind-status callback writes.
 */
package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;

import java.io.File;

import qsbk.app.core.model.User;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PackageUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SwitchButton;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.ui.auth.AuthAuditActivity;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthFailTimeLimitActivity;
import qsbk.app.remix.ui.auth.AuthNoticeActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.mobilebind.MobileBindActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SettingActivity.class.getSimpleName();
    private TextView mCheckUpdate;
    private TextView tvClearCache;
    private TextView mClearCache;
    private TextView mSaveTrafficMode;
    private TextView mLogout;
    private TextView tvVersion;
    private TextView tvLiveSpecification;
    private TextView tvBlacklist;
    private SwitchButton swbSaveTrafficMode;
    private TextView tvGrade;
    private FrameLayout fl_save_traffic;
    /**
     * Small dot shown beside the update entry only when the "update" preference is true (its
     * default).
     */
    private ImageView iv_new_update;

    private long size = 0;
    private ImageView ivIcon;
    /**
     * Tap counter for the hidden entry to NetworkConfigActivity; it is reset by a gap of more than
     * 500 ms between taps or by a run longer than 5 s.
     */
    private int iconClickTimes = 0;
    private long iconLastClickTime = 0;
    private long iconStartClickTime = 0;

    private TextView tvAccountManage;
    private RelativeLayout rl_auth;
    private TextView tv_auth;

    /**
     * Cached copy of the account's User, reloaded in onResume and after an auth request; the auth
     * row's click handler reads its code field.
     */
    private User mUser;

    /**
     * Request code for AccountManageActivity; onActivityResult handles it the same way as the
     * login request code 1001.
     */
    private int REQUEST_ACCOUNT_SWITCH = 1200;

    private RelativeLayout rlMobileBind;
    private TextView tv_mobile;
    private ImageView new_video_tips;
    /**
     * Request code for MobileBindActivity; the bound phone number comes back in the "phone" extra.
     */
    private int REQUEST_MOBILE_BIND = 1201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the screen underneath show through while Slidr's
        // swipe-to-dismiss drags this activity away.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.setting));
        mCheckUpdate = (TextView) findViewById(R.id.tv_check_update);
        tvClearCache = (TextView) findViewById(R.id.tv_cache);
        mClearCache = (TextView) findViewById(R.id.tv_clear_cache);
        mSaveTrafficMode = (TextView) findViewById(R.id.tv_save_traffic_mode);
        swbSaveTrafficMode = (SwitchButton) findViewById(R.id.iv_save_traffic_mode);
        mLogout = (TextView) findViewById(R.id.tv_logout);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvLiveSpecification = (TextView) findViewById(R.id.tv_live_specification);
        tvBlacklist = (TextView) findViewById(R.id.tv_blacklist);
        tvGrade = (TextView) findViewById(R.id.tv_grade);
        fl_save_traffic = (FrameLayout) findViewById(R.id.fl_save_traffic);
        iv_new_update = $(R.id.iv_new_update);
        ivIcon = $(R.id.icon);
        tvAccountManage = $(R.id.tv_account_manage);
        rl_auth = $(R.id.rl_auth);
        tv_auth = $(R.id.tv_auth);
        rlMobileBind = $(R.id.rl_mobile_bind);
        new_video_tips = $(R.id.new_video_tips);

        mCheckUpdate.setOnClickListener(this);
        mClearCache.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        tvLiveSpecification.setOnClickListener(this);
        tvBlacklist.setOnClickListener(this);
        tvGrade.setOnClickListener(this);
        fl_save_traffic.setOnClickListener(this);
        ivIcon.setOnClickListener(this);
        rl_auth.setOnClickListener(this);

        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //长按版本号,将详细版本号保存到剪切板
                AppServices.copyToClipboard(getActivity(), tvVersion.getText().toString());
                return true;
            }
        });

        tvAccountManage.setOnClickListener(this);

        // On the channel that AppHelper.isGoogleChannel reports, the whole check-update row is
        // hidden, not just its text.
        if (AppHelper.isGoogleChannel()) {
            findViewById(R.id.rl_check_update).setVisibility(View.GONE);
        }
        mUser = AccountManager.getInstance().getUser();
        if (!PackageUtils.isPackageRemix(this)) {
            // Outside the remix package, a fixed word in the grade label's text is replaced with
            // "APP".
            tvGrade.setText(tvGrade.getText().toString().replace("热猫", "APP"));
        }
        // The row gets its own listener instead of going through onClick; requestMobileBindInfo
        // later makes it unclickable once a number is bound.
        rlMobileBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, MobileBindActivity.class);
                startActivityForResult(intent, REQUEST_MOBILE_BIND);
            }
        });
        tv_mobile = $(R.id.tv_mobile);
    }

    @Override
    protected void initData() {
        // Walking the four cache folders can be slow, so the size is summed off the UI thread and
        // posted back through mHandler to set the label.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long size = caculateSize(getCacheDir().getAbsolutePath()) +
                        caculateSize(StoragePaths.getVideoRoot()) +
                        caculateSize(StoragePaths.getMusicRoot()) +
                        caculateSize(StoragePaths.getImageCacheDir());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Bytes become megabytes with two digits, e.g. 3,670,016 bytes / 1024 /
                        // 1024 = 3.5, which is passed to AppHelper.formatDigit with 2 and shown
                        // with " M".
                        tvClearCache.setText(AppHelper.formatDigit(size / 1024f / 1024f, 2) + " M");
                    }
                });
            }
        }).start();

        // Builds the long-pressable version text, e.g. version "1.0" code 10 gives "1.0(Build
        // 10)", then a new line with build time, device id, "_", user id, "_", a protocol tag, "_"
        // and the channel.
        String version = DeviceUtils.getAppVersion() + "(Build " + DeviceUtils.getAPPVersionCode() + ")";
        String buildTime = DeviceUtils.getBuildTime();
        String channel = DeviceUtils.getChannel();
        StringBuffer sb = new StringBuffer();
        sb.append(version);
        sb.append("\n").append(buildTime).append(DeviceUtils.getDeviceId()).append("_").append(AccountManager.getInstance().getUserId());
        // The tag is "H" when the "live_play_protocol" preference equals "hdl" ignoring case, or
        // is absent since "hdl" is the default; any other value gives "R".
        String livePlayProtocolTag = "hdl".equalsIgnoreCase( PreferenceUtils.instance().getString("live_play_protocol", "hdl")) ? "H" : "R" ;
        sb.append("_").append(livePlayProtocolTag).append("_").append(channel);
        tvVersion.setText(getString(R.string.setting_version, sb.toString()));

        // Traffic saving defaults to on; each toggle of the switch writes the new state straight
        // back to the same preference key.
        boolean enableSaveTraffic = PreferenceUtils.instance().getBoolean("save_traffic_mode", true);
        swbSaveTrafficMode.init(enableSaveTraffic);
        swbSaveTrafficMode.setTriggerListener(new SwitchButton.TriggerListener() {
            @Override
            public void on() {
                PreferenceUtils.instance().putBoolean("save_traffic_mode", true);
                ToastUtils.Short(getString(R.string.setting_saving_mode_hint));
            }

            @Override
            public void off() {
                PreferenceUtils.instance().putBoolean("save_traffic_mode", false);
                ToastUtils.Short(getString(R.string.setting_autoplay));
            }
        });

        if(PreferenceUtils.instance().getBoolean("update", true)){
            iv_new_update.setVisibility(View.VISIBLE);
        }
        // Logged in: auth info is fetched without redirect so only the label updates. Logged out:
        // the account and auth rows are hidden.
        if(AccountManager.getInstance().isLogin()){
            loadAuthInfo(false);
        }else {
            tvAccountManage.setVisibility(View.GONE);
            rl_auth.setVisibility(View.GONE);
        }

        requestMobileBindInfo();
    }

    /**
     * Asks the server for the phone-binding state when the user is logged in, and hides the
     * binding row otherwise. The callback touches the views directly, so it relies on HttpClient
     * delivering onSuccess on the UI thread.
     */
    private void requestMobileBindInfo() {
        if(AppServices.getInstance().getUserInfoProvider().isLogin()) {
            HttpClient.getInstance().get(ApiUrls.MOBILE_PHONE_BIND_STATUS, new RequestCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    int code = response.getSimpleDataInt("code");
                    // With code 0 and a non-empty phone, the row shows the number in 12sp, stops
                    // taking taps and stores "click_phone_bind" so onResume keeps the tip dot
                    // hidden. Code 0 with an empty phone changes nothing. Any other code shows the
                    // not-bound text in 15sp.
                    if (code == 0) {
                        String phone = response.getSimpleDataStr("phone");
                        if (!TextUtils.isEmpty(phone)) {
                            tv_mobile.setText(getString(R.string.mobile_has_bind, phone));
                            tv_mobile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            rlMobileBind.setClickable(false);
                            PreferenceUtils.instance().putBoolean("click_phone_bind", true);
                            new_video_tips.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        tv_mobile.setText(R.string.mobile_not_bind);
                        tv_mobile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    }
                }
            });
        } else {
            rlMobileBind.setVisibility(View.GONE);
        }
    }

    /**
     * Recursively sums file sizes under path in bytes. It returns 0 for an empty path, when
     * StorageUtils reports no mounted SD card (even for the internal cache dir), or when the path
     * is missing or not a directory.
     */
    protected long caculateSize(String path) {
        long memory = 0;
        if (TextUtils.isEmpty(path) || !StorageUtils.isSDCardMounted()) {
            return 0;
        }
        File floder = new File(path);
        if (!floder.exists() || !floder.isDirectory()) {
            return 0;
        }
        // listFiles returns null on an I/O error or when access is denied; that case and an empty
        // folder both leave the total at 0.
        File[] childFiles = floder.listFiles();
        if (childFiles != null && childFiles.length > 0) {
            int length = childFiles.length;
            for (int i = 0; i < length; i++) {
                File childFile = childFiles[i];
                if (childFile != null && childFile.exists()) {
                    // Subdirectories recurse through this same method, so nested files are
                    // counted; only plain files add their length.
                    if (childFile.isDirectory()) {
                        memory += caculateSize(childFile.getAbsolutePath());
                    } else {
                        memory += childFile.length();
                    }
                    Logger.d(TAG, "path:" + childFile.getAbsolutePath());
                }
            }
        }
        return memory;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume so the button reads logout or login-now after returning from
        // the login flow.
        mLogout.setText(AppHelper.isLogin() ? getString(R.string.setting_logout) : getString(R.string.setting_login_now));

        mUser = AccountManager.getInstance().getUser();
        if(AccountManager.getInstance().isLogin()){
            tvAccountManage.setVisibility(View.VISIBLE);
            rl_auth.setVisibility(View.VISIBLE);
            updateAuthInfoUI();
        }else {
            tvAccountManage.setVisibility(View.GONE);
            rl_auth.setVisibility(View.GONE);
        }
        // The tip dot on the binding row stays visible until "click_phone_bind" has been stored by
        // a successful bind-status response.
        if(PreferenceUtils.instance().getBoolean("click_phone_bind", false)){
            new_video_tips.setVisibility(View.INVISIBLE);
        }else{
            new_video_tips.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_check_update:
                doCheckUpdate();
                break;
            case R.id.tv_clear_cache:
                // The label is zeroed at once and is not recalculated after deletion; the same
                // four folders that initData measured are deleted on a worker thread.
                tvClearCache.setText("0 M");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteDir(getCacheDir().getAbsolutePath());
                        FileUtils.deleteDir(StoragePaths.getVideoRoot());
                        FileUtils.deleteDir(StoragePaths.getMusicRoot());
                        FileUtils.deleteDir(StoragePaths.getImageCacheDir());

                        // Clears Fresco's image pipeline caches as well, since the folder deletion
                        // alone would leave Fresco's in-memory caches in place.
                        Fresco.getImagePipeline().clearCaches();
                        // Toasts must run on the main thread, so the success message is posted
                        // through mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.Short(R.string.setting_clear_cache_success);
                            }
                        });
                    }
                }).start();
                break;
            case R.id.tv_logout:     //退出登录
                if (AppHelper.isLogin()) {
                    toLogout();
                } else {
                    // Login is started with request code 1001, which onActivityResult treats like
                    // an account switch and uses to reload auth and binding info.
                    AppHelper.toLogin(SettingActivity.this, 1001);
                }
                break;
            case R.id.tv_live_specification:
                AppHelper.toLiveSpecification(getActivity());
                break;
            case R.id.tv_blacklist:
                if (!AppHelper.isLogin()) {
                    AppHelper.toLogin(this);
                } else {
                    startActivity(new Intent(this, BlacklistActivity.class));
                }
                break;
            case R.id.tv_grade:
                // Writes 100 to "openTimes" before AppHelper.doGrade runs.
                PreferenceUtils.instance().putInt("openTimes", 100);
                AppHelper.doGrade(this);
                break;
            case R.id.icon:
                // Trace from a fresh start: the first tap has iconLastClickTime 0, so the gap
                // check resets the count to 0. Each later tap within 500 ms of the previous one
                // counts from 1, and the tap where the count is 1 sets the start time. So eleven
                // quick taps open NetworkConfigActivity, provided the last ten fall within 5 s of
                // the second tap.
                long currentTimeMillis = System.currentTimeMillis();
                iconClickTimes++;
                if (iconClickTimes == 1) {
                    iconStartClickTime = currentTimeMillis;
                }
                if(currentTimeMillis - iconLastClickTime > 500 || currentTimeMillis - iconStartClickTime > 5 * 1000){
                    iconClickTimes = 0;
                }
                if(iconClickTimes >= 10){
                    iconClickTimes = 0;
                    startActivity(new Intent(this, NetworkConfigActivity.class));
                }
                // The last-tap time is updated after the checks, so the 500 ms gap is measured
                // against the previous tap rather than this one.
                iconLastClickTime = currentTimeMillis;
                break;
            case R.id.tv_account_manage:
                Intent intent = new Intent(this, AccountManageActivity.class);
                startActivityForResult(intent,REQUEST_ACCOUNT_SWITCH);
                break;
            case R.id.rl_auth:
                if(!AppServices.getInstance().getUserInfoProvider().isLogin()){
                    AppHelper.toLogin(getActivity());
                }else {
                    // Code 2 goes straight to the success page. Any other code first refreshes
                    // auth info and then lets loadAuthInfo pick the page from the fresh data.
                    if(mUser.code != 2){
                        loadAuthInfo(true);
                    }else{
                        startActivity(new Intent(getActivity(), AuthSuccessActivity.class));
                    }
                }

                break;
        }
    }

    private void doCheckUpdate() {
        AppHelper.checkVersionUpdate(this, false);
    }

    private void toLogout() {
        // The confirm button shows a progress dialog and posts the logout request. Local logout
        // runs from onFinished, not from a success handler.
        SimpleDialog.DialogBuilder builder = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                showSavingDialog(R.string.setting_logout_processing);
                HttpClient.getInstance().post(ApiUrls.LOGOUT, new RequestCallback() {
                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                        doLogout();
                    }
                }, "logout", true);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        String positiveAction = getString(R.string.setting_confirm);
        String message = getString(R.string.setting_logout_hint);
        // While a video upload is running, both the message and the confirm label switch to the
        // upload-warning strings.
        if (AppHelper.hasVideoUploading(this)) {
            positiveAction = getString(R.string.setting_logout_confirm);
            message = getString(R.string.setting_logout_hint_with_video_uploading);
        }
        builder.message(message)
                .positiveAction(positiveAction)
                .negativeAction(getString(R.string.setting_cancel));
        AppServices.showDialogFragment(this, builder);
    }

    private void doLogout() {
        AppHelper.doLogout();
        // RESULT_OK tells the activity that opened settings that a logout happened before this
        // screen closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fetches auth info through AppHelper and then either refreshes the label or, when isRedirect
     * is true, opens the page that matches the user's auth state. The callback does nothing if the
     * activity is gone or finishing.
     */
    private void loadAuthInfo(boolean isRedirect){
        AppHelper.requestAuthInfo(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null || getActivity().isFinishing()){
                    return;
                }
                if (isRedirect){
                    mUser = AccountManager.getInstance().getUser();
                    if(mUser != null){
                        Intent intent = null;
                        // The manual value is checked before code: manual 3 opens the audit page
                        // and manual 6 the manual-failure page, whatever the code. Otherwise codes
                        // 1 and 4 open the notice page with the AUTH_NOTICE link, 2 opens success
                        // and 5 the time-limit page.
                        if(mUser.manual == 3){
                            intent =  new Intent(getActivity(), AuthAuditActivity.class);
                        }else if(mUser.manual == 6){
                            intent = new Intent(getActivity(), AuthFailManualActivity.class);
                        }else{
                            switch (mUser.code){
                                case 1:
                                    intent = new Intent(getActivity(), AuthNoticeActivity.class);
                                    intent.putExtra("link", ApiUrls.AUTH_NOTICE);
                                    intent.putExtra("title", "实名认证须知");
                                    break;
                                case 2:
                                    intent = new Intent(getActivity(), AuthSuccessActivity.class);
                                    break;
                                case 4:
                                    intent = new Intent(getActivity(), AuthNoticeActivity.class);
                                    intent.putExtra("link", ApiUrls.AUTH_NOTICE);
                                    intent.putExtra("title", "实名认证须知");
                                    break;
                                case 5:
                                    intent = new Intent(getActivity(), AuthFailTimeLimitActivity.class);
                                    break;
                            }
                        }
                        // Codes not listed above leave intent null, so nothing opens. Pages that
                        // are opened use request code 1011, whose result refreshes the label.
                        if(intent != null){
                            startActivityForResult(intent, 1011);
                        }
                    }
                }else{
                   updateAuthInfoUI();
                }

            }
        });
    }

    /**
     * The order of checks sets the label's priority. code 2 wins first, then code 1, then manual
     * 3, and everything else reads as failed; for example code 1 with manual 3 shows the
     * not-verified text, not the in-review text.
     */
    private void updateAuthInfoUI(){

        if(AppServices.getInstance().getUserInfoProvider().isLogin()){
            User user = AccountManager.getInstance().getUser();
            if(user.code  == 2){
                tv_auth.setText("已认证");
            }else if(user.code == 1){
                tv_auth.setText("未认证");
            }else if(user.manual == 3){
                tv_auth.setText("认证中");
            }else{
                tv_auth.setText("认证未通过");
            }
        }else{
            tv_auth.setText("未认证");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "hotpatch: Null Pointer");
        // 1011 is the auth page request code from loadAuthInfo; the label is rebuilt from the
        // current User without another network call.
        if(requestCode == 1011){
            updateAuthInfoUI();
        }else if(requestCode == REQUEST_ACCOUNT_SWITCH || requestCode == 1001){
            // After login or an account switch, auth and binding info are fetched again for the
            // now-current account; if the user is still logged out, nothing changes.
            if(AccountManager.getInstance().isLogin()){
                loadAuthInfo(false);
                requestMobileBindInfo();
            }
        }else if(requestCode == REQUEST_MOBILE_BIND){
            // Only a successful bind that returns data updates the row. It uses the returned
            // "phone" extra, so no extra status request is needed, and it makes the row
            // unclickable like the server-driven path does.
            if(resultCode == RESULT_OK){
                if(data != null){
                    String phone = data.getStringExtra("phone");
                    tv_mobile.setText(getString(R.string.mobile_has_bind, phone));
                    tv_mobile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    rlMobileBind.setClickable(false);
                }
            }
        }
    }
}

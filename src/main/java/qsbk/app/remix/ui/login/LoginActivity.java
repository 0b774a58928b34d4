/*
 * Login screen that plays a looping background video and offers WeChat, Sina, QQ, Qiubai and
 * mobile entry points. The background video comes from the server, falling back to the last cached
 * URL. After a third-party authorisation, requestBind posts the SNS credentials to the sign-in
 * API. Success stores the account, refreshes game config and closes the screen. Error -214 instead
 * opens the signup screen with the SNS profile. Child screens started for registration, mobile
 * login or signup finish this screen with RESULT_OK when they succeed. Buttons are locked on tap
 * and unlocked on resume or focus.
 */
package qsbk.app.remix.ui.login;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;
import com.tencent.bugly.Bugly;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.GameConfigManager;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.ui.widget.MobileLoginDialog;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class LoginActivity extends BaseBindActivity implements View.OnClickListener {
    /**
     * Together with 0 for mobile login and REQUEST_CODE_INFO_COMPLETE, these are the request codes
     * onActivityResult treats as a finished login.
     */
    protected static final int REQUEST_CODE_REGISTER = 1;
    private static final int REQUEST_CODE_INFO_COMPLETE = 1000;
    private LinearLayout mLoginWechatLL;
    private LinearLayout mLoginSinaLL;
    private LinearLayout mLoginQQLL;
    private LinearLayout mLoginQiubaiLL;
    private TextView mRegisterTV;
    private VideoPlayerView mVideoPlayerView;
    private ImageView  iv_login_bg;
    /**
     * Used as the request tag for the background-video call.
     */
    private String TAG = getClass().getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Called from onCreate after the base setup. It makes the window background transparent,
     * attaches slide-to-close handling, and registers the inherited WeChat receiver for
     * "remix_login" broadcasts.
     */
    protected void init() {
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppHelper.getSlidrConfig());
        registerReceiver(mWechatReceiver, new IntentFilter("remix_login"));
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        setUp();

        // The register label is drawn underlined so it reads as a link.
        mRegisterTV = (TextView) findViewById(R.id.register);
        mRegisterTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mLoginWechatLL = (LinearLayout) findViewById(R.id.btn_wechat);
        mLoginSinaLL = (LinearLayout) findViewById(R.id.btn_sina);
        mLoginQQLL = (LinearLayout) findViewById(R.id.btn_qq);
        mLoginQiubaiLL= (LinearLayout) findViewById(R.id.btn_qiubai);
        mVideoPlayerView = (VideoPlayerView) $(R.id.video_player_view);
        iv_login_bg = (ImageView) $(R.id.iv_login_bg);

        mRegisterTV.setOnClickListener(this);
        mLoginWechatLL.setOnClickListener(this);
        mLoginSinaLL.setOnClickListener(this);
        mLoginQQLL.setOnClickListener(this);
        mLoginQiubaiLL.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        // The video is requested only when the player view exists. The player is set up as a
        // silent-looking background: no double-tap like, no clickable play button, autoplay and
        // looping.
        if (mVideoPlayerView!=null){
            mVideoPlayerView.setDoubleTapLike(false);//双击不需要点赞逻辑
            mVideoPlayerView.setPlayBtnClickable(false); //播放按钮不可点击
            mVideoPlayerView.setAutoPlay(true);//自动播放
            mVideoPlayerView.setLoop(true);


            mVideoPlayerView.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
                @Override
                public void onProgressUpdate(int progress, int duration) {

                }

                @Override
                public void onBufferingStart(int position, int total) {

                }

                // The static image iv_login_bg covers the player until buffering ends, so no black
                // frame shows before playback starts.
                @Override
                public void onBufferingEnd() {
                    //视频缓冲结束，去掉第一帧
                    iv_login_bg.setVisibility(View.GONE);
                }

                @Override
                public void onCompletion() {

                }

                @Override
                public void onUserPause(boolean pause) {

                }

                @Override
                public void hideProgress() {

                }
            });
            requestBackgroundVideo();//请求背景视频资源
        }
    }

    /**
     * On success with a non-empty video_url, the video plays and its URL is cached under
     * "login_page_video_url". An empty URL or a failed request falls back to the cached one. If
     * the reply has no "loginpagevideo" object, nothing is played and the static image stays.
     */
    private void requestBackgroundVideo(){

        HttpClient.getInstance().get(ApiUrls.LOGIN_PAGE_VIDEO, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject loginPageVideo_Response=response.parent.optJSONObject("loginpagevideo");
                if (loginPageVideo_Response!=null){
                    String loginPageVideo_ver = loginPageVideo_Response.optString("ver");
                    int loginPageVideo_id = loginPageVideo_Response.optInt("id");
                    String loginPageVideo_url = loginPageVideo_Response.optString("video_url");
                    if (!TextUtils.isEmpty(loginPageVideo_url)){
                        mVideoPlayerView.setVideoPath(loginPageVideo_url);
                        //缓存当前背景视频地址，用作网络错误时恢复显示
                        PreferenceUtils.instance().putString("login_page_video_url",loginPageVideo_url);
                    }else {
                        loadLastLoginBg();//加载最后的背景视频
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                loadLastLoginBg();//加载最后的背景视频
            }
        }, TAG, true);
    }

    private void loadLastLoginBg(){
        // The empty default means that, until one URL has been cached, a failed request leaves
        // only the static image.
        String lastVideoUrl = PreferenceUtils.instance().getString("login_page_video_url", "");
        if (!TextUtils.isEmpty(lastVideoUrl))
            mVideoPlayerView.setVideoPath(lastVideoUrl);
    }
    @Override
    protected void requestBind(final int type) {
        // The saving dialog appears only if the request is still running after 200 ms, so fast
        // replies never flash it. onFinished cancels the pending runnable, and the isFinishing
        // check avoids showing it on a closing screen.
        final Runnable showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showSavingDialog(R.string.login_processing);
                }
            }
        };
        mHandler.postDelayed(showDialogRunnable, 200);
        //记住默认分享平台
        switch (type) {
            case 1:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 2);
                break;
            case 2:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 3);
                break;
            case 3:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 5);
                break;
        }
        HttpClient.getInstance().post(ApiUrls.SIGNIN, new RequestCallback() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                // The Source header is "android_" followed by the device's system version string.
                header.put("Source", "android_" + DeviceUtils.getSystemVersion());
                return header;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("sns", sns);
                params.put("openid", openid);
                params.put("expires", Long.toString(expires));
                // The previous login's platform id, saved on each successful sign-in, is sent as
                // "pre" only when one exists.
                if (!TextUtils.isEmpty(PreferenceUtils.instance().getString("last_login_uid", ""))) {
                    params.put("pre", PreferenceUtils.instance().getString("last_login_uid", ""));
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Long(R.string.login_success);
                User user = response.getResponse("user", new TypeToken<User>() {
                });
                // The old account is cleared before the new user, token and signature are stored,
                // so no state from a previous login remains mixed in.
                AccountManager.getInstance().clearAccount(false);
                AccountManager.getInstance().setUser(user);
                AccountManager.getInstance().setToken(response.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));
                // The login is recorded with its token and type unless an entry already exists.
                LoginData.addNewLoginDataIfNotExists(new LoginData(user, response.getSimpleDataStr("token"), type));
                if (user != null) {
                    PreferenceUtils.instance().putString("last_login_uid", "" + user.getPlatformId());
                }
                toPushUserBind();
                GameConfigManager.instance().deleteConfigAndUpdate();
                setResult(RESULT_OK);
                // finish() is posted to the handler rather than called directly. It therefore runs
                // after this callback returns, once the recommended-follow screen has been started
                // and Bugly has been tagged.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                // For a brand-new account, the per-user "recommend_follow" flag is set and the
                // recommended-follow screen is opened.
                if (response.getSimpleDataBoolean("isnew")) {
                    PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", true);
                    Intent intent = new Intent(LoginActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);
                }
                Bugly.setUserId(getApplicationContext(), String.valueOf(AppServices.getInstance().getUserInfoProvider().getUserId()));
            }

            @Override
            public void onFinished() {
                mHandler.removeCallbacks(showDialogRunnable);
                hideSavingDialog();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Error -214 routes to the signup screen with the SNS profile instead of showing a
                // message.
                if (errCode == -214) {
                    toInfoComplete(type);
                } else {
                    showSnackbar(errMsg);
                }
            }
        }, "Third_Part_Login", true);
    }

    /**
     * For type 3, an avatar URL ending in "/40" has those three characters replaced by "/160". For
     * example, ".../abc/40" becomes ".../abc/160". The rewrite uses the type parameter, while the
     * "type" extra copies the inherited field.
     */
    private void toInfoComplete(int type) {
        String avatar = this.icon;
        //换成大尺寸头像
        if (type == 3 && !TextUtils.isEmpty(avatar) && avatar.endsWith("/40")) {
            avatar = avatar.substring(0, avatar.length() - 3) + "/160";
        }
        Intent intent = new Intent();
        intent.setClass(this, SnsSignupActivity.class);
        intent.putExtra("token", this.token);
        intent.putExtra("type", this.type);
        intent.putExtra("sns", this.sns);
        intent.putExtra("openid", this.openid);
        intent.putExtra("expires", this.expires);
        intent.putExtra("name", this.nickname);
        intent.putExtra("avatar", avatar);
        intent.putExtra("gender", this.gender);
        // SnsSignupActivity receives the SNS credentials and profile. Its RESULT_OK is handled in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_INFO_COMPLETE);
    }

    /**
     * Created on the first tap of the register label and reused for later taps.
     */
    private MobileLoginDialog mobileLoginDialog;
    @Override
    public void onClick(View v) {
        // The "preparing" dialog is shown for the SNS buttons but not for register or phone login,
        // which open a dialog or screen of their own. The buttons are locked against double taps
        // until onResume or onWindowFocusChanged unlocks them.
        if (v.getId() != R.id.register && v.getId() != R.id.phone_login) {
            showSavingDialog(getResources().getString(R.string.login_ready));
        }
        mRegisterTV.setClickable(false);
        mLoginWechatLL.setClickable(false);
        mLoginSinaLL.setClickable(false);
        mLoginQQLL.setClickable(false);
        // Declared final so the dialog listener can set the target screen on it.
        final Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_wechat:
                toBindWechat();
                break;
            case R.id.btn_qq:
                toBindQQ();
                break;
            case R.id.btn_sina:
                toBindSina();
                break;
            case R.id.btn_qiubai:
                toBindQiubai();
                break;
            case R.id.register:
                if (mobileLoginDialog == null) {
                    mobileLoginDialog = new MobileLoginDialog(this);
                    mobileLoginDialog.setListener(new MobileLoginDialog.MobileListener() {
                        @Override
                        public void onLogin() {
                            mobileLoginDialog.dismiss();
                            intent.setClass(LoginActivity.this, MobileLoginActivity.class);
                            // Request code 0 marks mobile login; onActivityResult finishes this
                            // screen when it succeeds.
                            startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onRegister() {
                            mobileLoginDialog.dismiss();
                            intent.setClass(LoginActivity.this, RegisterActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_REGISTER);
                        }

                        @Override
                        public void onCancel() {
                            mobileLoginDialog.dismiss();
                        }
                    });
                }
                mobileLoginDialog.show();
                break;
            default:
                // Any other view hides the dialog shown above, since no flow will close it.
                hideSavingDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSavingDialog();
        mRegisterTV.setClickable(true);
        mLoginWechatLL.setClickable(true);
        mLoginSinaLL.setClickable(true);
        mLoginQQLL.setClickable(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSavingDialog();
            mRegisterTV.setClickable(true);
            mLoginWechatLL.setClickable(true);
            mLoginSinaLL.setClickable(true);
            mLoginQQLL.setClickable(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from any of the three child flows is passed on to this screen's
        // caller, and this screen closes.
        if (requestCode == REQUEST_CODE_INFO_COMPLETE || requestCode == REQUEST_CODE_REGISTER || requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoPlayerView!=null){
            mVideoPlayerView.stop();
            mVideoPlayerView.release();
        }
    }
}

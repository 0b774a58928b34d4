/*
 * Base for screens that bind a third-party account: each provider flow (WeChat, Weibo, QQ, Qiubai)
 * fills the shared protected fields openid, token, expires, sns and type, then calls the abstract
 * requestBind with the matching BIND_ACCOUNT constant. WeChat hands back an authorization code
 * through a broadcast, which getWXToken exchanges for a token over HTTP. QQ, Weibo and Qiubai
 * results arrive through onActivityResult, which forwards them to each SDK handler created
 * earlier. initData builds the WeChat, Weibo and QQ items, and doBind dispatches on their
 * resultCode. Only some flows set nickname and icon, so those may keep values from an earlier
 * flow.
 */
package qsbk.app.remix.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.open.qiushibaike.com.QiubaiException;
import lib.open.qiushibaike.com.QiubaiApi;
import lib.open.qiushibaike.com.QiubaiAppConfig;
import lib.open.qiushibaike.com.QiubaiRequestTask;
import lib.open.qiushibaike.com.SsoAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.ui.share.SinaTokenStore;
import qsbk.app.remix.ui.share.config.QiubaiShareConfig;
import qsbk.app.remix.ui.share.config.WeiboConfig;
import qsbk.app.remix.ui.share.config.WechatConfig;

public abstract class BaseBindActivity extends BaseActivity {

    /**
     * FLAG values serve as LoginItem.resultCode for doBind, while BIND_ACCOUNT values, numerically
     * the same, are what requestBind receives.
     */
    public static final int FLAG_MOBILE = 0;
    public static final int FLAG_WECHAT = 1;
    public static final int FLAG_SINA = 2;
    public static final int FLAG_QQ = 3;
    public static final int FLAG_QSBK = 4;

    public static final int BIND_ACCOUNT_MOBILE = 0;
    public static final int BIND_ACCOUNT_WECHAT = 1;
    public static final int BIND_ACCOUNT_SINA = 2;
    public static final int BIND_ACCOUNT_QQ = 3;
    public static final int BIND_ACCOUNT_QSBK = 4;

    public static final String WX_STATE = "remix_login";
    /**
     * Filled by String.format in getWXToken: %1$s takes the WeChat app id, %2$s the app secret and
     * %3$s the code from the broadcast.
     */
    private static final String WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code";

    /**
     * Written by whichever provider flow finished last and read by subclasses in requestBind; type
     * is a string code ("3" WeChat, "1" QQ, "2" Weibo, "4" Qiubai) that differs from the
     * BIND_ACCOUNT numbers.
     */
    protected String nickname;
    protected String gender;
    protected String icon;
    protected long expires;
    protected String token;
    protected String openid;
    protected String type;
    protected String sns;
    protected LoginItem mAccountItems[];

    /**
     * This class never registers this receiver; the Throwable catch in onDestroy keeps
     * unregistering harmless when no subclass did. Only broadcasts carrying state WX_STATE and a
     * non-null code start the token exchange.
     */
    protected BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            String code = intent.getStringExtra("code");
            if (WX_STATE.equals(state) && code != null) {
                getWXToken(state, code);
            }
        }
    };

    /**
     * The background step joins all response lines into one string; on any error it returns
     * whatever was read, possibly "", which makes new JSONObject throw in onPostExecute and shows
     * the WeChat failure snackbar.
     */
    protected void getWXToken(String state, String code) {
        final String urlString = String.format(WX_ACCESS_TOKEN, WechatConfig.APP_ID, WechatConfig.APP_SECRET, code);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String accessToken = "";
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(5000);
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        accessToken += line;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    // getString and getLong throw JSONException when a key is missing, so
                    // requestBind runs only after all three values parsed.
                    JSONObject json = new JSONObject(s);
                    token = json.getString("access_token");
                    openid = json.getString("openid");
                    expires = json.getLong("expires_in");
                    sns = "wx";
                    type = "3";
                    requestBind(BIND_ACCOUNT_WECHAT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSnackbar(getResources().getString(R.string.login_authorize_wechat_fail));
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mWechatReceiver);
        } catch (Throwable ignored) {}

        super.onDestroy();
    }

    @Override
    protected void initData() {
        // Order fixes the on-screen list: WeChat, Weibo, QQ; no Qiubai item exists, so doBind
        // never reaches toBindQiubai. Subclasses can override the getLoginItem methods to change
        // icons.
        mAccountItems = new LoginItem[] {
                new LoginItem(getLoginItemWechat(), getResources().getString(R.string.login_wechat), FLAG_WECHAT),
                new LoginItem(getLoginItemSina(), getResources().getString(R.string.login_weibo), FLAG_SINA),
                new LoginItem(getLoginItemQQ(), getResources().getString(R.string.login_qq), FLAG_QQ)
        };
    }

    protected static class LoginItem {
        public final int resultCode;
        public final int iconResId;
        public final String title;

        public LoginItem(int icon, String item, int code) {
            iconResId = icon;
            title = item;
            resultCode = code;
        }
    }

    public int getLoginItemWechat(){
        return R.drawable.live_share_item_wechat;
    }

    public int getLoginItemQQ(){
        return R.drawable.live_share_item_qq;
    }

    public int getLoginItemSina(){
        return R.drawable.live_share_item_sina;
    }

    /**
     * Codes without a case, such as FLAG_MOBILE or FLAG_QSBK, do nothing.
     */
    protected void doBind(LoginItem item) {
        switch (item.resultCode) {
            case FLAG_WECHAT:
                toBindWechat();
                break;
            case FLAG_SINA:
                toBindSina();
                break;
            case FLAG_QQ:
                toBindQQ();
                break;
        }
    }

    /**
     * The IWXAPI is created and registered on every call; when WeChat is not installed the saving
     * dialog is hidden and the flow stops. The response arrives later through mWechatReceiver,
     * matched by WX_STATE.
     */
    protected void toBindWechat() {
        mWechat = WXAPIFactory.createWXAPI(this, WechatConfig.APP_ID);
        mWechat.registerApp(WechatConfig.APP_ID);
        if (!mWechat.isWXAppInstalled()) {
            hideSavingDialog();
            showSnackbar(getResources().getString(R.string.login_wechat_not_installed));
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = WX_STATE;
        mWechat.sendReq(req);
    }

    /**
     * The handler is kept in a field because onActivityResult must pass it the SSO result for
     * WeiboAuthCallback to run.
     */
    protected void toBindSina() {
        mSinAuthInfo = new AuthInfo(this, WeiboConfig.APP_KEY, WeiboConfig.REDIRECT_URL, WeiboConfig.SCOPE);
        mSinaSsoHandler = new SsoHandler(this, mSinAuthInfo);
        mSinaSsoHandler.authorize(new WeiboAuthCallback());
    }

    /**
     * The listener is stored so onActivityResult can hand QQ's result to handleLoginData; error
     * and cancel clear it, so later activity results are no longer routed to QQ.
     */
    protected void toBindQQ() {
        qqLoginListener = new IUiListener() {
            @Override
            public void onError(UiError e) {
                showSnackbar(getResources().getString(R.string.login_authorize_qq_fail));
                qqLoginListener = null;
            }

            @Override
            public void onComplete(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    Logger.d("QQ", "authorize complete");
                    openid = json.getString("openid");
                    token = json.getString("access_token");
                    expires = json.getLong("expires_in");
                    sns = "qq";
                    type = "1";
                    requestBind(BIND_ACCOUNT_QQ);
                } catch (Exception e) {
                    Logger.d("QQ", e.getMessage());
                    showSnackbar(getResources().getString(R.string.login_authorize_qq_fail) + ": " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                hideSavingDialog();
                showSnackbar(getResources().getString(R.string.login_user_cancel_authorize_qq));
                qqLoginListener = null;
            }
        };
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mTencent.login(this, "all", qqLoginListener);
    }

    /**
     * Works only through SSO; a successful authorization fetches the user's profile with the
     * returned token before binding, and an unsupported device just gets a toast and a hidden
     * dialog.
     */
    protected void toBindQiubai() {
        mQiubai = new QiubaiAppConfig(QiubaiShareConfig.APP_ID, "https://open.sdk.example/sdk/default.html", this);
        if (mQiubai.isSupportSSO()) {
            mQiubai.authorize(new SsoAuthListener() {
                @Override
                public void onComplete(JSONObject obj) {
                    Logger.d("Qiubai Auth success");
                    getQiubaiUserInfo(obj.optString("access_token"), obj.optString("open_id"), obj.optLong("expire_in"));
                }

                @Override
                public void onCancel() {
                    ToastUtils.Short(R.string.login_user_cancel_authorize_qiubai);
                }

                @Override
                public void onAuthException(QiubaiException e) {
                    ToastUtils.Short(e.getMsg());
                }
            });
        } else {
            ToastUtils.Short(R.string.login_qiubai_not_installed_or_not_support);
            hideSavingDialog();
        }
    }

    /**
     * result.first == 0 marks success; optString yields "" for a missing nick or icon, and the
     * dialog is hidden before requestBind. Any other code shows result.second in a toast and binds
     * nothing.
     */
    public void getQiubaiUserInfo(final String access_token, final String open_id, final long expire_in) {
        new QiubaiRequestTask() {

            @Override
            public String getJSONResp() throws IOException {
                return new QiubaiApi().getUserInfo(access_token, open_id);
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> result) {
                if (result.first == 0) {
                    JSONObject json = getJSONObj();
                    openid = open_id;
                    token = access_token;
                    expires = expire_in;
                    sns = "qb";
                    type = "4";
                    nickname = json.optString("nick");
                    icon = json.optString("icon");
                    hideSavingDialog();
                    requestBind(BIND_ACCOUNT_QSBK);
                } else {
                    ToastUtils.Short(getString(R.string.login_qiubai_request_user_info_error, result.second));
                }
            }
        }.run();
    }

    protected void toPushUserBind() {
        PushHelper.toBindPush(true);
    }

    /**
     * Called with a BIND_ACCOUNT constant once token, openid, expires, sns and type describe the
     * authorized account.
     */
    protected abstract void requestBind(int bindType);

    /*
     *  wechat
     */

    private IWXAPI mWechat;

    /*
     * sina weibo
     */

    private AuthInfo mSinAuthInfo;
    private SsoHandler mSinaSsoHandler;

    /*
     * tencent qq
     */
    private Tencent mTencent;
    private IUiListener qqLoginListener;

    /*
     *  qiubai
     */
    private QiubaiAppConfig mQiubai;

    /**
     * Every result is offered to each SDK that was set up, whatever the requestCode; each SDK
     * decides whether the result is its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mQiubai != null) {
            if (mQiubai.onActivityResult(requestCode, resultCode, data)) {

            }
        }

        if (mTencent != null && qqLoginListener != null) {
            mTencent.handleLoginData(data, qqLoginListener);
        }

        if (mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * The token is saved to SinaTokenStore only when the session is valid, yet binding proceeds
     * either way; a missing or non-numeric expires_in leaves expires at its previous value.
     */
    class WeiboAuthCallback implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                SinaTokenStore.writeAccessToken(getActivity(), accessToken);
            }
            token = values.getString("access_token");
            openid = values.getString("uid");
            try {
                expires = Long.parseLong(values.getString("expires_in"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            nickname = values.getString("userName");
            sns = "wb";
            type = "2";
            requestBind(BIND_ACCOUNT_SINA);
        }

        @Override
        public void onCancel() {
            hideSavingDialog();
            showSnackbar(getResources().getString(R.string.login_user_cancel_authorize_weibo));
        }

        @Override
        public void onWeiboException(WeiboException e) {
            showSnackbar(getResources().getString(R.string.login_authorize_weibo_fail));
        }
    }

}

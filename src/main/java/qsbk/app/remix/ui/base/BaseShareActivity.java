/*
 * Builds share requests for the current Share or CommonVideo and sends them to WeChat chat or
 * timeline, QQ, Qzone and Sina Weibo, for subclasses that set mShare, mVideo and mFrom before
 * calling a shareTo method. The getShare helpers derive the title, caption, link and text from
 * mShare and tag the link with a from value for each target. When mFrom is "web", the targets get
 * webpage content instead of video content. Each shareTo method stores its target in mShareType
 * and logs a click stat; SDK callbacks later reach notifyAndStatShare, which logs the same target
 * as a success. thumbBitmap, filled by getShareBitmapFromUrl, supplies the WeChat thumbnail and
 * the Weibo image.
 */
package qsbk.app.remix.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.StatsAgent;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.ui.share.ShareManager;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.share.SinaTokenStore;
import qsbk.app.remix.ui.share.ShareConstants.WeiboConfig;
import qsbk.app.remix.ui.share.ShareConstants.WechatConfig;

public abstract class BaseShareActivity extends BaseActivity implements IWeiboHandler.Response {
    /**
     * When mFrom equals this value, the share becomes webpage mode: webpage objects, the web
     * image, web stat ids and the share URL as article id.
     */
    public static final String WEB = "web";
    /**
     * Volatile because the image pipeline subscriber can write it from the thread that delivers
     * the decoded result, while the share methods read it from the UI thread.
     */
    protected volatile Bitmap thumbBitmap;
    protected Share mShare;
    protected CommonVideo mVideo;
    protected String mFrom;
    protected String mShareType;

    protected IWXAPI mWechat;
    protected IWeiboShareAPI mSinaWeiboShareAPI;
    protected Tencent mTencent;
    protected SsoHandler mSinaSsoHandler;
    protected AuthInfo mSinAuthInfo;

    protected ArrayList<ShareItem> mShareItems;
    private User mLoginUser;
    /**
     * Allows exactly one automatic retry of shareToSina after a Weibo authorization completes.
     */
    private boolean tryShareToSinaAgain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSinaWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WeiboConfig.APP_KEY);
        mSinaWeiboShareAPI.registerApp();
        // A non-null state means the activity was recreated, so any Weibo response carried by the
        // launching intent is handed to onResponse here.
        if (savedInstanceState != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
        mLoginUser = AppServices.getInstance().getUserInfoProvider().getUser();
        // An empty User keeps toStatShare from dereferencing null when no one is logged in.
        if (mLoginUser == null) {
            mLoginUser = new User();
        }
    }

    protected void getShareBitmapFromUrl(String url) {
        // Only fetches when no usable bitmap exists, so repeated calls reuse the first loaded
        // image.
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            ImageRequest request = ImageRequest.fromUri(url);
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline recycles its bitmap once this returns, so a copy is kept.
                    thumbBitmap = bitmap.copy(bitmap.getConfig(), false);
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            }, CallerThreadExecutor.getInstance());

            // The subscription is asynchronous, so this check usually runs before any result
            // arrives and sets the launcher icon; a later successful fetch replaces it with the
            // copied image.
            if (thumbBitmap == null) {
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
        }
    }

    protected String getShareUrl(String from) {
        String url = "";
        if (mShare != null && !TextUtils.isEmpty(mShare.url)) {
            url = mShare.url;
            url = url.indexOf("?") > 0 ? url + "&" : url + "?";
            return url + "from=" + from;
        }
        return url;
    }

    protected String getShareTitle() {
        if (mShare != null && !TextUtils.isEmpty(mShare.title)) {
            return mShare.title;
        }
        return getString(R.string.app_name);
    }

    protected String getShareCaption() {
        if (mShare != null && !TextUtils.isEmpty(mShare.caption)) {
            return mShare.caption;
        }
        return getString(R.string.app_name);
    }

    protected String getShareWbInfo() {
        if (mShare != null && !TextUtils.isEmpty(mShare.wb_info)) {
            return mShare.wb_info;
        }
        return "";
    }

    /**
     * With caption "Hi" and empty wb_info the result is "Hi【传送门：url】", with only wb_info it is
     * "wb_info：url", and with neither it is the bare URL.
     */
    protected String getShareText(String from) {
        if (mShare != null) {
            String url = getShareUrl(from);
            String shareText = "";

            if (!TextUtils.isEmpty(mShare.caption)) {
                if (TextUtils.isEmpty(mShare.wb_info)) {
                    // This writes into mShare itself, so later calls to getShareWbInfo also return
                    // the default label.
                    mShare.wb_info = "传送门";
                }
                shareText = mShare.caption + "【" + mShare.wb_info + "：" + url + "】";
            } else if (!TextUtils.isEmpty(mShare.wb_info)) {
                shareText += mShare.wb_info + "：" + url;
            } else {
                shareText = url;
            }

            return shareText;
        }
        return "";
    }

    protected String getSharePicUrl() {
        // In web mode the Share image is used; otherwise the video's pic_url, falling back to
        // thumbnail_url when pic_url is empty.
        return WEB.equals(mFrom) && mShare != null ? mShare.imageUrl : TextUtils.isEmpty(mVideo.pic_url) ? mVideo.thumbnail_url : mVideo.pic_url;
    }

    public void shareToWechat() {
        wechatShare(SendMessageToWX.Req.WXSceneSession);
        // The type is set after the request is handed off; if WeChat is missing, a click is still
        // logged with "wx".
        toSetShareType("wx");
    }

    public void shareToWechatTimeline() {
        wechatShare(SendMessageToWX.Req.WXSceneTimeline);
        toSetShareType("wxtl");
    }

    private void wechatShare(int scene) {
        // The API is created and registered on every call, so no earlier WeChat setup is needed.
        mWechat = WXAPIFactory.createWXAPI(this, WechatConfig.APP_ID);
        mWechat.registerApp(WechatConfig.APP_ID);
        if (mWechat.isWXAppInstalled()) {
            Bitmap thumb = createThumbBitmap(120);

            WXMediaMessage.IMediaObject mediaObject;
            // A scene of 1 tags the link "wxtl", and any other scene tags it "wx".
            String url = getShareUrl(scene == 1 ? "wxtl" : "wx");
            if (WEB.equals(mFrom)) {
                // 初始化一个WXWebpageObject对象
                mediaObject = new WXWebpageObject();
                ((WXWebpageObject) mediaObject).webpageUrl = url;

            } else {
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = url;
                mediaObject = video;
            }

            // 用WXMediaMessage对象包装上面的媒体对象
            WXMediaMessage msg = new WXMediaMessage(mediaObject);

            // In web mode both scenes use the caption as title; for videos the timeline scene uses
            // the caption and chat uses the title.
            msg.title = WEB.equals(mFrom) ? getShareCaption() : scene == 1 ? getShareCaption() : getShareTitle();
            msg.description = WEB.equals(mFrom) ? getShareWbInfo() : getShareCaption();

            // Falls back to the launcher icon when no 120px square could be made.
            msg.setThumbImage(thumb != null ? thumb : BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Any scene other than chat is sent as a timeline share.
            req.scene = scene == SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

            // 调用api接口发送数据到微信
            mWechat.sendReq(req);
        } else {
            showSnackbar(getString(R.string.login_wechat_not_installed));
        }
    }

    /**
     * 创建缩放和剪裁过的缩略图
     *
     * @param bitmapSize 收缩后的尺寸
     */

    private Bitmap createThumbBitmap(int bitmapSize) {
        // Returns null when thumbBitmap is missing or recycled, and callers must handle that case.
        Bitmap bitmap = null;
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            int w = thumbBitmap.getWidth(), h = thumbBitmap.getHeight();

            // Crops the centered square of the shorter side, e.g. 300x200 gives x = 50 and a
            // 200x200 crop, which is then scaled to bitmapSize on each side.
            if (h > w) {
                int y = (h - w) / 2;
                bitmap = Bitmap.createBitmap(thumbBitmap, 0, y, w, w);
            } else {
                int x = (w - h) / 2;
                bitmap = Bitmap.createBitmap(thumbBitmap, x, 0, h, h);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize, false);
        }

        return bitmap;
    }

    /**
     * Shared by QQ and Qzone shares and by onActivityResult, so both targets report results
     * through the same toasts and success stat.
     */
    private IUiListener mQQorQzoneShareUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            ToastUtils.Short(getString(R.string.share_user_cancel));
        }

        @Override
        public void onComplete(Object response) {
            notifyAndStatShare();
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtils.Short(R.string.share_fail);
        }
    };


    public void shareToQQ() {
        Bundle bundle = new Bundle();
        //这条分享消息被好友点击后的跳转URL。
        //分享的图片URL
        //分享的消息摘要
        //分享图片来源
        //分享的标题
        bundle.putInt("req_type", 1);
        // In web mode the caption is the title and wb_info is the summary; for videos the title
        // and caption fill these slots instead.
        bundle.putString("title", WEB.equals(mFrom) ? getShareCaption() : getShareTitle());
        bundle.putString("summary", WEB.equals(mFrom) ? getShareWbInfo() : getShareCaption());
        bundle.putString("imageUrl", getSharePicUrl());
        bundle.putString("targetUrl", getShareUrl("qq"));
        bundle.putString("appName", getString(R.string.app_name));
        // The Tencent instance is kept in a field so onActivityResult can route the QQ result back
        // to the listener.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseShareActivity.this);
        mTencent.shareToQQ(BaseShareActivity.this, bundle, mQQorQzoneShareUiListener);
        toSetShareType("qq");
    }

    public void shareToQzone() {
        String sharePicUrl = getSharePicUrl();
        ArrayList<String> shareImages = new ArrayList<>();
        // An empty picture URL gives an empty image list rather than a list holding an empty
        // string.
        if (!TextUtils.isEmpty(sharePicUrl)) {
            shareImages.add(sharePicUrl);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        //标题
        bundle.putString("title", WEB.equals(mFrom) ? getShareCaption() : getShareTitle());
        //摘要
        bundle.putString("summary", WEB.equals(mFrom) ? getShareWbInfo() : getShareCaption());
        // Qzone takes the image as a string list, unlike QQ, which takes a single URL.
        bundle.putStringArrayList("imageUrl", shareImages);
        //分享的URL
        bundle.putString("targetUrl", getShareUrl("qzone"));
        bundle.putString("appName", getString(R.string.app_name));
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseShareActivity.this);
        mTencent.shareToQzone(BaseShareActivity.this, bundle, mQQorQzoneShareUiListener);
        toSetShareType("qzone");
    }

    public void shareToSina() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        // The text carries the caption, wb_info label and a link tagged "wb", built by
        // getShareText.
        textObject.text = getShareText("wb");
        weiboMessage.textObject = textObject;

        ImageObject object = new ImageObject();
        // Uses whatever thumbBitmap holds at this moment, which may still be the launcher icon or
        // null.
        object.setImageObject(thumbBitmap);
        weiboMessage.imageObject = object;

        /**
         * 微博认证授权类。
         * @param activity 应用程序上下文环境
         * @param appKey   应用程序在微博开放平台上的 App Key
         */
        AuthInfo sinaAuthInfo = new AuthInfo(this, WeiboConfig.APP_KEY, WeiboConfig.REDIRECT_URL, WeiboConfig.SCOPE);
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();

        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        // The stored token is read from the application context so it persists across activities.
        request.multiMessage = weiboMessage;
        // 3. 已有有效的token则直接发送请求，否则先进行授权
        Oauth2AccessToken accessToken = SinaTokenStore.readAccessToken(this.getApplicationContext());
        // With a valid token the message is sent at once and the click is logged here; otherwise
        // authorization runs first, and the retry from SinaAuthListener sends the message and logs
        // the click.
        if (accessToken != null && accessToken.isSessionValid()) {
            String token = accessToken.getToken();
            mSinaWeiboShareAPI.sendRequest(this, request, sinaAuthInfo, token, new SinaAuthListener());
            toSetShareType("wb");
        } else {
            mSinAuthInfo = new AuthInfo(this, WeiboConfig.APP_KEY, WeiboConfig.REDIRECT_URL, WeiboConfig.SCOPE);
            // Kept in a field so onActivityResult can pass the authorization result to this
            // handler.
            mSinaSsoHandler = new SsoHandler(BaseShareActivity.this, mSinAuthInfo);
            mSinaSsoHandler.authorize(new SinaAuthListener());
        }
    }

    /**
     * mShareType must be set before the stat call, and it stays set so later success stats report
     * the same target.
     */
    protected void toSetShareType(String shareType) {
        mShareType = shareType;
        toStatShare();
    }

    protected void toStatShare() {
        toStatShare("click");
    }

    protected void toStatShare(String action) {
        if (mLoginUser == null) {
            mLoginUser = AppServices.getInstance().getUserInfoProvider().getUser();
            if (mLoginUser == null) {
                mLoginUser = new User();
            }
        }
        // The last argument joins the user's origin and origin id with an underscore; for the
        // placeholder User these are whatever an empty User returns.
        StatsAgent.onEvent(this, getShareStatEventId(), getShareArticleId(), mShareType, action, mLoginUser.getOrigin() + "_" + mLoginUser.getOriginId());
    }

    protected String getShareArticleId() {
        // Web shares use the video's share URL, live videos their stream_id and other videos their
        // numeric id; with no video the id is "0".
        return mVideo != null ? WEB.equals(mFrom) ? mVideo.share.url : mVideo.isLiveVideo() ? mVideo.stream_id : Long.toString(mVideo.id) : "0";
    }

    protected String getShareStatEventId() {
        // Checked in order: web, then "share_app", then live video, and share_video for everything
        // else, including a missing video.
        return WEB.equals(mFrom) ? "share_web" : "share_app".equals(mFrom) ? "share_app" : mVideo!=null && mVideo.isLiveVideo() ? "share_live" : "share_video";
    }

    /**
     * Empty hook that subclasses override to react to a share item tap.
     */
    protected void onShareItemClicked(int pos) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each SDK gets the result only once it has been used, so results from other requests are
        // ignored.
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQorQzoneShareUiListener);
        }
        if (mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // 0: 成功, 1: 取消, 2: 失败
        switch (baseResponse.errCode) {
            case 0:
                notifyAndStatShare();
                break;
            case 1:
                ToastUtils.Short(getString(R.string.share_user_cancel));
                break;
            case 2:
                ToastUtils.Short(R.string.share_fail);
                break;
        }
        // The activity closes after every Weibo response, including codes outside 0 to 2.
        onBackPressed();
    }


    protected void notifyAndStatShare() {
        ToastUtils.Short(R.string.share_success);

        // Only live shares notify ShareManager, passing the target stored in mShareType.
        if ("live".equals(mFrom)) {
            ShareManager.getInstance().notifyShareSuccess(mShareType);
        }

        toStatShare("success");
    }

    class SinaAuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
            // The token is saved before the retry so shareToSina finds it valid and sends
            // directly.
            SinaTokenStore.writeAccessToken(getApplicationContext(), newToken);
            if (tryShareToSinaAgain) {
                shareToSina();
                // The flag is cleared after the retry, so later authorizations only store the
                // token.
                tryShareToSinaAgain = false;
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onCancel() {

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Opens MainActivity when this was the last activity in the task, so closing the share
        // screen does not leave the app with nothing shown.
        if (isTaskRoot()) {
            Intent share = new Intent();
            share.setClass(getActivity(), MainActivity.class);
            share.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(share);
        }
    }
}

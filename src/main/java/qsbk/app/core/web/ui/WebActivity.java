/*
 * Hosts a web page in a QsbkWebView that is started with a link and an optional title, and lets
 * the page call native code. Each load sends device headers, plus login headers for allowed hosts.
 * Prompts starting with __native_call=> are accepted only from allowed hosts and routed to the
 * ExposeApi; they may also close the activity or mark it to close on the next back press. After
 * each page loads, injected script reads the page's share globals and passes them to a JavaScript
 * bridge that shows the share button. JsPlugin instances receive activity results through the
 * PluginHost methods, and cookies are cleared on destroy.
 */
package qsbk.app.core.web.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.qiushibaike.statsdk.StatsAgent;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.R;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppConstants;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.web.plugin.PluginManager;
import qsbk.app.core.web.api.ExposeApi;
import qsbk.app.core.web.callback.WebRequestCallback;
import qsbk.app.core.web.plugin.JsPlugin;

/**
 * 网页浏览页
 */
public class WebActivity extends BaseActivity implements PluginHost {

    protected QsbkWebView mWebView;

    private static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Set only after the WebView's onPause was invoked successfully, so onResume resumes it only
     * when it was actually paused.
     */
    private boolean isOnPause = false;

    /**
     * Starting URL from the intent. reloadUrl() reloads it, and the host check for login headers
     * is made against it.
     */
    protected String link = null;
    private String title = null;
    private ProgressBar progressBar;

    protected ImageButton mShareBtn;
    /**
     * Last complete share data sent by the page. It stays null until all four fields arrive, and
     * an incomplete later report keeps the previous value.
     */
    private Share mShareInfo;
    /**
     * Plugin that receives the next onActivityResult. It is replaced by whichever plugin last
     * started an activity or asked for focus.
     */
    private JsPlugin mPlugin;

    private SlidrInterface mSlidrInterface;

    public static void launch(Context context, String url) {
        launch(context, url, null);
    }

    /**
     * The extra keys link and title must match those read in initData. A null title leaves the
     * title to be set from the page.
     */
    public static void launch(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("link", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // The slide-to-close handle is kept so that onProgressChanged can lock it while a page
        // loads.
        mSlidrInterface = Slidr.attach(this, AppServices.getEdgeSlidrConfig());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_webview_activity;
    }

    @Override
    protected void initView() {
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mShareBtn = (ImageButton) findViewById(R.id.iv_action);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        mWebView = (QsbkWebView) findViewById(R.id.webview);


        // 添加插件
        mWebView.init(this, PluginManager.getInstance().getPluginMap());

        mWebView.setWebViewClient(getWebViewClient());

        //开启测试模式
        if (AppServices.getInstance().isTestOnlyChannel()) {
            // Remote debugging of page contents is switched on only for test-only channels, and
            // only on KitKat or later, where the API exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        final ExposeApi exposeApi = mWebView.getExposeApi();
        mWebView.setWebChromeClient(new QsbkWebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                boolean returnValue = false;
                // Native calls arrive as prompts whose text is the prefix followed by a JSON call,
                // for example __native_call=>{"method":"close"}. The JSON is read here only to
                // catch finish and close; the full call then goes to the ExposeApi.
                if (message.startsWith("__native_call=>")) {
                    // The check uses the URL of the page raising the prompt, so a page navigated
                    // to from an allowed host is still rejected if its own host is not allowed.
                    // Rejected prompts are cancelled, and true is returned either way so no dialog
                    // is shown.
                    if (isSupportedHost(url)) {
                        String callInfo = message.substring("__native_call=>".length());
                        String method = "";
                        try {
                            method = new JSONObject(callInfo).optString("method");
                            if ("finish".equals(method)) {//整个activity退出
                                // finish only sets a flag, so the next back press closes the
                                // activity instead of going back in history.
                                mActivityFinishFlag = true;
                            } else if ("close".equals(method)) {
                                // close finishes at once, but the call is still passed on to the
                                // ExposeApi below.
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exposeApi.callByCallInfo(callInfo);
                        result.confirm();
                    } else {
                        Logger.d("native call rejected from:" + url);
                        result.cancel();
                    }
                    returnValue = true;
                } else {
                    Logger.d("message.length:" + message.length());
                    returnValue = super.onJsPrompt(view, url, message, defaultValue, result);
                }
                return returnValue;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // When a load begins, for example progress 30 while the bar is hidden, the bar is
                // shown and slide-to-close is locked. At 100 the bar is hidden and slide-to-close
                // is unlocked again.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    mSlidrInterface.lock();
                }
                progressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mSlidrInterface.unlock();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        // The name must match the object that the script injected in onPageFinished calls.
        mWebView.addJavascriptInterface(new ShareInfoBridge(), "GetWebShareInfo");
    }

    @Override
    protected void initData() {
        Intent data = getIntent();
        if (data != null) {
            link = data.getStringExtra("link");
            title = data.getStringExtra("title");
        }
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
            // The share button starts hidden, and ShareInfoBridge shows it once a page supplies
            // full share data. mShareBtn is assigned in initView, which must have run before this.
            mShareBtn.setVisibility(View.GONE);
            mShareBtn.setImageResource(R.drawable.core_web_share);
            mShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mShareInfo != null) {
                        CommonVideo video = new CommonVideo();
                        video.share = mShareInfo;
                        video.thumbnail_url = mShareInfo.imageUrl;
                        // toShare takes a CommonVideo, so the share data and its image as
                        // thumbnail are set on an empty one.
                        AppServices.getInstance().getUserInfoProvider().toShare(getCurActivity(), video, "web");
                        User user = AppServices.getInstance().getUserInfoProvider().getUser();
                        // A logged-out user is replaced by an empty User so the stats event can
                        // still build its origin string.
                        if (user == null) {
                            user = new User();
                        }
                        StatsAgent.onEvent(getActivity(), "share_web", mShareInfo.url, "", "button", user.getOrigin() + "_"
                                + user.getOriginId());
                    }
                }
            });
        // An empty link makes loadUrl finish the activity.
        loadUrl(link);
    }

    protected WebViewClient getWebViewClient() {
        return new DefaultWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setTitle(view.getTitle());
                // Runs after every page finishes loading. Share globals the page lacks reach the
                // bridge as empty or undefined values, which the bridge ignores.
                mWebView.loadUrl("javascript:(function(){" +
                        "    var imgUrl = window.shareImg;" +
                        "    var title = window.shareTitle;" +
                        "    var content = window.shareContent;" +
                        "    var shareUrl = window.shareUrl;" +
                        "    GetWebShareInfo.onWebShareInfo(title, content, imgUrl, shareUrl);" +
                        "})()");

            }
        };
    }

    private boolean isSupportedHost() {
        return isSupportedHost(link);
    }

    private static boolean isSupportedHost(String urlString) {
        try {
            URL url = new URL(urlString);
            String host = url.getHost();
            // Allows only subdomains of the two sites, because each suffix starts with a dot. A
            // host equal to the bare domain, or a malformed URL, returns false.
            return host != null && (host.endsWith(".main-site.example") || host.endsWith(".second-site.example"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    protected void loadUrl(String url, Map<String, String> extraHeaders) {
        if (TextUtils.isEmpty(url)) {
            Logger.e("WebActivity", "url is empty!!!");
            finish();
            return;
        }
        if (extraHeaders == null) {
            // A null map is replaced with a new one; a map passed by the caller is filled in place
            // with the extra headers.
            extraHeaders = new HashMap<>();
        }
        extraHeaders.put("app_ver", DeviceUtils.getAppVersion());
        extraHeaders.put("device_info", DeviceUtils.getDeviceIdInfo());
        extraHeaders.put("model", android.os.Build.FINGERPRINT);
        // Login headers depend on the host of link, not on the url argument. A logged-in user who
        // started on an allowed host still sends them when any other URL is loaded through this
        // method.
        if (AppServices.getInstance().getUserInfoProvider().isLogin() && isSupportedHost()) {
            extraHeaders.put("qbtoken", AppServices.getInstance().getUserInfoProvider().getToken());
            extraHeaders.put("user_id", "" + AppServices.getInstance().getUserInfoProvider().getUserId());
            extraHeaders.put("source", "" + AppServices.getInstance().getUserInfoProvider().getUserOrigin());
            extraHeaders.put("app", "" + AppConstants.APP_FLAG);
        }
        mWebView.loadUrl(url, extraHeaders);
    }


    @SuppressLint("Override")
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mWebView != null) {
                // The WebView's onPause and onResume are called by reflection. Any failure is only
                // logged and leaves isOnPause unchanged.
                Method method = mWebView.getClass().getMethod("onPause");
                method.invoke(mWebView, (Object[]) null);
                isOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"NewApi", "Override"})
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (isOnPause) {
                if (mWebView != null) {
                    Method method = mWebView.getClass().getMethod("onResume");
                    method.invoke(mWebView, (Object[]) null);
                }
                isOnPause = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Cookies for every site are removed when the activity is destroyed, using the
        // asynchronous removeAllCookies on Lollipop and later and the older call before that.
        CookieSyncManager.createInstance(this);
        CookieManager instance = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance.removeAllCookies(null);
        } else {
            instance.removeAllCookie();
        }
        mWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Returns true only when a back key was consumed by going back in the page history. Any other
     * key, or an empty history, returns false.
     */
    public boolean onKeyDown(int keyCode) {
        boolean refreshMessage = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                refreshMessage = true;
            }
        }
        return refreshMessage;
    }


    @Override
    public void startActivityForResult(JsPlugin plugin, Intent intent, int requestCode) {
        // Remembers the plugin so the result of the activity it starts is forwarded to it.
        mPlugin = plugin;
        startActivityForResult(intent, requestCode);
    }

    private static final int SHARE_NO_LOGIN_REQUEST_CODE = 799;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 799 with RESULT_OK reloads the page now shown, with fresh headers from
        // loadUrl. Every result is still passed to the current plugin.
        if (requestCode == SHARE_NO_LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            loadUrl(mWebView.getUrl());
        }
        if (mPlugin != null) {
            mPlugin.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setFocusPlugin(JsPlugin plugin) {
        mPlugin = plugin;
    }

    public class ShareInfoBridge {
        @JavascriptInterface
        public void onWebShareInfo(String title, String wb_info, String imgUrl, String shareUrl) {
            // Empty values and the literal string undefined are both rejected. If any field fails,
            // mShareInfo keeps its earlier value.
            if (!TextUtils.isEmpty(title) && !"undefined".equals(title)
                    && !TextUtils.isEmpty(wb_info) && !"undefined".equals(wb_info)
                    && !TextUtils.isEmpty(imgUrl) && !"undefined".equals(imgUrl)
                    && !TextUtils.isEmpty(shareUrl) && !"undefined".equals(shareUrl)) {
                mShareInfo = new Share();
                mShareInfo.caption = title;
                mShareInfo.wb_info = wb_info;
                mShareInfo.imageUrl = imgUrl;
                mShareInfo.url = shareUrl;
            }
            // Bridge methods run off the UI thread, so the button visibility is changed through
            // mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mShareBtn.setVisibility(mShareInfo != null ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public Activity getCurActivity() {
        return this;
    }

    /**
     * Does nothing before the WebView is set up.
     */
    public void reqWeb(String jsTagId, String requestType, String data, WebRequestCallback reqCallback) {
        if (mWebView != null) {
            mWebView.reqWeb(jsTagId, requestType, data, reqCallback);
        }
    }

    /**
     * reload the current url
     */
    public void reloadUrl() {
        // Reloads the starting link, not the page currently shown.
        loadUrl(link);
    }

    /**
     * reload the specified url
     */
    public void reloadUrl(String url) {
        loadUrl(url);
    }

    /**
     * Returns the starting link rather than the WebView's current URL.
     */
    public String getUrl() {
        return link;
    }

    //用于关闭整个webview的activity
    private boolean mActivityFinishFlag = false;

    @Override
    public void onBackPressed() {
        // Goes back in the page history unless a page called finish or there is no history; in
        // either of those cases the activity closes.
        if (!mActivityFinishFlag && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}

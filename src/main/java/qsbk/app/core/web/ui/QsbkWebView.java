/*
 * Turns on JavaScript and DOM storage and builds a PluginManager and its ExposeApi in init. reqWeb
 * asks the page for data through evaluateJavascript, and onDestroy tears down the plugins and the
 * view.
 */
package qsbk.app.core.web.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.web.api.ExposeApi;
import qsbk.app.core.web.callback.WebRequestCallback;
import qsbk.app.core.web.plugin.JsPlugin;
import qsbk.app.core.web.plugin.PluginManager;

/**
 * The app's WebView: JavaScript on, and the JS plugins of init reachable from the page through
 * getExposeApi().
 */
public class QsbkWebView extends WebView {

    private PluginManager mPluginManager;
    private ExposeApi mExposeApi;

    public QsbkWebView(Context context) {
        super(context);
    }

    public QsbkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QsbkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(PluginHost host, Map<String, Class<? extends JsPlugin>> pluginMap) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mPluginManager = new PluginManager(host, this, pluginMap);
        mExposeApi = new ExposeApi(mPluginManager);
    }

    public ExposeApi getExposeApi() {
        return mExposeApi;
    }

    /**
     * Asks the page's window.__native_request(jsTagId, requestType, data) and hands its answer
     * to the callback.
     */
    public void reqWeb(String jsTagId, String requestType, String data, final WebRequestCallback callback) {
        // Every argument is quoted as a JS string literal. If the page has no __native_request,
        // the && short-circuits and the callback gets the string "null".
        String js = "window.__native_request && window.__native_request(" + JSONObject.quote(jsTagId) + ","
                + JSONObject.quote(requestType) + "," + JSONObject.quote(data) + ")";
        // evaluateJavascript hands the expression's value to the callback as a JSON-encoded string
        // on the main thread. A null callback is ignored.
        evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (callback != null) {
                    callback.onResult(value);
                }
            }
        });
    }

    /**
     * Ends the plugins and the page.
     */
    public void onDestroy() {
        if (mPluginManager != null) {
            // Plugins are ended first, while the view still exists. destroy comes last, and the
            // view must not be used after it.
            mPluginManager.onDestroy();
        }
        stopLoading();
        removeAllViews();
        destroy();
    }
}

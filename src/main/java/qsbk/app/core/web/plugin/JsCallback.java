/*
 * Builds a javascript: URL that calls the page's callback with a quoted id and a JSON result, and
 * loads it on the WebView's thread.
 */
package qsbk.app.core.web.plugin;

import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one call of the page: the page's window.__native_callback(callbackId, result) gets
 * {code, msg, data}, code 0 meaning success.
 */
public class JsCallback {

    private final WebView mWebView;
    private final String mCallbackId;

    public JsCallback(WebView webView, String callbackId) {
        mWebView = webView;
        mCallbackId = callbackId;
    }

    public void sendResult(int code, String msg, String data) {
        // Without a WebView or a callback id there is no one to answer, so the call does nothing.
        if (mWebView == null || TextUtils.isEmpty(mCallbackId)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
            // org.json's put drops the key when the value is null, so a null msg or data is absent
            // from the object. data goes in as a string, so the page gets it as a JSON string and
            // not a nested object.
            result.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSONObject.quote makes the id a valid JS string literal. The && guard stops a page
        // without __native_callback from throwing.
        final String js = "javascript:window.__native_callback && window.__native_callback("
                + JSONObject.quote(mCallbackId) + "," + result.toString() + ")";
        // Posted because loadUrl has to run on the WebView's thread, and sendResult may be called
        // from elsewhere.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }
}

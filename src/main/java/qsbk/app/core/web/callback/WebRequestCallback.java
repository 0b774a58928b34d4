/*
 * Receives reqWeb's answer as the string evaluateJavascript delivers.
 */
package qsbk.app.core.web.callback;

/**
 * Receives the page's answer to a request sent with QsbkWebView.reqWeb.
 */
public interface WebRequestCallback {

    void onResult(String result);
}

/*
 * Routes link clicks inside a WebView. URLs whose path ends in .apk go to the system as a view
 * intent, http and https links load in the same WebView, and any other scheme is offered to an
 * external app. SSL errors cancel the load, and the remaining callbacks only defer to the base
 * class.
 */
package qsbk.app.core.web.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.utils.Logger;

public class DefaultWebViewClient extends WebViewClient {
    /**
     * Opens the URL in its original case with ACTION_VIEW from the WebView's context, so whichever
     * app handles the link does the download.
     */
    private void downloadAPK(Context context, String url){
        Logger.d("download url:" + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri );
        context.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d("url:" + url);
        boolean handled = false;
        String lowerUrl = url.toLowerCase();
        String path = lowerUrl;
        int position = lowerUrl.indexOf("?");
        if(position != -1){
            path = lowerUrl.substring(0, position);
        }
        if(path.endsWith(".apk")){
            downloadAPK(view.getContext(),url);
            handled = true;
        }else if(lowerUrl.startsWith("http://")||lowerUrl.startsWith("https://")){
            view.loadUrl(url);
            handled = true;
        } else {
            // Other schemes, such as tel: or market:, are sent to an external app in a new task.
            // If parsing or starting fails, handled stays false and the WebView handles the URL
            // itself.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        //证书错误时中止加载
        handler.cancel();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }
}

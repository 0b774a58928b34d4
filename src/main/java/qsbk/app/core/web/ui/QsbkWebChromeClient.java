package qsbk.app.core.web.ui;

import android.webkit.WebChromeClient;

/**
 * The chrome client of the app's web pages; the page screen overrides what it handles.
 */
public class QsbkWebChromeClient extends WebChromeClient {
}

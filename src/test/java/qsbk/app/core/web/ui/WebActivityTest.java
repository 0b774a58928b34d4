/*
 * Opens WebActivity with a link and a title while nobody is logged in, and checks two things.
 * First, the page is loaded with the app's extra HTTP headers, adding no token without a login.
 * Second, JavaScript prompts starting with "__native_call=>" are treated as native calls, acted on
 * only when the prompting URL is the page's own site. The prompt path is driven by calling the
 * WebChromeClient's onJsPrompt directly with a JsPromptResult built by reflection.
 */
package qsbk.app.core.web.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import qsbk.app.core.R;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebActivityTest {

    /**
     * Both the link passed in and the origin of the accepted prompt; the rejected prompt uses
     * another host.
     */
    private static final String PAGE = "https://m.main-site.example/help";

    /** Nobody logged in. */
    static class LoggedOut extends UserInfoProvider {
        /**
         * Every override does nothing or returns null, false or 0, so WebActivity sees no user and
         * no token.
         */
        @Override public void toLogin(Activity activity, int requestCode) { }
        @Override public void onLogout(String message) { }
        @Override public User getUser() { return null; }
        @Override public void setUser(User user) { }
        @Override public void setToken(String token) { }
        @Override public String getToken() { return null; }
        @Override public void setUserSig(String userSig) { }
        @Override public String getUserSig() { return null; }
        @Override public boolean isLogin() { return false; }
        @Override public void setCertificate(long certificate) { }
        @Override public long getCertificate() { return 0; }
        @Override public long getBalance() { return 0; }
        @Override public void setBalance(long balance) { }
        @Override public void toUserPage(Activity activity, User user) { }
        @Override public void toShare(Activity activity, CommonVideo video, String pageId, int shareType) { }
        @Override public void toMain(Activity activity) { }
        @Override public void toMobileBind(Activity activity) { }
    }

    @Before
    public void setUp() {
        // Runs before every test so each activity starts with the logged-out provider installed
        // below.
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "release");
        AppServices.getInstance().setUserInfoProvider(new LoggedOut());
    }

    /**
     * Builds WebActivity through its full lifecycle from the "link" and "title" extras it reads.
     */
    private WebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("link", PAGE);
        intent.putExtra("title", "Help");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** A prompt result whose getResult() tells whether it was confirmed. */
    private JsPromptResult promptResult() throws Exception {
        // JsResult$ResultReceiver is not public API, so it is loaded by name, and a proxy that
        // returns null for every call stands in for it. The JsPromptResult still records confirm
        // or cancel, which getResult reports.
        Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[]{receiverType},
                (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(receiverType, receiver));
    }

    @Test
    public void opensTheLinkWithTheAppHeadersAndTitle() {
        WebActivity activity = open();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));

        assertEquals(PAGE, web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertTrue(headers.containsKey("app_ver"));
        assertTrue(headers.containsKey("device_info"));
        // qbtoken is added only with a login, and LoggedOut returns no token.
        assertFalse("no token without a login", headers.containsKey("qbtoken"));
        assertEquals("Help", ((android.widget.TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void nativeCallFromTheSiteRunsThePluginAndOthersAreRefused() throws Exception {
        WebActivity activity = open();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The prefix marks a native call, and the rest is the same model/method/args JSON the
        // plugin manager takes. open_web's activity method opens the url in args.
        String call = "__native_call=>{\"model\":\"open_web\",\"method\":\"activity\",\"args\":{\"url\":\"https://m.main-site.example/next\"}}";

        JsPromptResult refused = promptResult();
        // The prompt is consumed (true) even when refused, so the page gets no default prompt, but
        // the result is cancelled and no activity starts.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://evil.example/x", call, "", refused));
        assertFalse(refused.getResult());
        assertNull(shadowOf(activity).getNextStartedActivity());

        JsPromptResult accepted = promptResult();
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, call, "", accepted);
        // The plugin's work runs only once the main looper is idled, so the started activity is
        // checked after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accepted.getResult());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The open_web plugin opens the next page in another WebActivity, passing the url as the
        // "link" extra.
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.main-site.example/next", next.getStringExtra("link"));
    }
}

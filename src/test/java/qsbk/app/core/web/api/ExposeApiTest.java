/*
 * Drives ExposeApi.callByCallInfo, the entry point a page uses to call native code, through a real
 * PluginManager. The call is a JSON string naming a model, a method, a callbackId and optional
 * args. The model selects a plugin class from the map given to PluginManager, and the plugin's
 * exec gets the method and args. The answer goes back to the page as a javascript: URL loaded into
 * the WebView that carries the callbackId and a code. The main looper must be idled before
 * checking, because the work finishes only after the looper has run.
 */
package qsbk.app.core.web.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qsbk.app.core.web.action.OpenLiveAction;
import qsbk.app.core.web.plugin.JsCallback;
import qsbk.app.core.web.plugin.JsPlugin;
import qsbk.app.core.web.plugin.PluginManager;
import qsbk.app.core.web.ui.PluginHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExposeApiTest {

    public static class EchoPlugin extends JsPlugin {
        /**
         * Static because the manager creates the plugin from its class, so the test never holds
         * the instance that ran.
         */
        static String lastMethod;
        static JSONObject lastArgs;

        @Override
        public void exec(String method, JSONObject args, JsCallback callback) {
            lastMethod = method;
            lastArgs = args;
            // Code 0 with the echoed word is what the first test expects to find in the JavaScript
            // sent back.
            callback.sendResult(0, "ok", args.optString("word"));
        }

        @Override
        public void onDestroy() {
        }
    }

    /**
     * Builds a fresh ExposeApi per call over a model-to-class map. The host hands out the given
     * activity and ignores activity results and focus changes, which none of these tests need.
     */
    private static ExposeApi api(final Activity activity, WebView webView) {
        Map<String, Class<? extends JsPlugin>> plugins = new HashMap<>();
        plugins.put("echo", EchoPlugin.class);
        plugins.put(OpenLiveAction.MODEL, OpenLiveAction.class);
        PluginHost host = new PluginHost() {
            @Override
            public Activity getCurActivity() {
                return activity;
            }

            @Override
            public void startActivityForResult(JsPlugin plugin, Intent intent, int requestCode) {
            }

            @Override
            public void setFocusPlugin(JsPlugin plugin) {
            }
        };
        return new ExposeApi(new PluginManager(host, webView, plugins));
    }

    @Test
    public void callRunsThePluginAndAnswersThroughTheCallbackId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);

        api(activity, webView).callByCallInfo("{\"model\":\"echo\",\"method\":\"say\",\"callbackId\":\"cb7\",\"args\":{\"word\":\"hi\"}}");
        // Results are checked only after the looper runs, since nothing is loaded into the WebView
        // before then.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("say", EchoPlugin.lastMethod);
        assertEquals("hi", EchoPlugin.lastArgs.optString("word"));
        String js = shadowOf(webView).getLastLoadedUrl();
        // The assertion message is the loaded JavaScript itself, so a failure shows what was
        // actually sent.
        assertTrue(js, js.startsWith("javascript:") && js.contains("\"cb7\"") && js.contains("\"code\":0"));
    }

    @Test
    public void unknownPluginIsReportedBackAsError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);

        // The "nope" model is absent from the plugin map.
        api(activity, webView).callByCallInfo("{\"model\":\"nope\",\"method\":\"x\",\"callbackId\":\"cb8\"}");
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastLoadedUrl();
        // An unknown model is reported through the same callback path with code 1 and the model
        // name in the text, rather than being dropped.
        assertTrue(js, js.contains("\"cb8\"") && js.contains("\"code\":1") && js.contains("nope"));
    }

    @Test
    public void openLiveWithNoArgsIsIgnored() {
        // Without the mend a page calling open_live with no args crashes the app (NullPointerException).
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);

        api(activity, webView).callByCallInfo("{\"model\":\"live\",\"method\":\"open_live\",\"callbackId\":\"c1\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // No args at all must leave the call without effect and start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

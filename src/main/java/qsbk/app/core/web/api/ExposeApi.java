/*
 * Parses the page's call string, drops calls without a model, and passes model, method, callback
 * id and args (as a string) to the PluginManager.
 */
package qsbk.app.core.web.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.web.plugin.PluginManager;

/**
 * What the page may call natively. A call is the JSON {model, method, callbackId, args}, which
 * runs the method of the plugin registered under the model; the answer goes back through the
 * callback id.
 */
public class ExposeApi {

    private final PluginManager mPluginManager;

    public ExposeApi(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public void callByCallInfo(String callInfo) {
        try {
            JSONObject info = new JSONObject(callInfo);
            String model = info.optString("model");
            if (TextUtils.isEmpty(model)) {
                // Calls with no plugin (such as close and finish) are the page's own business.
                return;
            }
            // opt gives null when args is absent, so the plugin gets null. An object such as
            // {"a":1} arrives as the string {"a":1}, and a JSON null arrives as "null".
            Object args = info.opt("args");
            // optString gives "" for a missing method or callbackId, so exec can get empty strings
            // rather than null.
            mPluginManager.exec(model, info.optString("method"), info.optString("callbackId"),
                    args == null ? null : args.toString());
        } catch (JSONException e) {
            // A string that isn't a JSON object is logged and the call is dropped, so the page
            // gets no answer.
            e.printStackTrace();
        }
    }
}

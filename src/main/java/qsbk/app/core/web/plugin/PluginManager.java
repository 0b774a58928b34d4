/*
 * Routes calls from a web page to named plugins and reports failures through a callback. The
 * shared instance from getInstance maps two model names to plugin classes, with a null host and
 * web view. The constructor creates one instance of each class up front and reuses it for every
 * call, so exec sets the current host on that instance each time. onDestroy passes teardown to
 * every created plugin.
 */
package qsbk.app.core.web.plugin;

import android.webkit.WebView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import qsbk.app.core.web.action.OpenLiveAction;
import qsbk.app.core.web.action.OpenWebAction;
import qsbk.app.core.web.ui.PluginHost;

public class PluginManager {

	private WebView mWebView;
	private PluginHost mContext;
	private Map<String, JsPlugin> mPluginMap;
	private Map<String, Class<? extends JsPlugin>> mClassMap;
	
	private static PluginManager sInstance;

	public static synchronized PluginManager getInstance() {
		if (sInstance == null) {
			Map<String, Class<? extends JsPlugin>> classMap = new HashMap<String, Class<? extends JsPlugin>>();
			classMap.put(OpenLiveAction.MODEL, OpenLiveAction.class);
			classMap.put(OpenWebAction.MODEL, OpenWebAction.class);
			sInstance = new PluginManager(null, null, classMap);
		}
		return sInstance;
	}

	public Map<String, Class<? extends JsPlugin>> getPluginMap() {
		return mClassMap;
	}

	public PluginManager(PluginHost context, WebView webView, Map<String, Class<? extends JsPlugin>> classMap) {
		mPluginMap = new HashMap<String, JsPlugin>();
		mContext = context;
		mWebView = webView;
		mClassMap = classMap;
		init();
	}
	
	private void init() {
		Set<String> keySet = mClassMap.keySet();
		JsPlugin jsPlugin = null;
		try {
			for (String key : keySet) {
				// newInstance needs an accessible no-argument constructor. If one class fails, the
				// loop stops there, and later names get no plugin, so exec reports them as not
				// existing.
				jsPlugin = mClassMap.get(key).newInstance();
				addModel(key, jsPlugin);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	private void addModel(String modelName, JsPlugin model) {
		if(!mPluginMap.containsKey(modelName)) {
			mPluginMap.put(modelName, model);
		}
	}

	public void exec(String modelNmae, String method, String callbackId, String args) {
		JsPlugin model = mPluginMap.get(modelNmae);
		// The callback is built before lookup so that an unknown name or a JSON error is still
		// answered under callbackId with code 1.
		JsCallback callback = new JsCallback(mWebView, callbackId);
		if(model == null) {
			//not exist
			callback.sendResult(1, "model:" + modelNmae + " is not exist...", "");
		} else {
			model.setContext(mContext);
			try {
				model.exec(method, args, callback);
			} catch (JSONException e) {
				callback.sendResult(1, e.getMessage(), "");
				e.printStackTrace();
			}
		}
	}
	
	public void onDestroy() {
		Collection<JsPlugin> values = mPluginMap.values();
		for (JsPlugin jsPlugin : values) {
			jsPlugin.onDestroy();
		}
	}
}

/*
 * Base class for plugins that page code invokes by method name, with the host context set by the
 * manager before each call.
 */
package qsbk.app.core.web.plugin;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.web.ui.PluginHost;

public abstract class JsPlugin {

	protected PluginHost mContext;
	
	public void exec(String method, String jsonObjectArgs, JsCallback callback) throws JSONException {
		// Empty or unparseable argument text leaves this null, so subclasses receive null args
		// instead of a parse exception.
		JSONObject jsonObject = null;
		if(!TextUtils.isEmpty(jsonObjectArgs)) {
			try{
				jsonObject = new JSONObject(jsonObjectArgs);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		exec(method, jsonObject, callback);
	}
	
	public abstract void exec(String method, JSONObject args, JsCallback callback) throws JSONException;
	
	public abstract void onDestroy();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void setContext(PluginHost context){
		mContext = context;
	}
	
	public PluginHost getContext(){
		return mContext;
	}
	
}

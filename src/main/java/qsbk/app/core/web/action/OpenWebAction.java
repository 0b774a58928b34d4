/*
 * Handles the open_web plugin's activity action by reading url from the JSON parameters and
 * opening it in WebActivity from the current activity.
 */
package qsbk.app.core.web.action;

import android.app.Activity;

import org.json.JSONObject;

import qsbk.app.core.web.plugin.JsCallback;
import qsbk.app.core.web.plugin.JsPlugin;
import qsbk.app.core.web.ui.WebActivity;

public class OpenWebAction extends JsPlugin {
	
	public static final String MODEL = "open_web";
	
	private static final String ACTION_OPEN_WEB = "activity";
	

	@Override
	public void exec(String action, JSONObject paramStr, JsCallback t) {
		if (ACTION_OPEN_WEB.equals(action)) {
			Activity activity = mContext.getCurActivity();
			if (activity != null) {
				// The catch takes any exception, including a missing url, so a failed read opens
				// nothing and only prints a stack trace.
				try {
					String url = paramStr.getString("url");
					WebActivity.launch(activity, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		
	}

}

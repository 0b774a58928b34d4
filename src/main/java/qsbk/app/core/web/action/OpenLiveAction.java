/*
 * Handles the open_live call from web pages: when there is a current activity and parameters, it
 * reads the anchor uid, source and platform_id from the JSON and passes them to the user info
 * provider's toLive.
 */
package qsbk.app.core.web.action;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.web.plugin.JsCallback;
import qsbk.app.core.web.plugin.JsPlugin;

/**
 * 打开视频直播插件
 * <br/>action : open_live
 * <br/>参数:
 * <br/>uid: 主播uid
 * <br/>source: 用户来源
 * <br/>platform_id: 平台来源id
 */
public class OpenLiveAction extends JsPlugin {

	public static final String MODEL = "live";
	
	private static final String ACTION_OPEN_LIVE = "open_live";

	@Override
	public void exec(String action, JSONObject paramStr, JsCallback t) {
		if (ACTION_OPEN_LIVE.equals(action)) {
			Activity curActivity = mContext.getCurActivity();
			if (curActivity != null && paramStr != null) {
				try {
					String uid = paramStr.getString("uid");
					// getLong throws JSONException if source is absent or not convertible to a
					// number, so any missing parameter skips toLive and only prints a stack trace.
					long source = paramStr.getLong("source");
					String platformId = paramStr.getString("platform_id");
					
					AppServices.getInstance().getUserInfoProvider().toLive(curActivity, uid, platformId, source);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		
	}

}

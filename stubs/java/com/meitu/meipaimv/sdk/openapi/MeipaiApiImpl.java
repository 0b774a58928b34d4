// Stand-in for the Meipai SDK's API (com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl), which is not
// served. It asks the package manager whether the Meipai app is there, so on a phone without it
// nothing can be sent and the error callback says so. Only an intent that carries a Meipai answer
// (extras meipai_resp_errcode, meipai_resp_errstr) reaches the handler.
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.meitu.meipaimv.sdk.modelbase.BaseResponse;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public class MeipaiApiImpl {
    public static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";
    public static final String EXTRA_ERRCODE = "meipai_resp_errcode";
    public static final String EXTRA_ERRSTR = "meipai_resp_errstr";

    private final Context mContext;
    private IErrrorCallback mErrorCallback;

    MeipaiApiImpl(Context context, String appKey) {
        mContext = context.getApplicationContext();
    }

    public boolean isMeipaiAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
            return false;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra(EXTRA_ERRCODE, -3);
        response.errStr = intent.getStringExtra(EXTRA_ERRSTR);
        handler.onResponse(response);
        return true;
    }

    public void setIErrorCallbackInterface(IErrrorCallback callback) {
        mErrorCallback = callback;
    }

    /**
     * Hands the video to the Meipai app. Without the app the error callback is told and false is
     * returned.
     */
    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(MEIPAI_PACKAGE);
        if (launch == null) {
            if (mErrorCallback != null) {
                mErrorCallback.errorCall("Meipai is not installed");
            }
            return false;
        }
        if (request.getMessage() != null && request.getMessage().getMediaObject() != null) {
            launch.putExtra("video_path", request.getMessage().getMediaObject().videoPath);
        }
        activity.startActivity(launch);
        return true;
    }
}

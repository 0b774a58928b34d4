// Stand-in for the QQ connect SDK (com.tencent.tauth.Tencent), which is not served. It behaves as on
// a phone without QQ: login and shares fail at once through the listener, and no QQ result ever
// comes back to onActivityResult.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final int ERROR_NOT_INSTALLED = -6;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        notInstalled(listener);
        return ERROR_NOT_INSTALLED;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    /** Returns whether the result belonged to QQ; without QQ nothing does. */
    public boolean handleLoginData(Intent data, IUiListener listener) {
        return false;
    }

    /** Returns whether the result belonged to QQ; without QQ nothing does. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private void notInstalled(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", "app id " + mAppId));
        }
    }
}

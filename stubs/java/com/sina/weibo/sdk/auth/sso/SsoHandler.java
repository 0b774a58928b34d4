// Stand-in for the old Weibo SDK's sign-in (com.sina.weibo.sdk.auth.sso.SsoHandler), which is not
// served. It behaves as on a phone without Weibo: sign-in fails at once through the listener, and
// no Weibo result ever comes back to onActivityResult.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        if (listener != null) {
            // This fails at once, whereas the Weibo SDK falls back to a web sign-in page.
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

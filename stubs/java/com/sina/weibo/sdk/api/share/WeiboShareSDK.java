// Stand-in for the old Weibo SDK's share entry (com.sina.weibo.sdk.api.share.WeiboShareSDK), which
// is not served. The share API behaves as on a phone without Weibo: nothing can be sent, and only
// an intent that carries a Weibo answer (extra _weibo_resp_errcode) reaches the handler.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {
    public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
                if (intent == null || response == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResponse answer = new BaseResponse();
                answer.errCode = intent.getIntExtra(EXTRA_ERRCODE, 2);
                response.onResponse(answer);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
                return false;
            }
        };
    }
}

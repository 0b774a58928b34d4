/*
 * Receives WeChat OpenSDK callbacks and passes their results on inside the app as broadcasts
 * limited to this package. The incoming intent is handed to the IWXAPI handler in onCreate and
 * again in onNewIntent, which leads to onResp. Share results go out as "remix_share" and login
 * results as "remix_login", and the activity then finishes.
 */
package qsbk.app.remix.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import qsbk.app.core.utils.Logger;
import qsbk.app.remix.ui.share.ShareConfig;

public class WXEntryActivity extends FragmentActivity implements IWXAPIEventHandler {
    private IWXAPI mWechat;

    private static final String TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWechat = WXAPIFactory.createWXAPI(this, ShareConfig.WechatConfig.APP_ID);
        try {
            mWechat.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent that is being handled now.
        setIntent(intent);
        if (mWechat == null)
            mWechat = WXAPIFactory.createWXAPI(this, ShareConfig.WechatConfig.APP_ID);
        boolean result = mWechat.handleIntent(intent, this);
        Logger.d(TAG, "onNewIntent:" + result);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.d(TAG, "onReq:" + baseReq);
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.d(TAG, "onResp:" + resp + " - " + resp.errCode + " - " + resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Intent intent = new Intent("remix_share");
            // Limiting the broadcast to this package means only this app's receivers get the
            // result.
            intent.setPackage(getPackageName());
            // Only OK and user-cancel set share_result; any other error code sends the broadcast
            // with no extra.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                intent.putExtra("share_result", "success");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                intent.putExtra("share_result", "cancel");
            }
            sendBroadcast(intent);
        } else if (resp instanceof SendAuth.Resp) {
            Intent intent = new Intent("remix_login");
            intent.setPackage(getPackageName());
            // state and code are added only on success; a failed login is broadcast without them.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp response = (SendAuth.Resp) resp;
                intent.putExtra("state", response.state);
                intent.putExtra("code", response.code);
                Logger.d(TAG, "onResp:" + String.format("errCode:%s, errStr:/%s, openId:%s, transaction:%s, state:%s, url:%s",
                        response.errCode, response.errStr, response.openId, response.transaction, response.state, response.url));
            }
            sendBroadcast(intent);
        }
        // Finishes after every response, including types that match neither branch.
        finish();

    }
}

/*
 * Handles broadcasts from a second push service, told apart by their action strings. Message
 * broadcasts are passed to PushHelper.processPush. Result broadcasts log the command outcome and,
 * when they carry an addition string, store it as the push token and bind it. Click broadcasts are
 * only logged.
 */
package qsbk.app.remix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction is used without a null check, so every intent delivered here is expected to
        // have an action.
        String ixintuiAction = intent.getAction();
        Logger.e(TAG, "push msg received " + ixintuiAction);

        if (ixintuiAction.equals("com.ixintui.action.MESSAGE")) {
            String message = intent.getStringExtra("com.ixintui.MESSAGE");
            String extras = intent.getStringExtra("com.ixintui.ADDITION");
            Logger.d(TAG, "message received, msg is: " + message + "extra: " + extras);

            PushHelper.processPush(context, message, extras);
        } else if (ixintuiAction.equals("com.ixintui.action.RESULT")) {
            String command = intent.getStringExtra("com.ixintui.COMMAND");
            // A missing code extra defaults to 0, which is logged as success.
            int errorCode = intent.getIntExtra("com.ixintui.CODE", 0);
            if (errorCode != 0) {
                String errorMsg = intent.getStringExtra("com.ixintui.ERROR");
                Logger.d(TAG, "command is: " + command + " result error: " + errorMsg);
            } else {
                Logger.d(TAG, "command is: " + command + " result OK");
            }

            String extras = intent.getStringExtra("com.ixintui.ADDITION");
            // The addition string is taken as the token whenever it is present, even when
            // errorCode is non-zero. pushName is set to "ixintui" so later bind and unbind
            // requests name this service.
            if (extras != null) {
                Logger.d(TAG, "result extra: " + extras);
                PreferenceUtils.instance().putString("pushName", "ixintui");
                PreferenceUtils.instance().putString("pushToken", extras);
                // Clearing pushUserBind makes toBindPushIfNot redo the user-level bind for the new
                // token. The call below binds at device level only.
                PreferenceUtils.instance().putString("pushUserBind", "");
                PushHelper.toBindPush(extras);
            }
        } else if (ixintuiAction.equals("com.ixintui.action.notification.CLICK")) {
            String message = intent.getStringExtra("com.ixintui.MESSAGE");
            Logger.d(TAG, "notification click received, msg is: " + message);
        }
    }
}

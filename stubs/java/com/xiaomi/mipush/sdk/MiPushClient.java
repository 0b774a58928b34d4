// Stand-in for the Xiaomi push SDK's client (com.xiaomi.mipush.sdk.MiPushClient), which is not
// served. Xiaomi push is used only on Xiaomi builds. Registering records the app id and key; no
// push server answers, so the app's receiver gets a registration result or a message only when a
// test hands one over with deliverCommandResult / deliverMessage.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String EXTRA_MESSAGE = "key_message";
    public static final String EXTRA_MESSAGE_TYPE = "key_message_type";
    public static final String EXTRA_COMMAND = "key_command";
    public static final int MESSAGE_PASS_THROUGH = 0;
    public static final int MESSAGE_ARRIVED = 1;
    public static final int MESSAGE_CLICKED = 2;
    public static final String COMMAND_REGISTER = "register";

    private static String sAppId;
    private static String sAppKey;

    public static boolean shouldUseMIUIPush(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Logger.log("register " + appId);
    }

    /** Sends a push message of the given type (MESSAGE_*) to the app's receivers. */
    public static void deliverMessage(Context context, MiPushMessage message, int type) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_MESSAGE_TYPE, type);
        context.sendBroadcast(intent);
    }

    /** Sends a command result (register, set-alias, ...) to the app's receivers. */
    public static void deliverCommandResult(Context context, MiPushCommandMessage message) {
        Intent intent = new Intent(ACTION_COMMAND_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, message);
        context.sendBroadcast(intent);
    }
}

// Stand-in for the ixintui push SDK (com.ixintui.pushsdk.PushSdkApi), which is not served.
// Registering records the app key, channel and version; no push server answers, so the app's
// receiver gets a registration result or a message only when a test hands one over with
// deliverResult / deliverMessage, as the broadcasts com.ixintui.action.RESULT and
// com.ixintui.action.MESSAGE.
package com.ixintui.pushsdk;

import android.content.Context;
import android.content.Intent;

public class PushSdkApi {
    public static final String ACTION_MESSAGE = "com.ixintui.action.MESSAGE";
    public static final String ACTION_RESULT = "com.ixintui.action.RESULT";
    public static final String EXTRA_MESSAGE = "com.ixintui.MESSAGE";
    public static final String EXTRA_ADDITION = "com.ixintui.ADDITION";
    public static final String EXTRA_COMMAND = "com.ixintui.COMMAND";
    public static final String EXTRA_CODE = "com.ixintui.CODE";
    public static final String EXTRA_ERROR = "com.ixintui.ERROR";

    private static int sAppKey;
    private static String sChannel;
    private static String sVersion;

    public static synchronized void register(Context context, int appKey, String channel, String version) {
        sAppKey = appKey;
        sChannel = channel;
        sVersion = version;
    }

    /** Sends a push message with its extras to the app's receivers. */
    public static void deliverMessage(Context context, String message, String addition) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ADDITION, addition);
        context.sendBroadcast(intent);
    }

    /** Sends the result of a command (code 0 is success; for register the token is the addition). */
    public static void deliverResult(Context context, String command, int code, String error, String addition) {
        Intent intent = new Intent(ACTION_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_ADDITION, addition);
        context.sendBroadcast(intent);
    }
}

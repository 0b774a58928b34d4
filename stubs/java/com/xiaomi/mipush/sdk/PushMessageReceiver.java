// Stand-in for the Xiaomi push SDK's receiver (com.xiaomi.mipush.sdk.PushMessageReceiver), which is
// not served. Nothing is pushed from outside: a receiver gets only the broadcasts a test sends it,
// made with MiPushClient's delivery intents (ACTION_RECEIVE_MESSAGE with EXTRA_MESSAGE and
// EXTRA_MESSAGE_TYPE, ACTION_COMMAND_RESULT with EXTRA_COMMAND).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Dispatches inside onReceive itself, whereas the Xiaomi SDK hands intents to its service,
     * which calls these methods.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MiPushClient.ACTION_RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
            if (message == null) {
                return;
            }
            // Type comes from an extra, defaulting to pass-through; the Xiaomi SDK takes it from
            // the message.
            int type = intent.getIntExtra(MiPushClient.EXTRA_MESSAGE_TYPE, MiPushClient.MESSAGE_PASS_THROUGH);
            if (type == MiPushClient.MESSAGE_ARRIVED) {
                onNotificationMessageArrived(context, message);
            } else if (type == MiPushClient.MESSAGE_CLICKED) {
                onNotificationMessageClicked(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        } else if (MiPushClient.ACTION_COMMAND_RESULT.equals(action)) {
            MiPushCommandMessage message = (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND);
            if (message == null) {
                return;
            }
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}

/*
 * Receives callbacks from the Xiaomi push SDK and hands the useful ones to PushHelper.
 * Pass-through messages go to processPush. Tapped notifications go to processPushClicked. A
 * successful register command stores the registration ID as the push token and starts a server
 * bind. Every callback overwrites the instance fields with the latest content, topic, alias or
 * command arguments.
 */
package qsbk.app.remix.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;

public class MiPushReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mMessage;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        Logger.e(PushHelper.PUSH, "onReceivePassThroughMessage: " + mMessage);
        // Topic takes precedence over alias. When a message carries both, only mTopic is updated.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        // Extras are passed as null because processPush parses only the message string, a JSON
        // object with type, message, unread_count and a nested extra.
        PushHelper.processPush(context, mMessage, null);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        Logger.d(PushHelper.PUSH, "onNotificationMessageClicked: " + mMessage);
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        // The click handler always ends by starting an activity, so this callback decides what
        // screen the user lands on.
        PushHelper.processPushClicked(context, mMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // A notification that has only been displayed just updates the fields here. No unread
        // broadcast or navigation happens until it is tapped.
        mMessage = message.getContent();
        Logger.d(PushHelper.PUSH, "onNotificationMessageArrived: " + mMessage);
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The arguments are read defensively, so a null or short list gives null instead of
        // throwing. Register results use the first argument; accept-time uses the first two as the
        // start and end times.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Logger.d(PushHelper.PUSH, "onCommandResult: " + command + " - " + cmdArg1);
        if ("register".equals(command)) {
            // A result code of 0 counts as success. Any other code leaves the fields and
            // preferences unchanged.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                PreferenceUtils.instance().putString("pushName", "mipush");
                PreferenceUtils.instance().putString("pushToken", mRegId);
                // Clearing pushUserBind makes the stored value differ from the new pushToken, so
                // toBindPushIfNot will redo the user-level bind for this token.
                PreferenceUtils.instance().putString("pushUserBind", "");
                // This is a device-level bind (isPushUserBind false), so on success the token is
                // recorded under pushBind.
                PushHelper.toBindPush(mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Logger.d(PushHelper.PUSH, "onReceiveRegisterResult: " + command + " - " + cmdArg1);
        // Here the registration ID is only kept in mRegId. The preferences and the server bind are
        // updated only from the register branch of onCommandResult.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        }
    }
}

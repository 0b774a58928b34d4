// Stand-in for the Xiaomi push SDK's logger (com.xiaomi.mipush.sdk.Logger), which is not served: the
// stand-in push client writes what it does to the log sink set here.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static LoggerInterface sLogger;

    public static synchronized void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
        if (logger != null) {
            logger.setTag("mipush");
        }
    }

    static synchronized void log(String content) {
        if (sLogger != null) {
            sLogger.log(content);
        }
    }
}

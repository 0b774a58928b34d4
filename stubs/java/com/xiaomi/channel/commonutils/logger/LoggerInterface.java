// Stand-in for the Xiaomi push SDK's log sink (com.xiaomi.channel.commonutils.logger.LoggerInterface),
// which is not served.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}

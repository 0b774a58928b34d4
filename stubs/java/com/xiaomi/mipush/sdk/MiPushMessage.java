// Stand-in for the Xiaomi push SDK's message (com.xiaomi.mipush.sdk.MiPushMessage), which is not
// served.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Lacks the Xiaomi message's id, type, title, description and extras.
 */
public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private String topic;
    private String alias;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

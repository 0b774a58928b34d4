// Stand-in for Tencent MTA's per-event settings (com.tencent.wxop.stat.StatCustomConfig), which are
// not served: an app key, channel and version that replace the global ones, and an important flag.
package com.tencent.wxop.stat;

public class StatCustomConfig {
    private String appKey;
    private String installChannel;
    private String version;
    private boolean important;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getInstallChannel() {
        return installChannel;
    }

    public void setInstallChannel(String installChannel) {
        this.installChannel = installChannel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }
}

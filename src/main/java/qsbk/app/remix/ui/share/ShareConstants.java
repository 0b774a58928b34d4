/*
 * Gives the share screens WechatConfig and WeiboConfig as empty subclasses of the ShareConfig
 * nested classes. A key set under either name is read from the same static fields.
 */
package qsbk.app.remix.ui.share;

/**
 * The share keys under the names the share screens use. They are the same fields as in
 * {@link ShareConfig} (static fields are inherited), so a key set under one name is read under all.
 */
public class ShareConstants {

    public static class WechatConfig extends ShareConfig.WechatConfig {
    }

    public static class WeiboConfig extends ShareConfig.WeiboConfig {
    }
}

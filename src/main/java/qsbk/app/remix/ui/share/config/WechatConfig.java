package qsbk.app.remix.ui.share.config;

import qsbk.app.remix.ui.share.ShareConfig;

/**
 * The WeChat keys (APP_ID, APP_SECRET): the fields of {@link ShareConfig.WechatConfig}, so a package
 * variant that sets them here changes them for every screen.
 */
public class WechatConfig extends ShareConfig.WechatConfig {
}

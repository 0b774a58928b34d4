package qsbk.app.remix.ui.share.config;

import qsbk.app.remix.ui.share.ShareConfig;

/**
 * The Weibo keys (APP_KEY, REDIRECT_URL, SCOPE): the fields of {@link ShareConfig.WeiboConfig}, so
 * a package variant that sets them here changes them for every screen.
 */
public class WeiboConfig extends ShareConfig.WeiboConfig {
}

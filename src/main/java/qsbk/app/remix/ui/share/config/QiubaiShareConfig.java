package qsbk.app.remix.ui.share.config;

import qsbk.app.remix.ui.share.ShareConfig;

/**
 * The client id (APP_ID) the app signs in with on the open platform: the field of
 * {@link ShareConfig.AppShareConfig}, which package variants overwrite.
 */
public class QiubaiShareConfig extends ShareConfig.AppShareConfig {
}

/*
 * Static sharing identifiers for the app, WeChat and Weibo. The Weibo callback page reuses
 * ApiUrls.SIGNUP, and the Weibo scope is left empty, so no extra permissions are requested.
 */
package qsbk.app.remix.ui.share;

import qsbk.app.core.net.ApiUrls;

public class ShareConfig {

    public static class AppShareConfig {
        public static String APP_ID = "YOUR_APP_ID";
    }
    
    /**
     * 微信分享
     */
    public static class WechatConfig {
        public static String APP_ID = "YOUR_WECHAT_APP_ID";
        public static String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    }
    
    /**
     * 微博分享
     */
    public static class WeiboConfig {
        public static String APP_KEY = "YOUR_WEIBO_APP_KEY";//微博开放平台的浏览器接入应用的AppKey。
        public static String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
        // 当前应用的回调页
        public static String REDIRECT_URL = ApiUrls.SIGNUP;
        // 应用申请的高级权限，空字符串
        public static String SCOPE = "";
    }
}

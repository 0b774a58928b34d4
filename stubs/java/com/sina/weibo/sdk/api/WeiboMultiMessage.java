// Stand-in for the old Weibo SDK's message (com.sina.weibo.sdk.api.WeiboMultiMessage), which is not
// served.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}

// Stand-in for the old Weibo SDK's handler interfaces (com.sina.weibo.sdk.api.share.IWeiboHandler),
// which are not served.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}

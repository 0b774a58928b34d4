// Stand-in for the old Weibo SDK's share answer (com.sina.weibo.sdk.api.share.BaseResponse), which is
// not served. errCode: 0 sent, 1 cancelled, 2 failed.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}

// Stand-in for the old Weibo SDK's error (com.sina.weibo.sdk.exception.WeiboException), which is not
// served.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}

// Stand-in for the old Weibo SDK's access token (com.sina.weibo.sdk.auth.Oauth2AccessToken), which
// is not served. It reads the values a Weibo sign-in hands back (uid, access_token, expires_in in
// seconds, refresh_token); it is valid while it has a token that has not expired.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid = "";
    private String mToken = "";
    private String mRefreshToken = "";
    private long mExpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        // A null bundle gives an empty, invalid token here, unlike the Weibo SDK, which returns
        // null.
        if (values != null) {
            token.setUid(values.getString("uid"));
            token.setToken(values.getString("access_token"));
            token.setRefreshToken(values.getString("refresh_token"));
            try {
                token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000);
            } catch (NumberFormatException e) {
                token.setExpiresTime(0);
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && mExpiresTime > System.currentTimeMillis();
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid != null ? uid : "";
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token != null ? token : "";
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken != null ? refreshToken : "";
    }

    /** When the token expires, in milliseconds since the epoch. */
    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}

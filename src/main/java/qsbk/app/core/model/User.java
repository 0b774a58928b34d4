/*
 * Serializable user model with fields named as the server sends them. Identity checks compare
 * origin and origin_id, the same pair LoginData matches on. isMe compares this user against the
 * logged-in user that AppServices' UserInfoProvider gives. CouponRecord describes one entry of the
 * user's coupon list.
 */
package qsbk.app.core.model;

import java.io.Serializable;
import java.util.List;

import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppServices;

/**
 * A user as the server sends it. A user is known by the pair (origin, origin_id): the source it
 * signed up through and its id there; platform_id is its id on this platform.
 */
public class User implements Serializable {
    public long id;
    public long platform_id;
    /**
     * origin and origin_id together identify the user; id alone is not used for matching here.
     */
    public long origin;
    public long origin_id;
    public String name;
    public String headurl;
    public String avatar;
    public String t;
    public String gender;
    public String intro;
    public int level;
    public int follow_count;
    public int followed_count;
    public int like_count;
    public int pic_count;
    public boolean is_follow;
    public boolean is_followed;
    public boolean is_block;
    public boolean isliving;
    public int is_admin;
    public String badge;
    public int family_level;
    public long coupon_receive;
    public long coupon_send;
    public long nick_id;
    public String list_dec_url;
    public FamilyInfo family_info;
    public List<CouponRecord> coupon_record;
    /** Identity verification state and whether a manual review is involved. */
    public int code;
    public int manual;

    public long getPlatformId() {
        return platform_id;
    }

    public long getOrigin() {
        return origin;
    }

    public long getOriginId() {
        return origin_id;
    }

    public FamilyInfo getFamilyInfo() {
        return family_info;
    }

    public boolean isFollow() {
        return is_follow;
    }

    /**
     * True when this is the logged-in user, matched on origin and origin id.
     */
    public boolean isMe() {
        // No provider, or no login, means nobody is "me".
        UserInfoProvider provider = AppServices.getInstance().getUserInfoProvider();
        if (provider == null || !provider.isLogin()) {
            return false;
        }
        User me = provider.getUser();
        // Matches on origin and origin id, not on id or platform_id, and is false when the
        // provider has no user.
        return me != null && me.origin == origin && me.origin_id == origin_id;
    }

    /**
     * Sets both verification fields in one call so they stay consistent.
     */
    public void setVerifyCode(int code, int manual) {
        this.code = code;
        this.manual = manual;
    }

    @Override
    public String toString() {
        // Shows only id, origin, origin id and name, which is enough to tell users apart in logs.
        return "User{id=" + id + ", origin=" + origin + ", origin_id=" + origin_id + ", name='" + name + "'}";
    }

    /**
     * One line of the coupon ranking on a user page: who gave, how much, and the rank.
     */
    public static class CouponRecord implements Serializable {
        public String avatar;
        public long coupon;
        public long id;
        public int origin;
        public long origin_id;
        public int rank;
    }
}

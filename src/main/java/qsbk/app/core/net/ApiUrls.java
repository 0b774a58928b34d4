/*
 * Builds every backend url string from two base domains and publishes them as mutable static
 * fields. build() is the only writer: it runs once when the class loads and again from
 * setApiDomain and setLiveDomain, and it rewrites every field at once. Callers should read a field
 * each time they make a request, since a string kept from before a domain change still points at
 * the old server.
 */
package qsbk.app.core.net;

/**
 * The backend's addresses. Every url is a domain plus a path; the domains are a setting: the system
 * property "qsbk.app.domain" (read once) points all of them at one server, and the setters move them
 * at run time (a test calls setApiDomain with its server). Live calls go to the live domain, which
 * follows the api domain until it is set on its own. Urls with %d take the ids their callers pass.
 */
public class ApiUrls {

    /**
     * Read once at class load; when set, all three base domains use it, so changing the property
     * later has no effect.
     */
    private static final String DOMAIN = System.getProperty("qsbk.app.domain");

    public static final String API_DOMAIN = DOMAIN != null ? DOMAIN : "https://api.app.example";
    public static final String TEST_DOMAIN = DOMAIN != null ? DOMAIN : "https://test.app.example";
    public static final String LIVE_DOMAIN = DOMAIN != null ? DOMAIN : "https://live.app.example";

    /**
     * Declared after the domain constants and before the static block, so it already holds
     * API_DOMAIN when build() first runs.
     */
    private static String sApiDomain = API_DOMAIN;
    /**
     * Null until setLiveDomain is called; while null, live urls use the api domain.
     */
    private static String sLiveDomain;
    private static String sLiveHttpsDomain;
    private static String sPayDomain;

    // account
    public static String SIGNIN, SIGNUP, MOBILE_SIGNIN, MOBILE_SIGNUP, MOBILE_FORGET_PWD, MOBILE_INFO_COMPLETE, GET_CODE,
            MOBILE_PHONE_BIND_STATUS, ACCOUNT_SWITCH, LOGOUT, LOGIN_PAGE_VIDEO, USER_POLICY;
    // users
    public static String USER_QUERY, USER_INFO, USER_VIDEO, USER_EDIT, USER_FOLLOW_NEW, USER_UNFOLLOW_NEW, USER_FOLLOW_LIST,
            USER_FOLLOWED_LIST, BLACKLIST, BLACKLIST_ADD, BLACKLIST_DELETE, RECOMMEND_FOLLOW_LIST, RECOMMEND_BATCH_FOLLOW, SEARCH_USER;
    // real-name verification
    public static String AUTH_IS_VERIFIED, AUTH_NOTICE, AUTH_CODE, AUTH_CODE_CORRECT, AUTH_MANUAL_PHOTO;
    // videos and feeds
    public static String HOT_ALPHA, HOT_CHARLIE, NEWEST, FOLLOWVIDEO, FOLLOW_LIVE_VIDEO, VIDEO_RECOMMEND, VIDEO_DETAIL, LIKE, UNLIKE,
            VIDEO_REWARD, COMMENTS, COMMENT, DELETE_MY_COMMENT, REPORT_COMMENT, REPORT_VIDOE, DELETE_VIDOE, GET_SHARE, INSPECT_LIST,
            UPLOAD_VIDEO_TOKEN, UPLOAD_HEAD_TOKEN;
    // music
    public static String MUSIC_BANNER, MUSIC_LIB, SONG_LIST, SONG_RECOMENT_LIST, SEARCH_MUSIC, MUSIC_DETAIL_HOT_VIDEO,
            MUSIC_DETAIL_NEW_VIDEO;
    // messages, app, push
    public static String MESSAGE, MESSAGE_DRAWER_VOTES, MESSAGE_DRAWER_FOLLOWS, MESSAGE_DRAWER_REWARDS, MESSAGE_FAMILY, FEEDBACK,
            UPDATE, APP_LAUCH_REPORT, OPEN_SCREEN, BIND_PUSH_TOEKN, BIND_PUSH_USER_BIND, UNBIND_PUSH_TOEKN;
    // live
    public static String GET_LIVE, GET_LIVE_LIST, STREAM_RECOMMEND, LIVE_USER_INFO, LIVE_ADMIN_CANCEL, LIVE_RULE, LIVE_LEVEL_GIFT_CHECK,
            LIVE_GAME_HISTORY_HLNB, LIVE_GAME_HISTORY_YPDX, GAME_ROLLTABLE_HISTORY, LIVE_GAME_MVP, LIVE_DOLL_HISTORY,
            LIVE_GIFTS, FAMILY_RANK, FAMILY_MEMBER_WEEK_RANK, FAMILY_ANCHOR_SUPPORT, FAMILY_EXPEL;

    static {
        // Static initializers run in source order, so this sees sApiDomain already set; placed
        // above the fields, it would build urls from null such as "null/v1/user/logout".
        build();
    }

    public static String getApiDomain() {
        return sApiDomain;
    }

    public static void setApiDomain(String domain) {
        sApiDomain = domain;
        build();
    }

    /**
     * Rebuilds so the live urls move at once; passing null returns them to the api domain.
     */
    public static void setLiveDomain(String domain) {
        sLiveDomain = domain;
        build();
    }

    public static void setLiveHttpsDomain(String domain) {
        sLiveHttpsDomain = domain;
    }

    public static void setPayDomain(String domain) {
        sPayDomain = domain;
    }

    private static void build() {
        String a = sApiDomain;
        // The live base falls back to the api base, e.g. with only the api domain set, GET_LIVE is
        // that domain plus "/v1/live/status".
        String l = sLiveDomain != null ? sLiveDomain : sApiDomain;

        SIGNIN = a + "/v1/user/sns/login";
        SIGNUP = a + "/v1/user/sns/signup";
        MOBILE_SIGNIN = a + "/v1/user/mobile/login";
        MOBILE_SIGNUP = a + "/v1/user/mobile/signup";
        MOBILE_FORGET_PWD = a + "/v1/user/mobile/reset_password";
        MOBILE_INFO_COMPLETE = a + "/v1/user/mobile/complete";
        GET_CODE = a + "/v1/user/mobile/code";
        MOBILE_PHONE_BIND_STATUS = a + "/v1/user/mobile/bind_status";
        ACCOUNT_SWITCH = a + "/v1/user/switch";
        LOGOUT = a + "/v1/user/logout";
        LOGIN_PAGE_VIDEO = a + "/v1/login/video";
        USER_POLICY = a + "/web/user_policy";

        USER_QUERY = a + "/v1/user/query";
        // A %d url is filled with String.format, e.g. String.format(USER_INFO, 42) gives the api
        // domain plus "/v1/user/42/info".
        USER_INFO = a + "/v1/user/%d/info";
        USER_VIDEO = a + "/v1/user/%d/videos";
        USER_EDIT = a + "/v1/user/edit";
        USER_FOLLOW_NEW = a + "/v1/user/follow";
        USER_UNFOLLOW_NEW = a + "/v1/user/unfollow";
        USER_FOLLOW_LIST = a + "/v1/user/%d/follows";
        USER_FOLLOWED_LIST = a + "/v1/user/%d/fans";
        BLACKLIST = a + "/v1/user/%d/blacklist";
        BLACKLIST_ADD = a + "/v1/user/%d/block";
        BLACKLIST_DELETE = a + "/v1/user/%d/unblock";
        RECOMMEND_FOLLOW_LIST = a + "/v1/user/recommend";
        RECOMMEND_BATCH_FOLLOW = a + "/v1/user/follow_batch";
        SEARCH_USER = a + "/v1/search/user";

        AUTH_IS_VERIFIED = a + "/v1/auth/status";
        AUTH_NOTICE = a + "/web/auth_notice";
        AUTH_CODE = a + "/v1/auth/code";
        AUTH_CODE_CORRECT = a + "/v1/auth/code_check";
        AUTH_MANUAL_PHOTO = a + "/v1/auth/photo_token";

        HOT_ALPHA = a + "/v1/feed/hot/alpha";
        HOT_CHARLIE = a + "/v1/feed/hot/charlie";
        NEWEST = a + "/v1/feed/newest";
        FOLLOWVIDEO = a + "/v1/feed/follow";
        FOLLOW_LIVE_VIDEO = a + "/v1/feed/follow_live";
        VIDEO_RECOMMEND = a + "/v1/feed/recommend";
        VIDEO_DETAIL = a + "/v1/video/%d";
        LIKE = a + "/v1/video/%d/like";
        UNLIKE = a + "/v1/video/%d/unlike";
        VIDEO_REWARD = a + "/v1/video/%d/reward";
        COMMENTS = a + "/v1/video/%d/comments";
        COMMENT = a + "/v1/video/%d/comment";
        // Two placeholders filled in order: the first goes in the video segment, the second in the
        // comment segment.
        DELETE_MY_COMMENT = a + "/v1/video/%d/comment/%d/delete";
        REPORT_COMMENT = a + "/v1/video/%d/comment/%d/report";
        REPORT_VIDOE = a + "/v1/video/%d/report";
        DELETE_VIDOE = a + "/v1/video/%d/delete";
        GET_SHARE = a + "/v1/share";
        INSPECT_LIST = a + "/v1/inspect/list";
        UPLOAD_VIDEO_TOKEN = a + "/v1/upload/video_token";
        UPLOAD_HEAD_TOKEN = a + "/v1/upload/avatar_token";

        MUSIC_BANNER = a + "/v1/music/banner";
        MUSIC_LIB = a + "/v1/music/libs";
        SONG_LIST = a + "/v1/music/songs";
        SONG_RECOMENT_LIST = a + "/v1/music/recommend";
        SEARCH_MUSIC = a + "/v1/search/music";
        MUSIC_DETAIL_HOT_VIDEO = a + "/v1/music/videos/hot";
        MUSIC_DETAIL_NEW_VIDEO = a + "/v1/music/videos/new";

        MESSAGE = a + "/v1/message";
        MESSAGE_DRAWER_VOTES = a + "/v1/message/votes";
        MESSAGE_DRAWER_FOLLOWS = a + "/v1/message/follows";
        MESSAGE_DRAWER_REWARDS = a + "/v1/message/rewards";
        MESSAGE_FAMILY = a + "/v1/message/family";
        FEEDBACK = a + "/v1/feedback";
        UPDATE = a + "/v1/app/update";
        APP_LAUCH_REPORT = a + "/v1/app/launch";
        OPEN_SCREEN = a + "/v1/app/open_screen";
        BIND_PUSH_TOEKN = a + "/v1/push/bind";
        BIND_PUSH_USER_BIND = a + "/v1/push/bind_user";
        UNBIND_PUSH_TOEKN = a + "/v1/push/unbind";

        // From here on the base is l, so these urls follow setLiveDomain.
        GET_LIVE = l + "/v1/live/status";
        GET_LIVE_LIST = l + "/v1/live/list";
        STREAM_RECOMMEND = l + "/v1/live/recommend";
        LIVE_USER_INFO = l + "/v1/live/user";
        LIVE_ADMIN_CANCEL = l + "/v1/live/admin/cancel";
        LIVE_RULE = l + "/web/live_rule";
        LIVE_LEVEL_GIFT_CHECK = l + "/v1/live/level_gift";
        LIVE_GAME_HISTORY_HLNB = l + "/v1/live/game/hlnb/history";
        LIVE_GAME_HISTORY_YPDX = l + "/v1/live/game/ypdx/history";
        GAME_ROLLTABLE_HISTORY = l + "/v1/live/game/rolltable/history";
        LIVE_GAME_MVP = l + "/v1/live/game/mvp";
        LIVE_DOLL_HISTORY = l + "/v1/live/doll/history";
        // LIVE_GIFTS uses the api base, not the live one, so setLiveDomain does not move it.
        LIVE_GIFTS = a + "/v1/live/gifts";
        FAMILY_RANK = l + "/v1/family/rank";
        FAMILY_MEMBER_WEEK_RANK = l + "/v1/family/members";
        FAMILY_ANCHOR_SUPPORT = l + "/v1/family/anchors";
        FAMILY_EXPEL = l + "/v1/family/expel";
    }
}

/*
 * Serializable notification record whose type string picks one of the kinds named by the
 * constants, and whose redirect fields say where it points. The sender is the first entry of from,
 * which system notices may leave empty. Every per-user accessor goes through getUser, so each
 * falls back to a default when there is no sender. getUser also copies avatar into headurl on the
 * listed User object, and getUserAvatar reads that copied value. getArticle builds a small Video
 * from the message's own fields.
 */
package qsbk.app.remix.model;

import java.io.Serializable;
import java.util.List;

import qsbk.app.core.model.User;

public class Message implements Serializable {
    public List<User> from;/*系统消息可能为空*/
    public long time;
    public String type;
    public long video_id;

    public long comment_id;
    public String video_url;
    public String cont;
    public String reply;
    public String icon;
    public String redirect_id;   //redirect  的id
    public String redirect_type; //跳转类型
    public String redirect_title;
    /**
     * Starts false on each new instance; nothing in this class changes it.
     */
    public boolean read_status = false;
    public int unread;

    public static final String SYSTEM_LOGOUT = "system_logout";
    public static final String SYSTEM_UPGRADE = "system_upgrade";
    public static final String SYSTEM_NOTICE = "system_notice";
    public static final String COMMENT_REPLY = "comment_reply";     //评论的回复：reply_comment
    public static final String ARTICLE_REPLY = "article_reply";     //评论：comment
    public static final String ARTICLE_VOTE = "article_vote";       //点赞
    public static final String ARTICLE_REWARD = "article_reward";   //打赏
    public static final String EDIT_RECOMMEND = "system_index_recommend"; //推荐到首页
    public static final String USER_FOLLOW = "user_follow";         //关注

    public static final String MESSAGE_FAMILY = "family_notice";  //家族消息通知

    public static final String REDIRECT_TYPE_WEB = "web";                       //网页
    public static final String REDIRECT_TYPE_FEEDBACK = "feedback";             //意见反馈
    public static final String REDIRECT_TYPE_VIDEO = "video";                   //视频播放
    public static final String REDIRECT_TYPE_NONE = "none";                     //无
    public static final String REDIRECT_TYPE_CHARGE = "charge";                 //钱包充值
    public static final String REDIRECT_TYPE_AUTH_DONE = "realname_done";       //实名认证完成
    public static final String REDIRECT_TYPE_AUTH_FAIL_2 = "realname_failed_2"; //实名认证失败提交两次
    public static final String REDIRECT_TYPE_AUTH_FAIL_3 = "realname_failed_3"; //实名认证失败提交三次
    public static final String REDIRECT_TYPE_LIVERULE = "liverule";             //直播“玩法”规则按钮
    public static final String REDIRECT_TYPE_LIVE = "live";                     //直播间

    /**
     * Builds a new Video on each call from video_id, time and icon only; other Video fields keep
     * their defaults.
     */
    public Video getArticle() {
        Video video = new Video();
        video.id = video_id;
        video.created_at = time;
        video.pic_url = icon;
        return video;
    }

    public User getUser() {
        // Only the first sender is used; a null or empty list gives null, as with system notices.
        User user = (from != null && from.size() > 0) ? from.get(0) : null;
        // Writes into the User held in the list, so the headurl overwrite persists and is repeated
        // on every call.
        if (null != user)
            user.headurl = user.avatar;
        return user;
    }

    public String getUserName() {
        User user = getUser();
        return user != null ? user.name : null;
    }

    public int getUserLevel() {
        User user = getUser();
        return user != null ? user.level : 0;
    }

    public String getUserBadge() {
        User user = getUser();
        // Unlike the name and avatar getters, this returns an empty string, not null, when there
        // is no sender.
        return user != null ? user.badge : "";
    }

    public int getUserFamilyLevel() {
        User user = getUser();
        return user != null ? user.family_level : 0;
    }

    /*系统消息可能为空*/
    public String getUserAvatar() {
        User user = getUser();
        return user != null ? user.headurl : null;
    }

    public boolean isFollowUser() {
        User user = getUser();
        return user != null ? user.is_follow : false;
    }

    /**
     * 设置“关注状态”字段，需要手动设置
     *
     * @param is_follow
     */
    public void setFollowUser(boolean is_follow) {
        // Writes onto the listed User object itself, so later isFollowUser calls see the value;
        // with no sender the call does nothing.
        User user = getUser();
        if (user != null)
            user.is_follow = is_follow;
    }

    public boolean isLikeType() {
        // Each is* check calls equals on the constant, so a null type makes all of them false.
        return ARTICLE_VOTE.equals(type);
    }

    public boolean isFollowType() {
        return USER_FOLLOW.equals(type);
    }

    public boolean isEditRecommendType() {
        return EDIT_RECOMMEND.equals(type);
    }

    public boolean isCommentType() {
        return ARTICLE_REPLY.equals(type);
    }

    public boolean isCommentReplyType() {
        return COMMENT_REPLY.equals(type);
    }

    public boolean isSystemNotice() {
        return SYSTEM_NOTICE.equals(type);
    }

    public boolean isRewardType() {
        return ARTICLE_REWARD.equals(type);
    }

    public boolean isFamilyType() { return MESSAGE_FAMILY.equals(type); } //家族类型
}

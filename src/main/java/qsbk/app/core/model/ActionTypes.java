/*
 * Plain holder of one string per user action type (love, gift, share, close, exit, follow).
 */
package qsbk.app.core.model;

/**
 * 移动端用户操作
 */
public class ActionTypes {
    public String type_love;
    public String type_gift;
    public String type_share;
    public String type_close;
    public String type_exit;
    public String type_follow;
}

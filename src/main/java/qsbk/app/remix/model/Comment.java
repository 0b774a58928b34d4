/*
 * Serializable comment record holding author, optional reply target, text, timestamp, picture id
 * and a type string such as TYPE_REWARD.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

import qsbk.app.core.model.User;

public class Comment implements Serializable {
    public static final String TYPE_REWARD= "reward";
    public long id;
    public User author;
    public User reply_to;
    public String content;
    public long created_at;
    public long pic_id;
    public String type;
}

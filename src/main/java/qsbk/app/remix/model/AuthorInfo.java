/*
 * Plain data holder for an author's profile fields, with public fields and no logic; isFollwed
 * starts as true until set otherwise.
 */
package qsbk.app.remix.model;

public class AuthorInfo {
    public long source_id;
    public long source;
    public String intro;
    public int level;
    public int family_level;
    public String name;
    public int fans_num;
    public String badge; //专属徽章文字
    public boolean isFollwed = true;
    public String headurl;
}

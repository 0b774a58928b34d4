/*
 * Ad information record holding string fields plus one long. It has no logic, so fields default to
 * null and 0.
 */
package qsbk.app.core.model;

/**
 * <h1>广告信息<h1>
 */
public class ItemInfo {
    /**
     * 广告body
     */
    public String b;
    /**
     * 上报码
     */
    public String t;

    /**
     * 分类信息
     */
    public String c;
    /**
     * 标题
     */
    public String n;
    /**
     * 额外参数
     */
    public String e;
    /**
     * 提示文字
     */
    public String h;
    public long p;
}

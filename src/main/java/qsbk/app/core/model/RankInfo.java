/*
 * Rank data made of three int fields plus title and message strings, with no logic.
 */
package qsbk.app.core.model;

/**
 * <h1>级别信息</h1>
 */
public class RankInfo {
    public int l;
    public int s;
    /**
     * 级别称号
     */
    public String r;

    /**
     * 等级消息
     */
    public String m;
    public int f;
}

package qsbk.app.core.model;

/**
 * 摘要信息
 */
public class IndexSummary {
    /**
     * The index is kept as a string, not a number.
     */
    public String i;// 索引
    public String s;// 摘要
}

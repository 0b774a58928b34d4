package qsbk.app.core.model;

/**
 * Short field names match the keys of the parsed data.
 */
public class LinkInfo {
    public String u;// url
    public String c;// 内容
    public String cd;// 代码
    public String cu;// 当前url
}

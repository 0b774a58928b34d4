package qsbk.app.core.model;

/**
 * 连接资源／URL连接信息
 */
public class MediaInfo {
    public String t;// 标题
    public String m;// 消息
    public String a;// 头像
    public String d;// 描述
    public String l;// 链接
    public String ra;// 回复头像
    public String r;// 回复
    /**
     * z and zm are kept as received; their meaning is not defined here.
     */
    public String z;
    public String zm;
    public String c;// 封面
    public String la;// 链接动作
}

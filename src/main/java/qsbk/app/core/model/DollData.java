/*
 * Serializable data holder describing one doll machine entry: pricing, name, images, background
 * music settings and status.
 */
package qsbk.app.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so adding or removing fields changes the computed one and older
 * serialized instances then fail to deserialize.
 */
public class DollData implements Serializable {
    public int doll_machine_id;//娃娃机ID
    public long doll_exchange;//兑换币
    public long doll_origin_pay;
    public long doll_play_pay;
    public String doll_name;//娃娃名称
    public String doll_label;//娃娃标签
    public String doll_pic;//娃娃图片
    public String doll_specs_pic; //娃娃透视图
    public float doll_specs_ratio;//透视宽高比例
    public List<String> doll_design_pics;//娃娃相片
    public String doll_music_url;//游戏背景音乐URL
    public int doll_music;// 是否播放背景音乐
    public int doll_status;// 状态
    public String doll_discount_url;
}

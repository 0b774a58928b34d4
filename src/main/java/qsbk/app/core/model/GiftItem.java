/*
 * Gift configuration record made of public fields. The AnimatorSet field is transient, so
 * serializers that honor that modifier leave it out.
 */
package qsbk.app.core.model;

import android.animation.AnimatorSet;

/**
 * <h1>礼物配置数据结构</h1>
 */
public class GiftItem {
    /**
     * 礼物对应的力币数目
     */
    public long pr;
    public String ig;
    /**
     * 礼物名称
     */
    public String gn;
    public RankInfo[] ga;
    public RankInfo[] gb;

    /**
     * 送出礼物的次数
     */
    public long c;

    public boolean cb;

    public long gd;

    public boolean selected;
    public String an;

    public transient AnimatorSet mAnimator;
}

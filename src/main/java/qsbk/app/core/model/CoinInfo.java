/*
 * Plain record for a coin top-up order, with public fields only and no constructor or logic, so
 * each field keeps its Java default until assigned.
 */
package qsbk.app.core.model;

public class CoinInfo {
    /**
     * 订单号
     */
    public String cd;

    /**
     * 充值的价格
     */
    public float pr;

    /**
     * 充值得到的力币
     */
    public long ce;

    /**
     * 系统多送的力币
     */
    public long cn;

    /**
     * 订单创建时间
     */
    public String ct;
    /**
     * 订单支付时间
     */
    public long pd;

    public String mv;

    public String le;

    /**
     * 粉丝人数
     */
    public int fc;

    public String pu;
}

/*
 * Carries coupon totals. LiveBaseActivity turns c into a chat line.
 */
package qsbk.app.live.model;

/**
 * The coupons c the anchor has received.
 */
public class LiveCouponMessage extends LiveCommonMessage {
    public long c;
}

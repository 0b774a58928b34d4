/*
 * Holds one gift-rank line. It implements Serializable, so it can be placed in an Intent extra or
 * a Bundle as a whole.
 */
package qsbk.app.live.model;

import java.io.Serializable;

/**
 * A line of a gift rank: rank r, user id i at origin s, platform id p, avatar a, name n, level l
 * and the coupons c sent or received.
 */
public class GiftRankData implements Serializable {
    public int r;
    public long i;
    public int s;
    public long p;
    public String a;
    public String n;
    public int l;
    public long c;
}

/*
 * Holds one family-rank line in public fields, with no behaviour.
 */
package qsbk.app.live.model;

/**
 * A line of the family rank: rank r, family id i, name n, badge b, level l, avatar a and fame f.
 */
public class FamilyRankData {
    public int r;
    public long i;
    public String n;
    public String b;
    public int l;
    public String a;
    public long f;
}

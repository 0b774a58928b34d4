/*
 * Holds one supported-anchor entry in public fields, with no behaviour. The text in text is meant
 * for the template named by key.
 */
package qsbk.app.live.model;

/**
 * An anchor the family supports: user id i at origin s, platform id p, avatar a, name n, coupons
 * c, and the line text filled into the template named by key.
 */
public class FamilyAnchor {
    public long i;
    public String a;
    public String n;
    public long c;
    public int s;
    public long p;
    public String text;
    public String key;
}

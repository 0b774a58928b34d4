/*
 * Holds one family member's data. Identity is the pair (user id u, origin s), and equals and
 * hashCode both use only those two fields. So two members with different names or fame still count
 * as the same entry in a Set or a Map key.
 */
package qsbk.app.live.model;

/**
 * A family member: avatar a (through template t), level l, name n, fame f, user id u at origin s,
 * platform id p.
 */
public class FamilyMemberData {
    public String a;
    public int l;
    public String n;
    public long f;
    public long u;
    public int s;
    public long p;
    public String t;

    /**
     * The same member is the same user at the same origin.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FamilyMemberData)) return false;
        FamilyMemberData other = (FamilyMemberData) o;
        return u == other.u && s == other.s;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit u into an int as Long.hashCode does, then mixes in s. For example, u 1
        // and s 2 give 1 * 31 + 2 = 33. Equal objects always share a hash because both methods
        // read the same fields.
        return (int) (u ^ (u >>> 32)) * 31 + s;
    }
}

/*
 * Serializable model of a user's family, with short server-side field names and readable getters
 * over them.
 */
package qsbk.app.core.model;

import java.io.Serializable;

/**
 * The family a user belongs to, as the user page reads it from "family_info":
 * fid id, n name, b badge, c 1 when the user created the family, fl family level.
 */
public class FamilyInfo implements Serializable {
    public long fid;
    public String n;
    public String b;
    public int c;
    public int fl;

    public long getFamilyId() {
        return fid;
    }

    public String getFamilyName() {
        return n;
    }

    public String getFamilyBadge() {
        return b;
    }

    /**
     * Only a value of exactly 1 means creator; 0 or any other value does not.
     */
    public boolean isFamilyCreator() {
        return c == 1;
    }
}

/*
 * Holds one admin entry. The pair (s, s_id) identifies the user in onAddOrCancelAdminSuccess.
 */
package qsbk.app.live.model;

/**
 * A room admin: avatar a, name n, level l, and the user id s_id at origin s.
 */
public class LiveAdmin {
    public String a;
    public String n;
    public int l;
    public long s_id;
    public int s;
}

/*
 * Holds the user record nested in room messages. LiveBaseActivity compares or with the viewer's
 * origin and i with the user id.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as room messages carry it: avatar av (t names its url template), id i, name n, origin
 * or and level l.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftUser {
    public String av;
    public String t;
    public long i;
    public String n;
    public long or;
    public int l;
}

/*
 * Plain serializable data holder for one carousel banner. The list code reads its public fields
 * directly. Being Serializable lets it go into Intent or Bundle extras as one object.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * A banner of the live list's carousel: its picture, its height as a ratio of the width, and where
 * a tap leads (redirect_type "web" opens redirect_url; "live" and "user" name the anchor by
 * redirect_source and redirect_id, with platform_id for the user page).
 */
public class Banner implements Serializable {
    public String url;
    public float ratio;
    public String redirect_type;
    public String redirect_url;
    public long redirect_id;
    public long redirect_source;
    public long platform_id;
}

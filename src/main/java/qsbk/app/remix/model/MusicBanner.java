/*
 * Serializable banner record: title, picture URL and redirect target.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class MusicBanner implements Serializable{
    public String title;
    public String pic_url;
    public String redirect_id;
    public String redirect_type;
}

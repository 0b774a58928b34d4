/*
 * Serializable bundle of share content: text, title, caption, link URL, image URL and a nick ID.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class Share implements Serializable{
	public String share;
	public String wb_info;
	public String title;
	public String caption;
	public String url;
	public String imageUrl;
    public long nick_id;
}

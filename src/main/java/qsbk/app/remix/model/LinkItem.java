/*
 * Holds one link as a display title paired with its URL.
 */
package qsbk.app.remix.model;

public class LinkItem {
    public String title;
    public String url;
}

/*
 * One entry of the share panel: icon resource, label, a result code and a selected flag that
 * ShareAdapter mirrors on the icon's selected state.
 */
package qsbk.app.core.model;

public class ShareItem {
    public int iconResId;
    public String title;
    public boolean selected;
    public int resultCode;

    /**
     * Sets selected to false; the four-argument constructor sets it explicitly instead.
     */
    public ShareItem(int iconResId, String title, int resultCode) {
        this.iconResId = iconResId;
        this.title = title;
        this.resultCode = resultCode;
        this.selected = false;
    }

    public ShareItem(int iconResId, String title, int resultCode, boolean selected) {
        this.iconResId = iconResId;
        this.title = title;
        this.resultCode = resultCode;
        this.selected = selected;
    }
}

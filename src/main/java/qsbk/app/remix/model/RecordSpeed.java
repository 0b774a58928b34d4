/*
 * Pairs a display title with an integer speed value.
 */
package qsbk.app.remix.model;

public class RecordSpeed {
    public int speed;
    public String title;

    public RecordSpeed(String title, int speed) {
        this.title = title;
        this.speed = speed;
    }
}

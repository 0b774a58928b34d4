/*
 * Pairs a count with a color string; both fields are public and mutable.
 */
package qsbk.app.core.model;

public class CountColor {
    public int count;
    public String color;

    public CountColor(int count, String color) {
        this.count = count;
        this.color = color;
    }
}

/*
 * Holds one level gift box in public fields, with no behaviour.
 */
package qsbk.app.live.model;

/**
 * The level gift box: its id, status (1 can be opened, 2 payment being confirmed, 3 just opened),
 * the level that earned it and what is inside.
 */
public class LevelBox {
    public long boxid;
    public int status;
    public int level;
    public String gift;
}

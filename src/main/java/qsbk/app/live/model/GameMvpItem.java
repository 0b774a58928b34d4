package qsbk.app.live.model;

/**
 * A line of a game's MVP list: rank r, name n, points p.
 */
public class GameMvpItem {
    public int r;
    public String n;
    public long p;
}

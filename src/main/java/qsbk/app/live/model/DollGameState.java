/*
 * Models doll-machine messages, used both ways. createDollMessage fills p, i and c for sending,
 * and LiveBaseActivity reads p, i, s and d from incoming ones.
 */
package qsbk.app.live.model;

/**
 * The doll machine: a command c the viewer sends, or the machine's state s (p 88 ends a try:
 * s 1 caught, 2 missed) with the diamonds d given back.
 */
public class DollGameState extends GameMessageFactory {
    /** Diamonds given back by the last try, shown by the result dialog. */
    public static long mBackDiamondNum;

    /**
     * Set only on outgoing commands.
     */
    public int c;
    public int s;
    public long d;
}

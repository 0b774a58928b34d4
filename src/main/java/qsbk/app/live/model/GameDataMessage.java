/*
 * Base for every game message. It adds game id g and round id r to the common fields, and
 * LiveBaseActivity routes all its subclasses to the game view.
 */
package qsbk.app.live.model;

/**
 * A message of a room game: game g, round r; its type is the message type p.
 */
public class GameDataMessage extends GameMessageFactory {
    public long g;
    public long r;

    public long getGameId() {
        return g;
    }

    /**
     * Returns the type p held in LiveMessageHeader.
     */
    public int getMessageType() {
        return p;
    }

    public long getGameRoundId() {
        return r;
    }
}

/*
 * Outgoing bet, built by GameMessageFactory.createGameBetMessage with type 46.
 */
package qsbk.app.live.model;

/**
 * A bet the viewer sends: chip c on the role d of round r in game g.
 */
public class GameBetMessage extends GameBetResultMessage {
    public long c;
}

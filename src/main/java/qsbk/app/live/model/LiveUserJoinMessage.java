/*
 * Carries a join event. c updates the count and the sender's name goes into the chat.
 */
package qsbk.app.live.model;

/**
 * A viewer u entered the room; c is the number of viewers now.
 */
public class LiveUserJoinMessage extends LiveCommonMessage {
    public long c;
}

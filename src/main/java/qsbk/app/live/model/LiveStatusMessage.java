/*
 * Carries room state. s equal to 0 marks the room ended in LiveBaseActivity.
 */
package qsbk.app.live.model;

/**
 * The room's state: s is 0 once the live has ended; c is the number of viewers.
 */
public class LiveStatusMessage extends LiveCommonMessage {
    public int s;
    public long c;
}

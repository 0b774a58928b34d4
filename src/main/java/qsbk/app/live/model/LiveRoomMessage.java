/*
 * Carries room counts. LiveBaseActivity copies c into the viewer count.
 */
package qsbk.app.live.model;

/**
 * The room's figures: c viewers.
 */
public class LiveRoomMessage extends LiveCommonMessage {
    public long c;
}

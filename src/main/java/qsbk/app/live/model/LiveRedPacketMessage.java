package qsbk.app.live.model;

/**
 * A red packet from the sender.
 */
public class LiveRedPacketMessage extends LiveCommonMessage {
}

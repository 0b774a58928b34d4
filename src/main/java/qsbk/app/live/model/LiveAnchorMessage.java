package qsbk.app.live.model;

/**
 * The anchor left or came back; the text says which.
 */
public class LiveAnchorMessage extends LiveCommonMessage {
}

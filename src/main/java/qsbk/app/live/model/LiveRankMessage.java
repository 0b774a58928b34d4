package qsbk.app.live.model;

/**
 * A rank change, shown in the chat.
 */
public class LiveRankMessage extends LiveCommonMessage {
}

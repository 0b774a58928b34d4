package qsbk.app.live.model;

/**
 * A betting notice shown in the chat.
 */
public class LiveBetMessage extends LiveCommonMessage {
}

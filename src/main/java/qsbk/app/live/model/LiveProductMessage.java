package qsbk.app.live.model;

/**
 * A product notice shown in the chat.
 */
public class LiveProductMessage extends LiveCommonMessage {
}

package qsbk.app.live.model;

/**
 * A notice about gifts, shown in the chat.
 */
public class LiveGiftMessage extends LiveCommonMessage {
}

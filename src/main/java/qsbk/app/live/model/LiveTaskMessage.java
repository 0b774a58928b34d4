package qsbk.app.live.model;

/**
 * A task notice shown in the chat.
 */
public class LiveTaskMessage extends LiveCommonMessage {
}

package qsbk.app.live.model;

/**
 * A barrage line, shown in the chat.
 */
public class LiveBarrageMessage extends LiveCommonMessage {
}

package qsbk.app.live.model;

/**
 * The settlement of a game round, shown in the chat.
 */
public class LiveSettlementMessage extends LiveCommonMessage {
}

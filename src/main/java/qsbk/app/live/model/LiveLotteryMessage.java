package qsbk.app.live.model;

/**
 * A lottery notice shown in the chat.
 */
public class LiveLotteryMessage extends LiveCommonMessage {
}

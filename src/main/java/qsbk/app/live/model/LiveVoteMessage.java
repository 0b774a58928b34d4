package qsbk.app.live.model;

/**
 * A vote notice shown in the chat.
 */
public class LiveVoteMessage extends LiveCommonMessage {
}

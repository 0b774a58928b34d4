package qsbk.app.live.model;

/**
 * A notice from the platform, shown in the chat.
 */
public class LiveNoticeMessage extends LiveCommonMessage {
}

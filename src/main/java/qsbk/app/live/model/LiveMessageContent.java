package qsbk.app.live.model;

/**
 * A chat line a viewer sends.
 */
public class LiveMessageContent extends LiveCommonMessage {
}

package qsbk.app.live.model;

/**
 * An error the room server reports; the room shows its text.
 */
public class LiveErrorMessage extends LiveCommonMessage {
}

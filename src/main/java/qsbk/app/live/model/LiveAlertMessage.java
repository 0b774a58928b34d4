package qsbk.app.live.model;

/**
 * An alert the room shows to the viewer.
 */
public class LiveAlertMessage extends LiveCommonMessage {
}

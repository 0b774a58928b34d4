/*
 * Parent of all chat-style messages, adding only the text m.
 */
package qsbk.app.live.model;

/**
 * A message shown as one line in the room's chat: the text m from the sender.
 */
public class LiveCommonMessage extends GameMessageFactory {
    public String m;
}

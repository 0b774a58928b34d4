/*
 * Represents a gift event, with the gift and its sender nested in m. getSender is redirected to
 * m.u, so the inherited user getters read the gift's sender, not the top-level u.
 */
package qsbk.app.live.model;

/**
 * A gift sent in the room; its content m holds the gift and its sender.
 */
public class GiftInfo extends GameMessageFactory {
    public GiftMessage m;

    @Override
    public Object getLiveMessageContent() {
        return m;
    }

    @Override
    protected GiftUser getSender() {
        return m != null ? m.u : null;
    }

    public long getGiftId() {
        // Returns 0 when the message or its gift is missing.
        return m != null && m.g != null ? m.g.i : 0;
    }

    /**
     * The text shown with the gift, with the gift name in place of "$".
     */
    public String getText() {
        if (m == null || m.m == null) {
            return "";
        }
        // Replaces every "$" in the text. A missing gift or gift name removes the placeholder, so
        // "sent $" becomes "sent ".
        return m.m.replace("$", m.g != null && m.g.n != null ? m.g.n : "");
    }
}

/*
 * Carries a card reward. LiveBaseActivity opens CardExpDialog with e.
 */
package qsbk.app.live.model;

/**
 * A card gave the viewer e experience.
 */
public class LiveCardMessage extends LiveCommonMessage {
    public int e;
}

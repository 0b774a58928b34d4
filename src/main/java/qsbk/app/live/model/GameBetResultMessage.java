/*
 * Carries a bet update or a settled round result for one viewer. It extends GameDataMessage, so it
 * also has game g, round r and sender i/u. The role getters return 0 when d is absent.
 */
package qsbk.app.live.model;

/**
 * A bet placed (the role d with its new total) or the outcome of a round for one viewer: won w,
 * the win n, the balance b, and for the anchor the text a.
 */
public class GameBetResultMessage extends GameDataMessage {
    public RoleBetData d;
    public boolean w;
    public long n;
    public long b;
    public String a;

    public RoleBetData getGameRole() {
        return d;
    }

    /**
     * Returns 0 when the message has no role data. 0 then stands for "no role" at the caller.
     */
    public long getRoleId() {
        return d != null ? d.i : 0;
    }

    /**
     * Returns 0 when d is null, in the same way as getRoleId.
     */
    public long getGameRoleBetTotal() {
        return d != null ? d.t : 0;
    }

    public String getAnchorResult() {
        return a;
    }

    public boolean isWin() {
        return w;
    }

    public long getWinNum() {
        return n;
    }

    public long getBalance() {
        return b;
    }
}

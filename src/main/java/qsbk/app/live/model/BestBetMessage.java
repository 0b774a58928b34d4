/*
 * Carries the state of one game round. The game id g, round r and type p come from GameDataMessage
 * and its parents. Each getter only returns its one-letter field, so renaming a field changes the
 * JSON key it binds to.
 */
package qsbk.app.live.model;

import java.util.List;

/**
 * The state of a game round: the roles d, the countdown t in seconds, the viewer's balance b, the
 * best winners l and the status s (0 waiting, 1 betting, 2 drawing).
 */
public class BestBetMessage extends GameDataMessage {
    public List<RoleBetData> d;
    public long t;
    public long b;
    public List<BestBetItem> l;
    /**
     * Only the values 0, 1 and 2 have a meaning given here.
     */
    public int s;

    public List<RoleBetData> getGameRoleBetData() {
        return d;
    }

    public long getCountDownDuration() {
        return t;
    }

    public long getBalance() {
        return b;
    }

    public List<BestBetItem> getBestBetResult() {
        return l;
    }

    public int getGameStatus() {
        return s;
    }
}

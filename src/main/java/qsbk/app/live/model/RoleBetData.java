/*
 * Holds one role's per-round bet state. It is used as a list inside BestBetMessage and singly in
 * bets and results. Only the public fields bind, getters are ignored by Jackson, and unknown keys
 * are skipped.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One role of a game round: role id i, the viewer's own bet m, the total bet t, the cards or dice
 * g shown early, and the round's result r.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class RoleBetData {
    public long i;
    public long m;
    public long t;
    public List<Integer> g;
    /**
     * Null until the server fills it, so callers must check for null.
     */
    public DiceGameResult r;

    public long getRoleId() {
        return i;
    }

    public long getMeBet() {
        return m;
    }

    public long getTotalBet() {
        return t;
    }

    public List<Integer> getResultGroup() {
        return g;
    }

    public DiceGameResult getGameResult() {
        return r;
    }
}

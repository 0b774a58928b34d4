/*
 * Holds one role's round result as JSON. Getters and setters are hidden from Jackson, so only the
 * public fields r, s and g bind, and unknown keys are skipped.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The result of a round for a role: the value r (the winning role for dice, the strength of the
 * hand for cards), whether the dice are a straight s, and the cards or dice g.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DiceGameResult {
    public long r;
    public boolean s;
    /**
     * Null when the key is absent, because nothing initialises the list.
     */
    public List<Integer> g;

    public long getResult() {
        return r;
    }

    public boolean isShunZi() {
        return s;
    }

    public List<Integer> getResultGroup() {
        return g;
    }
}

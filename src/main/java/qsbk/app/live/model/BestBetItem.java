/*
 * Holds one winner entry from a game round, read from JSON. Jackson is set to ignore getters and
 * setters, so it binds the public one-letter fields directly and skips unknown keys.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One of the round's best winners: avatar a (through template t), name n and the win w.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BestBetItem {
    public String a;
    public String t;
    public String n;
    public long w;

    public String getAvatarTemplate() {
        return t;
    }

    public String getAvatar() {
        return a;
    }

    /**
     * Overwrites the raw value in a. Later getAvatar calls return the new value, and the template
     * in t is left as it was.
     */
    public void setAvatar(String avatar) {
        a = avatar;
    }
}

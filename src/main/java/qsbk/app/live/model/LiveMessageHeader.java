/*
 * Root of every room message's JSON form. Jackson binds public fields only and ignores getters, so
 * getter methods in subclasses never add keys. Unknown keys are skipped when reading. Null fields
 * are left out when writing, so a heartbeat carries only p and its non-null parts.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The part every room message starts with: p is the message type. Messages are read and written
 * through their fields only, skipping fields the client does not know.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LiveMessageHeader {
    /**
     * The type code that LiveBaseActivity and the builders use to tell messages apart.
     */
    public int p;
}

/*
 * Holds the nested gift content of a GiftInfo. Unknown JSON keys are skipped.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a gift message says: the text m ("$" stands for the gift name), the gift g, the sender u
 * and the count c.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftMessage {
    public String m;
    public Gift g;
    public GiftUser u;
    public int c;
}

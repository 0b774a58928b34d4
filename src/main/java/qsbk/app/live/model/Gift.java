/*
 * Holds a gift's data. Unknown JSON keys are skipped on reading.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A gift: id i, name n, image m and animation a, both expanded through the template t.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Gift {
    public long i;
    public String n;
    public String t;
    public String m;
    public String a;
}

/*
 * Serializable plain holder of dimension, sound, ratio and color fields; no behavior.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class Extra implements Serializable {
    public int width;
    public int height;
    public int sound;
    public String ratio;
    public int internal;
    public String backcolor;
}

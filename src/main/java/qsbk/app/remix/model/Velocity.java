/*
 * Serializable holder of next, duration and speed values; no behavior.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class Velocity implements Serializable {
    public int next;
    public int duration;
    public float speed;
}

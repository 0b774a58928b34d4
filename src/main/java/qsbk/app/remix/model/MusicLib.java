/*
 * Serializable music library entry with id, name, cover and creation time.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class MusicLib implements Serializable{
    public String id;
    public String name;
    public String cover;
    public long created_at;
}

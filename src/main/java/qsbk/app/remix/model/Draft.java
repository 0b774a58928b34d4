/*
 * Plain serializable record of a locally saved file for a draft. The no-argument constructor
 * leaves every field empty for filling in later. The three-argument one sets id, path and length
 * and leaves md5 null.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * A local copy of a clip or a song kept for a draft: the file, its expected length, and (in drafts
 * saved by older versions) the file's md5, which is checked instead of the length when present.
 */
public class Draft implements Serializable {
    public String id;
    public String path;
    public long length;
    public String md5;

    public Draft() {
    }

    public Draft(String id, String path, long length) {
        this.id = id;
        this.path = path;
        this.length = length;
    }
}

/*
 * Derives media file names, one from the tail of a url or path and one from the current local
 * time.
 */
package qsbk.app.remix.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of the files the app keeps for remote and recorded media.
 */
public class FileNameUtils {

    /**
     * The last path segment of a url or a path, without its query or fragment, e.g.
     * "https://host/v/abc.mp4?x=1" gives "abc.mp4". Null gives an empty name.
     */
    public static String getFileName(String urlOrPath) {
        if (TextUtils.isEmpty(urlOrPath)) {
            return "";
        }
        String name = urlOrPath;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' before the '?' ends the name too: "a.mp4#t?x" is cut at the '#'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // Trailing slashes go first, so "dir/sub/" gives "sub" rather than an empty name.
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * A new name for a video saved to the gallery, from the current time.
     */
    public static String getSaveFileName() {
        // Locale.US keeps the digits ASCII whatever the device language; two calls within the same
        // second give the same name.
        return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}

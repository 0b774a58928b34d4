/*
 * Wraps comment text, or an empty string for null, in a SpannableString for display; no spans are
 * added.
 */
package qsbk.app.remix.util;

import android.text.SpannableString;

/**
 * Comment text for display. The app ships no emoticon images, so emoticon codes stay as they were
 * typed; a missing text shows as empty.
 */
public class EmoticonUtils {

    public static CharSequence getText(String content, float textSize) {
        return new SpannableString(content != null ? content : "");
    }
}

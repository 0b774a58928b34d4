/*
 * Parses LRC text in two passes over its lines. The first pass finds the offset tag, so the offset
 * applies even when the tag comes after the timed lines. The second pass collects each line's
 * leading run of time tags and adds one sentence per tag, carrying the text after the tags. The
 * sentences are then sorted by time, and parseTime converts a single time with the same rules and
 * offset.
 */
package qsbk.app.remix.util.lyric;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads lyrics in the LRC form: lines like "[01:02.50]text" (a line may carry several times),
 * plus tags like "[ar:...]" and "[offset:500]".
 */
public class LyricParser {

    /**
     * Minutes take one to three digits and seconds one or two, with an optional fraction after '.'
     * or ':'.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Brackets are optional here, for times typed without them.
     */
    private static final Pattern TIME = Pattern.compile("\\[?(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]?");

    /**
     * Returns the sentences of the text sorted by start time, or null when the text is empty or
     * holds no timed line.
     */
    public static Lyric parseLyric(String lrcText) {
        if (TextUtils.isEmpty(lrcText)) {
            return null;
        }
        Lyric lyric = new Lyric();
        String[] lines = lrcText.split("\\r?\\n|\\r");
        for (String line : lines) {
            Matcher offset = OFFSET_TAG.matcher(line);
            if (offset.find()) {
                // The last offset tag in the text wins; a value too large for a long makes
                // parseLong throw out of parseLyric.
                lyric.offset = Long.parseLong(offset.group(1).replace("+", ""));
            }
        }
        for (String line : lines) {
            Matcher matcher = TIME_TAG.matcher(line);
            int end = 0;
            int count = 0;
            long[] times = new long[8];
            // Only tags that run on from the start of the line count: in "[00:01][00:05]a [00:09]"
            // the third tag does not touch the second, so the content is "a [00:09]".
            while (matcher.find() && matcher.start() == end) {
                // Doubles the array when a line carries more than 8 tags.
                if (count == times.length) {
                    long[] larger = new long[count * 2];
                    System.arraycopy(times, 0, larger, 0, count);
                    times = larger;
                }
                times[count++] = toMillis(matcher.group(1), matcher.group(2), matcher.group(3));
                end = matcher.end();
            }
            if (count == 0) {
                continue;
            }
            // A line made only of tags gives sentences with empty content.
            String content = line.substring(end).trim();
            for (int i = 0; i < count; i++) {
                // With offset 500, a tag at 00:00.30 (300 ms) gives 0 rather than a negative time.
                lyric.sentenceList.add(new Lyric.Sentence(Math.max(0, times[i] - lyric.offset), content));
            }
        }
        if (lyric.sentenceList.isEmpty()) {
            return null;
        }
        // Collections.sort is stable, so sentences with equal times keep the order they were read
        // in.
        Collections.sort(lyric.sentenceList, new Comparator<Lyric.Sentence>() {
            @Override
            public int compare(Lyric.Sentence s1, Lyric.Sentence s2) {
                return s1.fromTime < s2.fromTime ? -1 : (s1.fromTime == s2.fromTime ? 0 : 1);
            }
        });
        return lyric;
    }

    /**
     * Reads a time like "01:02.50" (brackets allowed) on the lyric's time line, that is with its
     * offset applied like the sentences; -1 when the text is not such a time.
     */
    public static long parseTime(String time, Lyric lyric) {
        if (TextUtils.isEmpty(time)) {
            return -1;
        }
        Matcher matcher = TIME.matcher(time.trim());
        // matches() requires the whole trimmed text to be a time, so "01:02.50 text" gives -1.
        if (!matcher.matches()) {
            return -1;
        }
        long millis = toMillis(matcher.group(1), matcher.group(2), matcher.group(3));
        if (lyric != null) {
            // Same clamp as the sentences: "00:00.20" with offset 500 gives 0.
            millis = Math.max(0, millis - lyric.offset);
        }
        return millis;
    }

    /**
     * The fraction is read as written: "5" is 500 ms, "50" is 500 ms and "500" is 500 ms.
     */
    private static long toMillis(String minutes, String seconds, String fraction) {
        // Example: "01", "02", "5" gives 60000 + 2000 + 500 = 62500 ms.
        long millis = Long.parseLong(minutes) * 60000 + Long.parseLong(seconds) * 1000;
        if (fraction != null) {
            long value = Long.parseLong(fraction);
            if (fraction.length() == 1) {
                value *= 100;
            } else if (fraction.length() == 2) {
                value *= 10;
            }
            millis += value;
        }
        return millis;
    }
}

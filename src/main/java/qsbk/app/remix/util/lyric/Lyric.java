/*
 * Plain data holder filled by LyricParser.parseLyric and read by LyricParser.parseTime, which
 * shifts a single time by the same offset so it lines up with the sentences.
 */
package qsbk.app.remix.util.lyric;

import java.util.ArrayList;
import java.util.List;

/**
 * Lyrics of a song: the sentences in time order, each with the time (ms) it starts at.
 */
public class Lyric {

    public List<Sentence> sentenceList = new ArrayList<Sentence>();

    /**
     * The [offset:] tag of the lyrics in ms; it has already been applied to every sentence.
     */
    public long offset;

    public static class Sentence {
        public long fromTime;
        public String content;

        public Sentence(long fromTime, String content) {
            this.fromTime = fromTime;
            this.content = content;
        }
    }
}

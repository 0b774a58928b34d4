package qsbk.app.ye.videotools.utils;

import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;

/**
 * Stand-in for the media library's AudioBeat, which finds the beats of a song with native code.
 * No audio is analysed: the beat times (ms, ascending) are those written in the song file's
 * stand-in block under "beats" (comma separated, see StandInMedia). A file without them has no
 * beats (empty array); a missing file gives null.
 */
public class AudioBeat {

    public static int[] getBeatPosition(String audioPath) {
        List<Properties> blocks = StandInMedia.read(audioPath);
        if (blocks == null) {
            return null;
        }
        String beats = StandInMedia.value(blocks, "beats");
        if (beats == null || beats.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = beats.split(",");
        int[] positions = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                positions[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return new int[0];
            }
        }
        return positions;
    }
}

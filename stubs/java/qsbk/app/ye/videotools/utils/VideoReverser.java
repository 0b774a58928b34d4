package qsbk.app.ye.videotools.utils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;

/**
 * Stand-in for the media library's VideoReverser, which re-encodes a video backwards with native
 * code. Nothing is decoded: the target file gets one stand-in block with the source's duration and
 * size (see StandInMedia). Synchronous, like the original; the temp path is not needed here.
 * Returns false when the source (a file or a piece-wise pattern) is missing or the target cannot
 * be written.
 */
public class VideoReverser {

    public static boolean reverse(String inPath, String outPath, String tmpPath) {
        List<Properties> blocks = StandInMedia.read(inPath);
        if (blocks == null || outPath == null) {
            return false;
        }
        Properties out = new Properties();
        out.setProperty("duration", String.valueOf(StandInMedia.duration(blocks)));
        out.setProperty("width", String.valueOf(StandInMedia.intValue(blocks, "width")));
        out.setProperty("height", String.valueOf(StandInMedia.intValue(blocks, "height")));
        try {
            StandInMedia.write(outPath, out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}

package qsbk.app.ye.videotools.utils;

import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;

/**
 * Stand-in for the media library's MediaProbe, which reads a media file's properties with native
 * code. This one answers from what the other stand-ins wrote into their files (see StandInMedia):
 * the duration is the sum over the file's blocks (or over the segments of a piece-wise pattern),
 * the other values come from the first block that has them. A missing file, or one that no
 * stand-in wrote, is not probed successfully.
 */
public class MediaProbe {
    public boolean mSuccessed;
    public long mDuration;
    public int mWidth;
    public int mHeight;
    public int mVideoBitrate;
    public String mLyrics;

    public MediaProbe(String path) {
        List<Properties> blocks = StandInMedia.read(path);
        mSuccessed = blocks != null && !blocks.isEmpty();
        if (mSuccessed) {
            mDuration = StandInMedia.duration(blocks);
            mWidth = StandInMedia.intValue(blocks, "width");
            mHeight = StandInMedia.intValue(blocks, "height");
            mVideoBitrate = StandInMedia.intValue(blocks, "bitrate");
            mLyrics = StandInMedia.value(blocks, "lyrics");
        }
    }
}

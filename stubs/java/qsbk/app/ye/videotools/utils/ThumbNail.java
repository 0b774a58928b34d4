package qsbk.app.ye.videotools.utils;

import android.graphics.Bitmap;

import qsbk.app.ye.videotools.StandInMedia;
import qsbk.app.ye.videotools.filter.BaseFilter;

/**
 * Stand-in for the media library's ThumbNail, which decodes video frames (and draws a filter on
 * them) with native code. Nothing is decoded: a frame is a plain bitmap of the asked size, given
 * while the source exists (a file, a piece-wise pattern, or every clip of a multi-clip timeline);
 * otherwise there is no frame (null). The filter is kept but not drawn.
 */
public class ThumbNail {
    private final String[] mPaths;
    private final int mWidth;
    private final int mHeight;
    private final int mCount;
    private BaseFilter mFilter;

    private ThumbNail(String[] paths, int width, int height, int count) {
        mPaths = paths;
        mWidth = width;
        mHeight = height;
        mCount = count;
    }

    public static ThumbNail create(String path, int width, int height) {
        return create(path, width, height, 0);
    }

    /** With count > 0, getFrame(0..count-1) gives frames spread evenly over the video. */
    public static ThumbNail create(String path, int width, int height, int count) {
        return new ThumbNail(new String[] { path }, width, height, count);
    }

    /** A timeline cut from several clips; segments are pairs of clip index and end time (ms). */
    public static ThumbNail create(String[] paths, int[] segments, int width, int height) {
        // The segments are dropped and the count is 0, so a timeline made here gives getFrame null
        // and getFrameRate 0. getFrameAt only gives a blank bitmap while every clip exists,
        // whatever the cut points.
        return new ThumbNail(paths, width, height, 0);
    }

    public void setFilter(BaseFilter filter) {
        mFilter = filter;
    }

    public Bitmap getFrameAt(long timeMs) {
        return frame();
    }

    public Bitmap getFrame(int index) {
        if (index < 0 || index >= mCount) {
            return null;
        }
        return frame();
    }

    /** Time between the pre-sampled frames, in ms (0 when the duration is unknown). */
    public int getFrameRate() {
        if (mCount <= 0 || mPaths == null || mPaths.length == 0) {
            return 0;
        }
        return (int) (new MediaProbe(mPaths[0]).mDuration / mCount);
    }

    public void release() {
        mFilter = null;
    }

    private Bitmap frame() {
        if (mPaths == null || mPaths.length == 0 || mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        for (String path : mPaths) {
            if (!StandInMedia.exists(path)) {
                return null;
            }
        }
        return Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }
}

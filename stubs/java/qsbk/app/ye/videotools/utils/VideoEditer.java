package qsbk.app.ye.videotools.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;
import qsbk.app.ye.videotools.filter.BaseFilter;

/**
 * Stand-in for the media library's VideoEditer, which re-encodes clips with music, filters and a
 * watermark in native code. Nothing is encoded: start() runs on a worker thread that reports
 * progress over the result's timeline, writes the target file as one stand-in block (duration,
 * size, bitrate; see StandInMedia) and reports completion. Listeners are called on the Looper of
 * the thread that created the editor, or on the main Looper when that thread has none. A missing
 * source is error 1, a target that cannot be written is error 2.
 */
public class VideoEditer {
    private static final int PROGRESS_STEPS = 10;

    public interface OnCompletionListener {
        void onCompletion(VideoEditer editer);
    }

    public interface OnErrorListener {
        void onError(VideoEditer editer, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(VideoEditer editer, int current, int duration);
    }

    private final Handler mHandler;
    private final List<String> mSources = new ArrayList<>();
    private int[] mSegments;
    private String mTargetPath;
    private int mBitrate;
    private int mTargetWidth;
    private int mTargetHeight;
    private int mCropWidth;
    private int mCropHeight;
    private volatile boolean mStopped;
    private volatile boolean mReleased;
    private volatile OnCompletionListener mOnCompletionListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile OnProgressListener mOnProgressListener;

    private VideoEditer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static VideoEditer create() {
        return new VideoEditer();
    }

    /** The camera description tunes the native encoder; the stand-in encodes nothing. */
    public static VideoEditer create(String cameraInfo) {
        return new VideoEditer();
    }

    public void addDataSource(String path) {
        mSources.add(path);
    }

    /** Several clips cut into one timeline; segments are pairs of clip index and end time (ms). */
    public void addDataSource(String[] paths, int[] segments) {
        for (String path : paths) {
            mSources.add(path);
        }
        mSegments = segments;
    }

    /** The music to put under the video; null keeps the original sound. */
    public void addAudioDataSource(String audioPath) {
    }

    /**
     * Volume, filter and watermark calls have empty bodies in this stub, so nothing passed to them
     * reaches the block that edit writes for the target, which holds only duration, size and
     * bitrate.
     */
    public void setVolumeRate(double rate) {
    }

    public void setFilter(BaseFilter filter, boolean beauty) {
    }

    /** Mask bit i set = the filter applies to clip i. */
    public void setFilter(BaseFilter filter, boolean beauty, int clipMask) {
    }

    public void addWaterMark(Context context, int x, int y, long nickId) {
    }

    public void setTargetPath(String path) {
        mTargetPath = path;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    /**
     * Only the crop size is kept; x and y are dropped. In edit a size from setTargetSize overrides
     * this one, so the crop size shows in the output only when no target size is set.
     */
    public void setCropArea(int x, int y, int width, int height) {
        mCropWidth = width;
        mCropHeight = height;
    }

    public void setTargetSize(int width, int height) {
        mTargetWidth = width;
        mTargetHeight = height;
    }

    public void prepare() {
        mStopped = false;
    }

    public void start() {
        new Thread("VideoEditer") {
            @Override
            public void run() {
                edit();
            }
        }.start();
    }

    public void stop() {
        mStopped = true;
    }

    public void release() {
        mStopped = true;
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    private void edit() {
        List<Properties> first = null;
        long duration = 0;
        for (String source : mSources) {
            List<Properties> blocks = StandInMedia.read(source);
            if (blocks == null) {
                postError(1, 0);
                return;
            }
            if (first == null) {
                first = blocks;
                duration = StandInMedia.duration(blocks);
            }
        }
        if (first == null || mTargetPath == null) {
            postError(1, 0);
            return;
        }
        if (mSegments != null && mSegments.length >= 2) {
            duration = mSegments[mSegments.length - 1];
        }

        for (int i = 1; i <= PROGRESS_STEPS; i++) {
            if (mStopped) {
                return;
            }
            postProgress((int) (duration * i / PROGRESS_STEPS), (int) duration);
        }

        int width = StandInMedia.intValue(first, "width");
        int height = StandInMedia.intValue(first, "height");
        if (mCropWidth > 0 && mCropHeight > 0) {
            width = mCropWidth;
            height = mCropHeight;
        }
        if (mTargetWidth > 0 && mTargetHeight > 0) {
            width = mTargetWidth;
            height = mTargetHeight;
        }
        Properties out = new Properties();
        out.setProperty("duration", String.valueOf(duration));
        out.setProperty("width", String.valueOf(width));
        out.setProperty("height", String.valueOf(height));
        int bitrate = mBitrate > 0 ? mBitrate : StandInMedia.intValue(first, "bitrate");
        if (bitrate > 0) {
            out.setProperty("bitrate", String.valueOf(bitrate));
        }
        try {
            StandInMedia.write(mTargetPath, out);
        } catch (IOException e) {
            postError(2, 0);
            return;
        }
        if (mStopped) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCompletionListener listener = mOnCompletionListener;
                if (!mReleased && listener != null) {
                    listener.onCompletion(VideoEditer.this);
                }
            }
        });
    }

    private void postProgress(final int current, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnProgressListener listener = mOnProgressListener;
                if (!mReleased && listener != null) {
                    listener.onProgress(VideoEditer.this, current, duration);
                }
            }
        });
    }

    private void postError(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnErrorListener listener = mOnErrorListener;
                if (!mReleased && listener != null) {
                    listener.onError(VideoEditer.this, what, extra);
                }
            }
        });
    }
}

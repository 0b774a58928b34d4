package qsbk.app.ye.videotools.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;
import qsbk.app.ye.videotools.filter.BaseFilter;

/**
 * Stand-in for the media library's VideoPlayer, which decodes, filters and renders video and
 * audio in native code. Nothing is decoded or drawn. It keeps the player's bookkeeping: a local
 * source is prepared from what the stand-ins wrote into it (duration and lyrics, see
 * StandInMedia; a file no stand-in wrote has an unknown length, and then plays without end); a
 * remote source given with a cache path is downloaded there by plain HTTP, with its progress
 * reported as info 1 (percent), and is prepared once it is complete. Once started, the position
 * follows SystemClock.uptimeMillis(), and at the end of the duration the player completes, or
 * starts over while loops remain. Listeners are called on the Looper of the thread that created
 * the player (the main Looper when it has none). Errors: 1 the source cannot be had (extra = HTTP
 * status), 2 a local source is missing, 3 the network failed.
 */
public class VideoPlayer {

    public interface OnPreparedListener {
        void onPrepared(VideoPlayer player);
    }

    public interface OnInfoListener {
        void onInfo(VideoPlayer player, int what, int extra);
    }

    public interface OnErrorListener {
        void onError(VideoPlayer player, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(VideoPlayer player);
    }

    private final Handler mHandler;
    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;

    private String[] mVideoPaths;
    private int[] mSegments;
    private String mUrl;
    private volatile boolean mDownloaded;
    private boolean mPreparePending;

    private boolean mPrepared;
    private boolean mRunning;
    private boolean mReleased;
    private long mDuration;
    private long mBasePosition;
    private long mClockStart;
    private int mLoop;
    private int mLoopsLeft;
    private String mLyrics;
    private volatile int mGeneration;
    private List<Properties> mDownloadedBlocks;

    private final Runnable mEndOfPass = new Runnable() {
        @Override
        public void run() {
            onEndOfPass();
        }
    };

    private VideoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static VideoPlayer create() {
        return new VideoPlayer();
    }

    /** A local file or a piece-wise pattern ("prefix%d.ts&0-n&"). */
    public void setDataSource(String path) {
        reset();
        mVideoPaths = new String[] { path };
    }

    /**
     * Plays the url while writing it to cachePath; the download starts here, so a caller that only
     * wants the file cached needs no prepareAsync().
     */
    public void setDataSource(String url, String cachePath) {
        reset();
        mUrl = url;
        download(url, cachePath, mGeneration);
    }

    /** A video with a separate music track. */
    public void setDataSource(String videoPath, String audioPath, int audioMode) {
        reset();
        mVideoPaths = new String[] { videoPath };
    }

    /** Several clips cut into one timeline; segments are pairs of clip index and end time (ms). */
    public void setDataSource(String[] videoPaths, String audioPath, int[] segments) {
        reset();
        mVideoPaths = videoPaths;
        mSegments = segments;
    }

    public void setSegmentInfo(int[] segments) {
        mSegments = segments;
        if (mPrepared) {
            mDuration = segmentsEnd(mDuration);
            reschedule();
        }
    }

    public void setSurface(Surface surface, int width, int height) {
    }

    public void setVolumeRate(double rate) {
    }

    public void setFilter(BaseFilter filter, boolean beauty) {
    }

    /** Mask bit i set = the filter applies to clip i. */
    public void setFilter(BaseFilter filter, boolean beauty, int clipMask) {
    }

    /** -1 repeats for ever, 0 plays once, n plays n more times. */
    public void setLoop(int loop) {
        mLoop = loop;
        mLoopsLeft = loop;
    }

    public void prepareAsync() {
        if (mReleased) {
            return;
        }
        final int generation = mGeneration;
        if (mUrl != null) {
            if (mDownloaded) {
                postPrepared(mDownloadedBlocks, generation);
            } else {
                mPreparePending = true;
            }
            return;
        }
        if (mVideoPaths == null) {
            postError(2, 0, generation);
            return;
        }
        for (String path : mVideoPaths) {
            if (!StandInMedia.exists(path)) {
                postError(2, 0, generation);
                return;
            }
        }
        postPrepared(StandInMedia.read(mVideoPaths[0]), generation);
    }

    public void start() {
        if (!mPrepared || mRunning || mReleased) {
            return;
        }
        if (mDuration > 0 && mBasePosition >= mDuration) {
            mBasePosition = 0;
            mLoopsLeft = mLoop;
        }
        mClockStart = SystemClock.uptimeMillis();
        mRunning = true;
        reschedule();
    }

    public void pause() {
        if (mRunning) {
            mBasePosition = getCurrentPosition();
            mRunning = false;
            mHandler.removeCallbacks(mEndOfPass);
        }
    }

    /** Stops playing; setDataSource() and prepareAsync() are needed to play again. */
    public void stop() {
        mRunning = false;
        mPrepared = false;
        mPreparePending = false;
        mBasePosition = 0;
        mHandler.removeCallbacks(mEndOfPass);
    }

    public void release() {
        reset();
        mReleased = true;
    }

    public void seekTo(long ms) {
        long position = Math.max(0, ms);
        if (mDuration > 0) {
            position = Math.min(position, mDuration);
        }
        mBasePosition = position;
        if (mRunning) {
            mClockStart = SystemClock.uptimeMillis();
            reschedule();
        }
    }

    public long getCurrentPosition() {
        long position = mBasePosition;
        if (mRunning) {
            position += SystemClock.uptimeMillis() - mClockStart;
        }
        if (mDuration > 0 && position > mDuration) {
            position = mDuration;
        }
        return position;
    }

    public long getDuration() {
        return mDuration;
    }

    /** The lyrics written into the source file, or null. */
    public String getLyrics() {
        return mLyrics;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** Forgets the source; callbacks of an earlier source are dropped (generation check). */
    private void reset() {
        stop();
        mGeneration++;
        mVideoPaths = null;
        mSegments = null;
        mUrl = null;
        mDownloaded = false;
        mDownloadedBlocks = null;
        mDuration = 0;
        mLyrics = null;
        mLoopsLeft = mLoop;
    }

    private long segmentsEnd(long otherwise) {
        if (mSegments != null && mSegments.length >= 2) {
            return mSegments[mSegments.length - 1];
        }
        return otherwise;
    }

    private void postPrepared(final List<Properties> blocks, final int generation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mReleased) {
                    return;
                }
                mDuration = segmentsEnd(StandInMedia.duration(blocks));
                mLyrics = StandInMedia.value(blocks, "lyrics");
                mPrepared = true;
                mPreparePending = false;
                mBasePosition = 0;
                mLoopsLeft = mLoop;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(VideoPlayer.this);
                } else {
                    // With nobody to start it on prepared, the player starts by itself.
                    start();
                }
            }
        });
    }

    private void postError(final int what, final int extra, final int generation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mReleased) {
                    return;
                }
                mPreparePending = false;
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(VideoPlayer.this, what, extra);
                }
            }
        });
    }

    private void postInfo(final int what, final int extra, final int generation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mReleased) {
                    return;
                }
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(VideoPlayer.this, what, extra);
                }
            }
        });
    }

    private void reschedule() {
        mHandler.removeCallbacks(mEndOfPass);
        if (mRunning && mDuration > 0) {
            mHandler.postDelayed(mEndOfPass, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    private void onEndOfPass() {
        if (!mRunning) {
            return;
        }
        if (mLoopsLeft != 0) {
            if (mLoopsLeft > 0) {
                mLoopsLeft--;
            }
            mBasePosition = 0;
            mClockStart = SystemClock.uptimeMillis();
            reschedule();
        } else {
            mRunning = false;
            mBasePosition = mDuration;
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    private void download(final String url, final String cachePath, final int generation) {
        new Thread("VideoPlayer-download") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    int status = connection.getResponseCode();
                    if (status >= 400) {
                        postError(1, status, generation);
                        return;
                    }
                    long total = connection.getContentLength();
                    File file = new File(cachePath);
                    File dir = file.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[16 * 1024];
                        long done = 0;
                        int lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (generation != mGeneration) {
                                return;
                            }
                            out.write(buf, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                postInfo(1, percent, generation);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    downloaded(StandInMedia.read(cachePath), generation);
                } catch (IOException | RuntimeException e) {
                    postError(3, 0, generation);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /** The cached file is read here, since the callers may move it once it is complete. */
    private void downloaded(final List<Properties> blocks, final int generation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mReleased) {
                    return;
                }
                mDownloaded = true;
                mDownloadedBlocks = blocks;
                if (mPreparePending) {
                    postPrepared(blocks, generation);
                }
                postInfo(1, 100, generation);
            }
        });
    }
}

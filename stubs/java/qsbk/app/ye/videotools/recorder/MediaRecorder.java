package qsbk.app.ye.videotools.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import qsbk.app.ye.videotools.StandInMedia;
import qsbk.app.ye.videotools.utils.MediaProbe;

/**
 * Stand-in for the media library's MediaRecorder, which encodes the rendered camera frames and the
 * sound (the microphone, or the background music it plays along) into segment files in native
 * code. Nothing is encoded. It keeps the recorder's bookkeeping: each start or resume opens
 * segment i, written as "prefix + i + .ts", and each pause or stop closes it; a segment file is
 * one stand-in block with its duration and the record size (see StandInMedia). The position is
 * the recorded time, following SystemClock.uptimeMillis() while a segment is open. With music the
 * recording ends with the music (its duration is probed from the music file) and the music
 * completion listener is called; without music it ends at the maximum record time and the
 * completion listener is called. Listeners are called on the Looper of the thread that created
 * the recorder (the main Looper when it has none). Without music the microphone is opened through
 * AudioRecorder.
 */
public class MediaRecorder {

    public interface OnMusicCompletionListener {
        void onCompletion(MediaRecorder mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaRecorder mp);
    }

    private final Handler mHandler;
    private OnMusicCompletionListener mOnMusicCompletionListener;
    private OnCompletionListener mOnCompletionListener;

    private String mPrefix;
    private String mAudioPath;
    private long mMusicDuration;
    private long mMaxRecordTime;
    private int mWidth;
    private int mHeight;
    private final List<Long> mSegments = new ArrayList<>();

    private boolean mPrepared;
    private boolean mHasAudio;
    private boolean mStarted;
    private boolean mPaused;
    private boolean mEnded;
    private long mSegmentStart = -1;
    private AudioRecorder mMicrophone;
    private boolean mMicrophoneRecording;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            closeSegment();
            mEnded = true;
            if (mHasAudio) {
                if (mOnMusicCompletionListener != null) {
                    mOnMusicCompletionListener.onCompletion(MediaRecorder.this);
                }
            } else if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(MediaRecorder.this);
            }
        }
    };

    private MediaRecorder() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static MediaRecorder create() {
        return new MediaRecorder();
    }

    public void setOutputFilePrefix(String prefix) {
        mPrefix = prefix;
    }

    public void setBackgroundAudio(String musicPath) {
        mAudioPath = musicPath;
    }

    public void maxRecordTime(int ms) {
        mMaxRecordTime = ms;
    }

    /** Speed of the recorded video against the music; frames are not recorded here. */
    public void setRate(int numerator, int denominator) {
    }

    public void setFramesPerSecond(int fps) {
    }

    public void setDimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Takes back the segments of an earlier recording, to record on after them. */
    public void setSegmentInfo(SegmentInfo info) {
        mSegments.clear();
        if (info != null && info.mDurations != null) {
            for (long duration : info.mDurations) {
                mSegments.add(duration);
            }
        }
    }

    public SegmentInfo getSegmentInfo() {
        long[] durations = new long[mSegments.size()];
        for (int i = 0; i < durations.length; i++) {
            durations[i] = mSegments.get(i);
        }
        return new SegmentInfo(durations);
    }

    /**
     * hasAudio: record along the background music (which must exist), else from the microphone.
     */
    public void prepare(boolean hasAudio) {
        if (mPrefix == null || mWidth <= 0 || mHeight <= 0) {
            throw new IllegalStateException("output prefix and dimension must be set");
        }
        mHasAudio = hasAudio;
        if (hasAudio) {
            if (!StandInMedia.exists(mAudioPath)) {
                throw new IllegalArgumentException("no background audio " + mAudioPath);
            }
            mMusicDuration = new MediaProbe(mAudioPath).mDuration;
        } else {
            mMicrophone = AudioRecorder.createAudioRecorder(null);
            try {
                mMicrophone.start();
                mMicrophoneRecording = true;
            } catch (IllegalStateException e) {
                mMicrophoneRecording = false;
            }
        }
        mPrepared = true;
    }

    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        if (mStarted) {
            return;
        }
        mStarted = true;
        mPaused = false;
        openSegment();
    }

    public void pause() {
        if (mStarted && !mPaused) {
            closeSegment();
            mPaused = true;
        }
    }

    public void resume() {
        if (mStarted && mPaused) {
            mPaused = false;
            openSegment();
        }
    }

    /** Closes the open segment; the segment files stay. */
    public void stop(boolean totallyComplete) {
        closeSegment();
        mStarted = false;
        mPaused = false;
        if (mMicrophone != null) {
            mMicrophone.stop();
            mMicrophoneRecording = false;
        }
    }

    public void release() {
        stop(false);
        mHandler.removeCallbacksAndMessages(null);
        mPrepared = false;
    }

    public boolean isStart() {
        return mStarted;
    }

    public boolean isPause() {
        return mPaused;
    }

    /** Whether the sound is being captured: the music is, the microphone only if it opened. */
    public boolean isRecordEnable() {
        return mHasAudio || mMicrophoneRecording;
    }

    /** The background music's duration in ms (0 without music). */
    public long getDuration() {
        return mHasAudio ? mMusicDuration : 0;
    }

    public long getCurrentPosition() {
        long position = recorded();
        if (mSegmentStart >= 0) {
            position += SystemClock.uptimeMillis() - mSegmentStart;
        }
        long limit = limit();
        if (limit > 0 && position > limit) {
            position = limit;
        }
        return position;
    }

    /** The measured loudness of the microphone sound; the stand-in measures none (0). */
    public double getVolumeRate() {
        return 0;
    }

    public boolean removeLastSegment() {
        if (mSegmentStart >= 0 || mSegments.isEmpty()) {
            return false;
        }
        int last = mSegments.size() - 1;
        File file = new File(segmentPath(last));
        if (file.exists() && !file.delete()) {
            return false;
        }
        mSegments.remove(last);
        mEnded = false;
        return true;
    }

    /** The last recorded frame: a plain bitmap of the record size, once something is recorded. */
    public Bitmap getLastFrame() {
        if (getCurrentPosition() <= 0 || mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        return Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public void setOnMusicCompletionListener(OnMusicCompletionListener listener) {
        mOnMusicCompletionListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    private long limit() {
        return mHasAudio ? mMusicDuration : mMaxRecordTime;
    }

    private long recorded() {
        long sum = 0;
        for (long duration : mSegments) {
            sum += duration;
        }
        return sum;
    }

    private String segmentPath(int index) {
        return mPrefix + index + ".ts";
    }

    private void openSegment() {
        if (mEnded || mSegmentStart >= 0) {
            return;
        }
        mSegmentStart = SystemClock.uptimeMillis();
        writeSegment(mSegments.size(), 0);
        long limit = limit();
        if (limit > 0) {
            mHandler.postDelayed(mEnd, Math.max(0, limit - recorded()));
        }
    }

    private void closeSegment() {
        if (mSegmentStart < 0) {
            return;
        }
        mHandler.removeCallbacks(mEnd);
        long duration = getCurrentPosition() - recorded();
        mSegmentStart = -1;
        mSegments.add(duration);
        writeSegment(mSegments.size() - 1, duration);
    }

    private void writeSegment(int index, long duration) {
        Properties block = new Properties();
        block.setProperty("duration", String.valueOf(duration));
        block.setProperty("width", String.valueOf(mWidth));
        block.setProperty("height", String.valueOf(mHeight));
        try {
            StandInMedia.write(segmentPath(index), block);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

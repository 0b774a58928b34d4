package qsbk.app.ye.videotools.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Stand-in for the media library's AudioRecorder, which captures microphone sound for its native
 * encoder. This one opens the platform's microphone (android.media.AudioRecord) and keeps no
 * samples: start() throws IllegalStateException when the microphone cannot record (no
 * permission, no device), as the original does.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 44100;

    private AudioRecord mRecord;

    private AudioRecorder() {
    }

    /** The only caller passes null: nothing is written. */
    public static AudioRecorder createAudioRecorder(String outputPath) {
        return new AudioRecorder();
    }

    public void start() {
        if (mRecord != null) {
            return;
        }
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            throw new IllegalStateException("no microphone");
        }
        AudioRecord record;
        try {
            record = new AudioRecord(android.media.MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        } catch (RuntimeException e) {
            throw new IllegalStateException("microphone unavailable", e);
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("microphone unavailable");
        }
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            throw new IllegalStateException("microphone busy");
        }
        mRecord = record;
    }

    public void stop() {
        if (mRecord != null) {
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
    }

    boolean isRecording() {
        return mRecord != null;
    }
}

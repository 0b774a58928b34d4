/*
 * Queues raw PCM buffers for playback on one background thread. Each call posts a task that builds
 * a streaming AudioTrack, writes the whole buffer, stops the track and releases it. The executor
 * has a single thread, so sounds play in call order and never overlap.
 */
package qsbk.app.remix.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays short raw sounds (16-bit mono PCM at 44.1 kHz, like the record count-down tone) through an
 * AudioTrack, one after another on a worker thread so the caller is never blocked.
 */
public class AudioTrackManager {

    private static final int SAMPLE_RATE = 44100;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AudioTrackManager create() {
        return new AudioTrackManager();
    }

    public void playAudioTrack(final byte[] data, final int offset, final int length) {
        // Null or empty buffers are dropped before any work is queued.
        if (data == null || length <= 0) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The size is asked for on every play, so each sound gets its own fresh track.
                int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = null;
                try {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 1024), AudioTrack.MODE_STREAM);
                    track.play();
                    // In stream mode write blocks until the data is queued, and stop then lets the
                    // queued samples finish before the track halts.
                    track.write(data, offset, length);
                    track.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    if (track != null) {
                        track.release();
                    }
                }
            }
        });
    }
}

/*
 * Hands out one AudioManager-backed helper, made lazily from the app context, that reads the
 * current and the maximum volume of an audio stream.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's sound volume.
 */
public class VolumeHelper {
    private static VolumeHelper sInstance;

    private final AudioManager mAudioManager;

    private VolumeHelper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * synchronized, so threads racing on the first call still share one instance; the app context
     * is used, so the helper holds no activity.
     */
    public static synchronized VolumeHelper getInstance() {
        if (sInstance == null) {
            sInstance = new VolumeHelper(AppServices.getInstance().getAppContext());
        }
        return sInstance;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public int getCurrentVolume(int streamType) {
        return mAudioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }
}

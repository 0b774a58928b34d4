/*
 * Plays one music track at a time for the app through a single lazily created VideoPlayer shared
 * by every caller of getInstance. setMusic stops the current track, resets the new Music,
 * registers info, error and completion listeners and starts async preparation from a local file or
 * from the song URL with a cache path. play, pause and stop drive the player and switch the
 * Music's playing state, and each notifies the one registered ProgressListener so a list row can
 * redraw. release frees the player and clears the track and listener, after which setMusic creates
 * a fresh player.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.text.TextUtils;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.ye.videotools.player.VideoPlayer;
import com.qiushibaike.statsdk.StatsAgent;

public class MusicPlayerManager {
    private static final String TAG = MusicPlayerManager.class.getSimpleName();
    private static MusicPlayerManager mInstance;
    private Context mContext;
    private VideoPlayer mVideoPlayer;
    private Music mMusic;
    private ProgressListener mProgressUpdateListener;

    private MusicPlayerManager() {
        mContext = AppController.getAppContext();
    }

    /**
     * Created on first call; every later call returns the same object, so the player, the current
     * Music and the listener are shared app-wide.
     */
    public static MusicPlayerManager getInstance() {
        if (mInstance == null) {
            mInstance = new MusicPlayerManager();
        }
        return mInstance;
    }

    /**
     * Returns an empty string when no track is set, so callers can compare ids without a null
     * check.
     */
    public String getMusicId() {
        return mMusic != null ? mMusic.id : "";
    }

    public void setMusic(Music music) {
        // Stopping first marks the previous track paused and notifies the listener before mMusic
        // is replaced, so the old row stops showing as playing.
        stop();
        mMusic = music;
        if (mMusic != null) {
            // Reset runs even for an invalid track, which is still held in mMusic after the
            // validity check returns.
            mMusic.reset();
        }
        if (music == null || !music.isValid()) {
            return;
        }
        if (mVideoPlayer == null) {
            // The player is reused across tracks and only created when absent, on first use or
            // after release.
            mVideoPlayer = VideoPlayer.create();
        }
        if (mVideoPlayer == null) {
            StatsAgent.onEvent(mContext, "player_create_failed", "music play");
            ToastUtils.Short(R.string.music_list_player_fail);
        } else {
            mVideoPlayer.setOnInfoListener(new VideoPlayer.OnInfoListener() {

                @Override
                public void onInfo(VideoPlayer mp, int what, int extra) {
                    switch (what) {
                        case 1:
                            // extra carries the cache progress in percent
                            Logger.d(TAG, " music cache progress " + extra);
                            if (mProgressUpdateListener != null) {
                                mProgressUpdateListener.onProgressUpdate(extra, 100);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            mVideoPlayer.setOnErrorListener(new VideoPlayer.OnErrorListener() {
                @Override
                public void onError(VideoPlayer mp, int what, int extra) {
                    switch (what) {
                        case 2:
                            // broken local cache: drop it and load again
                            if (mMusic != null) {
                                mMusic.deleteLocalCacheFile();
                                // Re-entering setMusic with the same track stops the player,
                                // resets the Music, re-registers the listeners and prepares again;
                                // with the local file deleted it now loads from the URL.
                                setMusic(mMusic);
                            }
                            break;
                        case 3:
                        case 4:
                            // With no network a retry would fail again, so only a toast is shown;
                            // otherwise the same track is reloaded through setMusic.
                            if (!NetworkUtils.getInstance().isNetworkAvailable()) {
                                ToastUtils.Short(R.string.network_not_well);
                            } else {
                                if (mMusic != null) {
                                    setMusic(mMusic);
                                }
                            }
                            break;
                        default:
                            ToastUtils.Short(mContext.getString(R.string.video_record_load_music_fail));
                            break;
                    }
                    StatsAgent.onEvent(mContext, "music_load_error", what + "", extra + "", "", "");
                }
            });
            mVideoPlayer.setOnCompletionListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(VideoPlayer mp) {
                    // The save and the onCompletion callback are skipped once the Music is already
                    // marked cache-complete.
                    if (!mMusic.isCacheCompleted()) {
                        mMusic.setCacheCompleted(true);
                        mMusic.saveToLocal();
                        if (mProgressUpdateListener != null) {
                            mProgressUpdateListener.onCompletion();
                        }
                    }
                }
            });
            String localFilePath = music.getLocalFilePathIfExist();
            // A file already on disk is played directly; otherwise the cache folder is made first
            // so the player can write the downloaded song to the path derived from its URL.
            if (!TextUtils.isEmpty(localFilePath)) {
                mVideoPlayer.setDataSource(localFilePath);
            } else {
                StorageUtils.createFolder(StoragePaths.getMusicCacheRoot());
                mVideoPlayer.setDataSource(music.song_url, MediaPathUtils.getCacheMusicFilePath(music.song_url));
            }
            mVideoPlayer.prepareAsync();
            mVideoPlayer.setLoop(-1);
            mMusic.setPlaying();
        }
    }

    public void play() {
        if (mVideoPlayer != null) {
            mVideoPlayer.start();
            mMusic.setPlaying();
            if (mProgressUpdateListener != null) {
                mProgressUpdateListener.onNotifyItemChanged();
            }
        }
    }

    public void pause() {
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
            mMusic.setPause();
            if (mProgressUpdateListener != null) {
                mProgressUpdateListener.onNotifyItemChanged();
            }
        }
    }

    public void stop() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
            if (mMusic != null) {
                mMusic.setPause();
                if (mProgressUpdateListener != null) {
                    mProgressUpdateListener.onNotifyItemChanged();
                }
            }
        }
    }

    /**
     * Nothing is cleared when no player exists, so a listener set before any track is loaded
     * survives a release call.
     */
    public void release() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
            mMusic = null;
            mProgressUpdateListener = null;
        }
    }

    public void setOnProgressUpdateListener(ProgressListener listener) {
        mProgressUpdateListener = listener;
    }

    /**
     * onProgressUpdate receives the cache percentage with a max of 100, onCompletion fires when
     * playback completes on a track not yet marked cache-complete, and onNotifyItemChanged follows
     * every play, pause and stop.
     */
    public interface ProgressListener {

        void onProgressUpdate(int position, int max);

        void onCompletion();

        void onNotifyItemChanged();
    }
}

/*
 * Embeds a video player in a view: a texture surface for frames, a cover image, a play button and
 * a touch layer that turns taps into pause, resume or a like animation. Callers set a single path,
 * with optional music, or a set of segment files; playback is prepared once both a path and a
 * surface exist, whichever comes last. The prepare step picks a data source, registers player
 * callbacks and reports buffering, progress and completion to an optional listener, plus playback
 * events to the stats service. The fields mIsPlaying, mUserPauseVideo and mutex, shared by the
 * touch, button and player callbacks, decide whether a tap resumes the paused player or prepares
 * it again.
 */
package qsbk.app.remix.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.qiushibaike.statsdk.StatsAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import qsbk.app.core.utils.screen.ScreenUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class VideoPlayerView extends LinearLayout implements View.OnTouchListener {
    private static final String TAG = VideoPlayerView.class.getSimpleName();
    private Context mContext;
    private Handler mHandler;
    /**
     * Fair lock taken around surface creation and prepare, so the surface callback and
     * invokePrepare do not prepare at the same time.
     */
    private ReentrantLock mMutexLock;
    /**
     * Set to true at the end of prepare and back to false in stop; while true, invokePrepare does
     * not prepare again, although the surface callback and play() still do.
     */
    private boolean mutex = false;
    private boolean mCacheComplete = false; // 视频是否已加载完毕

    private SimpleDraweeView mCoverView;
    private FrameLayout mTouchView;
    private ImageView mPlayBtnIV;
    private TextureView mTextureView;
    private VideoPlayer mVideoPlayer;
    private String mVideoPath;
    private String mAudioPath;
    private String[] mVideoPaths;
    private int[] mSegmentInfos;

    private Surface mSurface;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mIsPlaying = false; // 是否正在播放
    /**
     * Decides what play() does: true resumes the existing player, false runs a full prepare with
     * autoplay.
     */
    private boolean mUserPauseVideo = false; // 视频播放是否被用户暂停, true-用户暂停, false-用户没有暂停
    private boolean mAutoPlay = true;
    private boolean mLoop = true;
    /**
     * Pending filters as (key, flag) pairs; toPlay applies them each time playback starts, and
     * setFilter and setFilters replace them.
     */
    private List<Pair<String, Boolean>> mVideoFilers;

    private long mLastPlayPosition = 0;
    private int mLastDownX;
    private int mLastDownY;
    private int mLastTouchX;
    private int mLastTouchY;
    private int mLastTouchDuration;
    private boolean mLastTouchPlaying = false;
    private boolean isDoubleTapLike = true; // 视频的单双击是否要解释成点赞, true-可以点赞, false-不可以点赞
    private boolean isPlayBtnClickable = true;
    private long mBeginLoadtime = 0; // 开始加载视频的时间
    /**
     * Cleared after the first buffering stall is reported and never set again here, so each view
     * reports at most one break point.
     */
    private boolean reportBreakPoint = true;

    private OnProgressUpdateListener mProgressUpdateListener;
    private VideoCanPlayListener mVideoCanPlayListener;
    private OnDoubleClickListener mDoubleClickListener;
    private OnSingleClickListener mSingleClickListener;

    private Video mVideo;
    private Music mMusic;
    private double mVolumeRate; // 音量比例

    public interface OnSingleClickListener {
        /**
         * Returning true means the listener handled the tap, and the view then skips its own
         * hide-keyboard and play/pause handling.
         */
        boolean singleClick();
    }

    public interface OnDoubleClickListener {
        void doubleClick();
    }

    public interface OnProgressUpdateListener {
        /**
         * In the calls made here the first value is a 0..100 percentage and the second is always
         * 100.
         */
        void onProgressUpdate(int percent, int totalTime);

        void onBufferingStart(int parsePerent, int totalSize);

        void onBufferingEnd();

        void onCompletion();

        void onUserPause(boolean paused);

        void hideProgress();
    }

    public interface VideoCanPlayListener {
        /**
         * Checked at the start of each prepare; returning false makes prepare return before any
         * player is created or configured.
         */
        boolean isVideoCanPlay();
    }

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidget(context);
    }

    /**
     * Inflates the layout, wires the play button and touch layer, and registers the surface
     * callbacks that start and end the player's life.
     */
    private void initWidget(Context context) {
        mContext = context;
        mHandler = new Handler();
        mMutexLock = new ReentrantLock(true);

        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_video_player_view, this);
        mCoverView = (SimpleDraweeView) rootView.findViewById(R.id.cover);
        mTouchView = (FrameLayout) rootView.findViewById(R.id.touch_view);
        mPlayBtnIV = (ImageView) rootView.findViewById(R.id.play_btn);
        mPlayBtnIV.setOnClickListener(mClickListener);
        mTextureView = (TextureView) findViewById(R.id.textureView);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int width, int height) {
                Logger.d(TAG, "onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Logger.d(TAG, "onSurfaceTextureDestroyed");

                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                release();
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Logger.d(TAG, "onSurfaceTextureAvailable width:" + width + "  height:" + height + ", object:" + VideoPlayerView.this.toString());
                mMutexLock.lock();
                mSurface = new Surface(surfaceTexture);
                mSurfaceWidth = width;
                mSurfaceHeight = height;
                prepare(mSurface, mSurfaceWidth, mSurfaceHeight);
                mMutexLock.unlock();
            }
        });
        mGestureDetector = new GestureDetectorCompat(mContext, new VideoGestureListener());
        mTouchView.setClickable(true);
        mTouchView.setOnTouchListener(this);
    }

    public void setViewContent(Video video) {
        mVideo = video;
        AppHelper.loadVideoImage(mCoverView, video, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT);
    }

    /**
     * Requires setViewContent to have been called, since mVideo is read without a null check.
     */
    public void clearCoverView() {
        AppHelper.releaseFrescoCache(mVideo.pic_url);
        AppHelper.releaseFrescoCache(mVideo.getMusicAlbumPic());
        AppHelper.releaseFrescoCache(mVideo.getAuthorAvatar());
    }

    /**
     * Clears any music, so no separate audio track is used, and keeps the screen on.
     */
    public void setVideoPath(String videoPath) {
        setVideoPath(videoPath, null);
        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Resets the segment fields, so this single path wins over any earlier multi-segment source;
     * with no music the audio path becomes empty, which makes prepare use the one-argument data
     * source.
     */
    public void setVideoPath(String videoPath, Music music) {
        mMusic = music;
        mVideoPath = videoPath;
        mVideoPaths = null;
        if (music != null) {
            mAudioPath = music.getPath();
        } else {
            mAudioPath = "";
        }
        mSegmentInfos = null;
        invokePrepare();
        Logger.d(TAG, "setVideoPath videoPath:" + videoPath + ", audioPath:" + mAudioPath + ", object:" + this.toString());
    }

    /**
     * Clears the user-pause flag so a later play() prepares again rather than resuming; it
     * prepares now only if a surface exists and no prepare has run since the last stop.
     */
    private void invokePrepare() {
        mUserPauseVideo = false;
        mMutexLock.lock();
        if (mSurface != null && !mutex) {
            prepare(mSurface, mSurfaceWidth, mSurfaceHeight);
        }
        mMutexLock.unlock();
        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Multi-segment source: mVideoPath becomes null, so getVideoPath returns null and stop skips
     * its compressed-file cleanup. Prepare uses these arrays only when the path array is non-empty
     * and info is non-null.
     */
    public void setVideoPath(String[] videoPayth, String audioPath, int[] info) {
        mVideoPath = null;
        mVideoPaths = videoPayth;
        mAudioPath = audioPath;
        mSegmentInfos = info;
        invokePrepare();
    }

    public boolean hasSetVideoPath() {
        // True for either a non-empty single path or a non-empty array of segment paths.
        return !TextUtils.isEmpty(mVideoPath) || (mVideoPaths != null && mVideoPaths.length > 0);
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public boolean isUserPauseVideo() {
        return mUserPauseVideo;
    }

    public boolean isVideoPlaying() {
        return mIsPlaying;
    }

    private void prepare(final Surface surface, final int surfaceWidth, final int surfaceHeight) {
        prepare(surface, surfaceWidth, surfaceHeight, false);
    }

    /**
     * The autoPlay argument starts playback once prepared even when mAutoPlay is false; the
     * three-argument overload passes false.
     */
    private void prepare(final Surface surface, final int surfaceWidth, final int surfaceHeight, final boolean autoPlay) {
        Logger.d(TAG, "prepare videoPath:" + mVideoPath + ", object:" + this.toString());
        if (!hasSetVideoPath()) {
            return;
        }
        if (mVideoCanPlayListener != null && !mVideoCanPlayListener.isVideoCanPlay()) {
            return;
        }

        // The player is reused across prepares and only created when absent, for example on the
        // first call or after release() set it to null.
        if (mVideoPlayer == null) {
            mVideoPlayer = VideoPlayer.create();
        }

        if (mVideoPlayer == null) {
            StatsAgent.onEvent(mContext, "player_create_failed", "video play");
            ToastUtils.Short(R.string.video_player_view_create_fail);
            return;
        }

        // The stored volume rate is applied here only for empty music with a positive rate;
        // setVolumeRate also applies it at once when a player already exists.
        if (mMusic != null && mMusic.isEmptyMusic()) {
            if (mVolumeRate > 0) {
                mVideoPlayer.setVolumeRate(mVolumeRate);
            }
        }

        String localFilePath = "";
        final boolean hasLocalCachedVideo;
        // Data source choice: segment arrays first, then a local file (a recorded path, a cached
        // download or a piecewise recording), and otherwise streaming from the network into a
        // cache file.
        if (mVideoPaths != null && mVideoPaths.length > 0 && mSegmentInfos != null) {
            mVideoPlayer.setDataSource(mVideoPaths, mAudioPath, mSegmentInfos);
            hasLocalCachedVideo = true;
        } else {
            if (MediaPathUtils.isRecordRelativeVideoPath(mVideoPath)) { // 视频是录制的，使用短录制文件路径
                localFilePath = mVideoPath;
            } else {
                localFilePath = MediaPathUtils.getLocalVideoFilePath(mVideoPath);
            }
            // A piecewise recording counts as local even when no file exists at localFilePath, so
            // it takes the local branch.
            hasLocalCachedVideo = FileUtils.isFileExist(localFilePath)
                    || MediaPathUtils.isPiecewiseRecordVideoPath(mVideoPath);
            if (hasLocalCachedVideo) { // 对于下载文件，如果本地缓存的视频文件存在
                if (TextUtils.isEmpty(mAudioPath)) {
                    mVideoPlayer.setDataSource(localFilePath);
                } else {
                    mVideoPlayer.setDataSource(localFilePath, mAudioPath, 0);
                }
            } else { // 对于下载文件，如果本地缓存的视频文件不存在
                StorageUtils.createFolder(StoragePaths.getVideoCacheRoot());
                String cachePath = MediaPathUtils.getCacheVideoFilePath(mVideoPath);
                mVideoPlayer.setDataSource(mVideoPath, cachePath);

                if (mProgressUpdateListener != null) {
                    mProgressUpdateListener.onBufferingStart(0, 100);
                }
                // Start time for the load-time stat; it is only set on the streaming branch, so
                // onPrepared reports load time only for network videos, until stop resets it to 0.
                mBeginLoadtime = System.currentTimeMillis();
            }
        }

        // Final copies so the error callback can delete or copy the local file that was chosen
        // here; on the segment branch the path is empty.
        final File localFile = new File(localFilePath);
        final String localPath = localFilePath;
        mVideoPlayer.setSurface(surface, surfaceWidth, surfaceHeight);
        mVideoPlayer.prepareAsync();
        // Passes -1 when looping is on and 0 when it is off.
        mVideoPlayer.setLoop(mLoop ? -1 : 0);
        mVideoPlayer.setOnPreparedListener(new VideoPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(VideoPlayer mp) {
                Logger.e(TAG, "onPrepared mp:" + mp);
                if (mVideo != null) {
                    StatsAgent.onEvent(mContext, "video_play_start", Long.toString(mVideo.id), 1,
                            Long.toString(AccountManager.getInstance().getUserId()), "", "");
                }

                if (mAutoPlay || autoPlay) {
                    toPlay();
                } else {
                    // Without autoplay, a cached video shows full progress at once because no
                    // buffering updates will follow.
                    if (mProgressUpdateListener != null && hasLocalCachedVideo) { // 本地已有缓存，直接显示完整进度
                        mProgressUpdateListener.onProgressUpdate(100, 100);
                    }
                }

                if (mProgressUpdateListener != null) {
                    mProgressUpdateListener.onBufferingEnd();
                }

                // 计算视频播放耗时
                if (mBeginLoadtime > 0) {
                    long duration = System.currentTimeMillis() - mBeginLoadtime;
                    Logger.d(TAG, "First Ready to play begin at: " + mBeginLoadtime + "; loadtime: " + duration);
                    if (mVideo != null) {
                        StatsAgent.onEventDuration(mContext, "video_play_load_time", Long.toString(mVideo.id),
                                duration, Long.toString(AccountManager.getInstance().getUserId()), "", "");
                    }
                }
            }
        });
        mVideoPlayer.setOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(VideoPlayer mp, int what, int extra) {
                Logger.e(TAG, "onError what:" + what + "extra:" + extra);
                String recordErrorPath = "";
                switch (what) {
                    // Retries by preparing again only when the network is up and the surface still
                    // exists; with no network it just shows a toast and does not retry.
                    case 3: // 网络下载异常引发播放异常（先看网络是否可用，不可用toast提示用户，可用的话继续播放）
                    case 4:
                        if (!NetworkUtils.getInstance().isNetworkAvailable()) { // 网络出错，toast提示
                            ToastUtils.Short(R.string.network_not_well);
                            break;
                        }
                        if (mSurface != null) {
                            prepare(mSurface, mSurfaceWidth, mSurfaceHeight);
                        }
                        break;
                    case 2: // 本地文件错误
                        // The double-tap-like flag is used here to tell feed videos from local
                        // recordings: the first deletes the bad cache and prepares again, the
                        // second keeps a copy in the error folder.
                        if (isDoubleTapLike) { // 视频视脏数据，删除缓存即可
                            FileUtils.deleteFileIfExist(localPath);
                            prepare(mSurface, mSurfaceWidth, mSurfaceHeight);
                        } else { // 视频是本地录制的，copy一份到Error目录下，方便抓包分析
                            ToastUtils.Long(R.string.video_player_view_file_error);
                            recordErrorPath = StoragePaths.getErrorRoot() + File.separator + localFile.getName();
                            File errorFile = new File(recordErrorPath);
                            FileUtils.copyfile(localFile, errorFile, true);
                        }
                        break;
                }
                if (isDoubleTapLike) {
                    StatsAgent.onEvent(mContext, "video_load_error", what + "", extra + "", "", "");
                } else {
                    // For recording errors the error path goes with the event and a report is
                    // forced at once.
                    StatsAgent.onEvent(mContext, "video_load_error", what + "", extra + "", "record file error", recordErrorPath);
                    StatsAgent.forceReport(mContext);
                }
            }
        });
        mVideoPlayer.setOnInfoListener(new VideoPlayer.OnInfoListener() {
            @Override
            public void onInfo(VideoPlayer mp, int what, int extra) {
                Logger.e(TAG, "onInfo what: " + what + ", extra:" + extra);
                switch (what) {
                    case 2: // 开始缓冲
                        // Buffering means frames have stopped, so the view counts as not playing
                        // until buffering ends.
                        mIsPlaying = false;
                        if (mProgressUpdateListener != null) {
                            mProgressUpdateListener.onBufferingStart(extra, 100);
                        }
                        if (reportBreakPoint) {
                            reportBreakPoint = false;
                            Logger.d(TAG, "The first Break Point occurs");
                            if (mVideo != null) {
                                StatsAgent.onEvent(mContext, "video_play_break_point", Long.toString(mVideo.id), Long.toString(AccountManager.getInstance()
                                        .getUserId()), "", "");
                            }
                        }
                        break;
                    case 3: // 缓冲结束
                        Logger.e(TAG, "KPLAYER_INFO_BUFFERING_END extra:" + extra);
                        mIsPlaying = true;
                        if (mProgressUpdateListener != null) {
                            mProgressUpdateListener.onBufferingEnd();
                        }
                        break;
                    case 1: // 缓存进度更新
                        if (mProgressUpdateListener != null) {
                            mProgressUpdateListener.onProgressUpdate(extra, 100);
                        }
                        // Only a progress of 100 or more marks the cache complete; stop and
                        // onDetachedFromWindow then save the file locally.
                        mCacheComplete = extra >= 100;
                        break;
                }
            }
        });
        mVideoPlayer.setOnCompletionListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(VideoPlayer mp) {
                // Reaching the end means the whole file has been read, so it is marked cached even
                // if no progress update reached 100.
                mCacheComplete = true;
                if (!mLoop) {
                    mIsPlaying = false;
                }
                if (mProgressUpdateListener != null) {
                    mProgressUpdateListener.onCompletion();
                }
                if (mVideo != null) {
                    StatsAgent.onEvent(mContext, "video_play_end", Long.toString(mVideo.id), 1,
                            Long.toString(AccountManager.getInstance().getUserId()), "", "");
                    // An end event is followed at once by a start event, so with looping on each
                    // loop counts as a new play.
                    StatsAgent.onEvent(mContext, "video_play_start", Long.toString(mVideo.id), 1,
                            Long.toString(AccountManager.getInstance().getUserId()), "", "");
                }
            }
        });
        // Marks this source as prepared so invokePrepare does not prepare again until stop clears
        // the flag.
        mutex = true;
    }

    /**
     * Toggles playback: while playing it pauses and shows the play button; when stopped it starts
     * a prepared player directly if autoplay is off, and otherwise goes through play().
     */
    public void start() {
        if (!mIsPlaying) { // 停止情况下启动播放
            if (!mAutoPlay) {// 不是自动播放，手动启动
                toPlay();
            } else {
                play();
            }
        } else { // 播放中再点击，暂停视频播放
            pause(true);
        }
    }

    /**
     * Needs a prepared non-null player, since setFilterIfPlaying and start use mVideoPlayer
     * without a check; it is called from onPrepared and from start().
     */
    private void toPlay() {
        mIsPlaying = true;
        mPlayBtnIV.setVisibility(View.INVISIBLE);
        mTextureView.setAlpha(1.0f);
        setFilterIfPlaying(mVideoFilers);
        mVideoPlayer.start();
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onUserPause(false);
        }
    }

    /**
     * Replaces all pending filters with this one, and applies it right away if a player exists.
     */
    public void setFilter(String key, boolean defFilter) {
        if (mVideoFilers == null) {
            mVideoFilers = new ArrayList<>();
        } else {
            mVideoFilers.clear();
        }

        Pair<String, Boolean> pair = new Pair<>(key, defFilter);
        mVideoFilers.add(pair);

        if (mVideoPlayer != null) {
            BaseFilter filter = VideoFilterData.getFilter(mContext, key);
            mVideoPlayer.setFilter(filter, defFilter);
        }
    }

    /**
     * While playing, the filters are applied at once and not stored, so getVideoFilters keeps the
     * earlier list; otherwise they are stored for the next toPlay.
     */
    public void setFilters(List<Pair<String, Boolean>> filters) {
        if (mVideoPlayer != null && isVideoPlaying()) {
            setFilterIfPlaying(filters);
        } else {
            mVideoFilers = filters;
        }
    }

    public List<Pair<String, Boolean>> getVideoFilters() {
        return mVideoFilers;
    }

    /**
     * Null does nothing. One entry is applied directly. With more entries, equal (key, flag) pairs
     * are grouped into one call whose bitmask holds each member's index.
     */
    private void setFilterIfPlaying(List<Pair<String, Boolean>> filters) {
        if (filters != null) {
            int size = filters.size();
            if (size == 1) {
                Pair<String, Boolean> pair = filters.get(0);
                BaseFilter filter = VideoFilterData.getFilter(mContext, pair.first);
                mVideoPlayer.setFilter(filter, pair.second);
            } else {
                // Indexes already folded into an earlier group; they are skipped when the outer
                // loop reaches them.
                Set<Integer> checked = new HashSet<>();
                boolean all = true;
                for (int i = 0; i < size; i++) {
                    if (checked.contains(i)) {
                        continue;
                    }
                    Pair<String, Boolean> pair = filters.get(i);
                    // Example: [(a,true),(b,false),(a,true)] gives mask 0b101 for i=0 and marks 2
                    // as checked, then mask 0b010 for i=1, and i=2 is skipped.
                    int indexes = 1 << i;
                    int k = i + 1;
                    for (; k < size; k++) {
                        Pair<String, Boolean> nextPair = filters.get(k);
                        // The flags are compared with == on Boolean objects, which works here
                        // because boxed true and false are the shared Boolean constants.
                        if (pair.first.equals(nextPair.first) && pair.second == nextPair.second) {
                            checked.add(k);
                            indexes = indexes | (1 << k);
                        } else if (all) {
                            all = false;
                        }
                    }
                    if (all && i == 0 && k == size - 1) {
                        indexes = 0;
                    }
                    BaseFilter filter = VideoFilterData.getFilter(mContext, pair.first);
                    mVideoPlayer.setFilter(filter, pair.second, indexes);
                }
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.mLoop = loop;
    }

    public void setPlayBtnClickable(boolean clickable) {
        this.isPlayBtnClickable = clickable;
    }

    public void setDoubleTapLike(boolean doubleTapLike) {
        this.isDoubleTapLike = doubleTapLike;
    }

    public void setVolumeRate(double rate) {
        mVolumeRate = rate;
        if (mVideoPlayer != null) {
            mVideoPlayer.setVolumeRate(mVolumeRate);
        }
    }

    /**
     * Captures the current frame at one eighth of screen size, so a 1080x1920 screen gives a
     * 135x240 bitmap.
     */
    public Bitmap getCurrentPlayFrame() {
        Activity activity = (Activity) mContext;
        int width = ScreenUtils.getScreenWidth(activity);
        int height = ScreenUtils.getScreenHeight(activity);

        width /= 8;
        height /= 8;

        Bitmap bitmap = mTextureView.getBitmap(width, height);

        return bitmap;
    }

    public void seekTo(long posMs) {
        if (mVideoPlayer != null) {
            mVideoPlayer.seekTo(posMs);
        }
    }

    public String[] getVideoPaths() {
        return mVideoPaths;
    }

    public int[] getSegmentInfos() {
        return mSegmentInfos;
    }

    // 手势监听器
    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // When taps are not read as likes, a double tap only hides the keyboard.
            if (!isDoubleTapLike) {
                KeyboardUtils.hideSoftInput(mContext);
            } else {
                // At most 20 like icons are shown at once; a double tap past that limit adds no
                // icon and does not call the like listener.
                if (mTouchView.getChildCount() < 20) { // 限制同时显示的点赞图标数量
                    ImageView imageView = new ImageView(mContext);
                    imageView.setImageResource(R.drawable.ic_like_face);
                    int width = DisplayUtils.dp2Px(70);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
                    // Centres the 70dp icon on the tap point by offsetting half its width on each
                    // axis.
                    params.leftMargin = (int) e.getX() - width / 2;
                    params.topMargin = (int) e.getY() - width / 2;
                    imageView.setLayoutParams(params);
                    showVideoLikeAnim(imageView);
                    // The like callback runs only for a video not yet voted on, while the
                    // animation still plays on each accepted double tap.
                    if (mVideo != null && !mVideo.voted && mDoubleClickListener != null) {
                        mDoubleClickListener.doubleClick();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap handling is given to the external listener only in like mode; if it returns true
            // the tap is consumed there.
            if (isDoubleTapLike && mSingleClickListener != null && mSingleClickListener.singleClick()) {
                //The event was taken over external.
            } else {
                KeyboardUtils.hideSoftInput(mContext);
                if (isPlayBtnClickable) {
                    // A visible play button or a user pause means the video is stopped, so the tap
                    // plays it; otherwise a tap pauses playback that is running.
                    if (mPlayBtnIV.getVisibility() == View.VISIBLE || mUserPauseVideo) {
                        play();
                    } else {
                        if (mIsPlaying) {
                            pause(true);
                        }
                    }
                }
            }
            return true;
        }
    }

    private GestureDetectorCompat mGestureDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean response = false;
        // Scrub and swipe handling is used only for multi-segment sources outside like mode; every
        // other case goes to the gesture detector.
        if (!isDoubleTapLike && mVideoPaths != null && mSegmentInfos != null) {
            // 多段视频要处理拖动和点击，所以重写了onTouchListener
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 重置标志位
                    mLastDownX = (int) event.getRawX();
                    mLastDownY = (int) event.getRawY();
                    mLastTouchX = mLastDownX;
                    mLastTouchY = mLastDownY;
                    // Duration and playing state are saved at touch-down, and playback is paused
                    // without showing the button, so the drag works against fixed values.
                    mLastTouchDuration = (int) getDuration();
                    mLastTouchPlaying = isVideoPlaying();
                    if (mLastTouchPlaying) {
                        pause(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Scrubbing happens only if the video was playing at touch-down.
                    if (mLastTouchPlaying) {//only support press
                        int currentX = (int) event.getRawX();

                        int position = (int) getCurrentPosition();
                        // Moves by twice the duration across the surface width; for example
                        // duration 10000 ms, width 1000 px and a 50 px move gives 10000*2*50/1000
                        // = 1000 ms ahead.
                        int currentPosition = mLastTouchDuration * 2 * (currentX - mLastTouchX) / mSurfaceWidth + position;

                        // A target before 0 or past the duration goes back to the start instead of
                        // being clamped.
                        if (currentPosition < 0 || currentPosition > mLastTouchDuration) {
                            currentPosition = 0;
                        }

                        // Seeks only for changes over 100 ms, so small finger jitter does not
                        // cause a burst of seeks.
                        if (Math.abs(currentPosition - position) > 100) {
                            seekTo(currentPosition);
                        }
                    }
                    mLastTouchX = (int) event.getRawX();
                    mLastTouchY = (int) event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    // 触摸结束，判断下是否是点击
                    if (Math.abs(mLastDownX - mLastTouchX) <= 60 && mLastTouchPlaying) { // 点击情况
                        showPlayBtn();
                    } else { // 拖动结束的情况，确定播放的文件
                        int distance = (int) event.getRawY() - mLastDownY;
                        int position = (int) getCurrentPosition();
                        // A vertical swipe over 100 px changes the file used for the segment under
                        // the current position; a shorter move resumes playback.
                        if (Math.abs(distance) > 100) {

                            // The info array is read as pairs (path index, end position). The
                            // first pair ending after the position moves to the next path,
                            // wrapping around; with 3 paths, {0,2000,1,5000} and position 3000,
                            // the second pair goes from 1 to 2.
                            for (int i = 0; i < mSegmentInfos.length; i += 2) {
                                if (mSegmentInfos[i + 1] > position) {
                                    mSegmentInfos[i] = (mSegmentInfos[i] + 1) % mVideoPaths.length;
                                    if (mVideoPlayer != null) {
                                        mVideoPlayer.setSegmentInfo(mSegmentInfos);
                                    }
                                    break;
                                }
                            }
                            showPlayBtn();
                        } else {
                            play();
                        }
                    }
                    break;
            }
            // In this path the result comes from this layout's own onTouchEvent, not from the
            // gesture detector.
            response = super.onTouchEvent(event);
        } else {
            response = mGestureDetector.onTouchEvent(event);
        }
        return response;
    }

    /**
     * Adds the icon to the touch layer and chains four animations, each starting when the one
     * before it ends: scale, shrink, fade, then a long fade.
     */
    private void showVideoLikeAnim(final ImageView likeView) {
        mTouchView.addView(likeView);
        final Animation animScale = AnimationUtils.loadAnimation(mContext, R.anim.video_like_scale);
        final Animation animShrink = AnimationUtils.loadAnimation(mContext, R.anim.video_like_shrink);
        final Animation animAlpha = AnimationUtils.loadAnimation(mContext, R.anim.video_like_alpha);
        final Animation animAlphaLong = AnimationUtils.loadAnimation(mContext, R.anim.video_like_alpha_long);
        likeView.startAnimation(animScale);
        animScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                likeView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animShrink);
            }
        });
        animShrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animAlpha);
            }
        });
        animAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeView.startAnimation(animAlphaLong);
            }
        });
        animAlphaLong.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the icon and drops its drawable and callback before removing it, so the
                // finished icon keeps no image alive.
                likeView.setVisibility(GONE);
                Drawable drawable = likeView.getDrawable();
                if (drawable != null) {
                    drawable.setCallback(null);
                }
                likeView.setImageDrawable(null);
                likeView.clearFocus();
                // The removal is posted so it runs after this animation callback has returned, not
                // while the view is still handling its animation.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTouchView.removeView(likeView);
                    }
                });
            }
        });
    }

    public long getCurrentPosition() {
        return mVideoPlayer != null ? mVideoPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mVideoPlayer != null ? mVideoPlayer.getDuration() : 0;
    }

    /**
     * Sets the player to null so the next prepare creates a new one.
     */
    public void release() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    /**
     * Clears mutex so the next invokePrepare prepares again, and resets the load timer so no stale
     * load time is reported.
     */
    public void stop() {
        mBeginLoadtime = 0;
        mutex = false;
        mIsPlaying = false;
        if (mVideoPlayer != null) {
            mLastPlayPosition = mVideoPlayer.getCurrentPosition();
            mVideoPlayer.stop();
        }

        // A fully cached video is saved locally once; if the played URL is the full-quality one
        // and a separate compressed URL exists, any local compressed copy is deleted.
        if (mCacheComplete) {
            mCacheComplete = false;
            AppHelper.saveVideoFileToLocal(mVideoPath);
            // 压缩视频的处理
            if (mVideo != null && mVideoPath != null && mVideoPath.equals(mVideo.video_url)) { // 播放的视频不是压缩视频
                if (!mVideo.video_url.equals(mVideo.compressed_video_url)) { // 服务端确实返回了压缩视频，看本地是否存在，如果存在删除本地
                    String compressPath = MediaPathUtils.getLocalVideoFilePath(mVideo.compressed_video_url);
                    FileUtils.deleteFileIfExist(compressPath);
                }
            }
        }
    }

    /**
     * Without a user pause this runs a full prepare with autoplay on the current surface; after a
     * user pause it resumes the existing player and keeps the screen on.
     */
    public void play() {
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onUserPause(false);
        }
        mPlayBtnIV.setVisibility(View.INVISIBLE);
        if (!mUserPauseVideo) {
            prepare(mSurface, mSurfaceWidth, mSurfaceHeight, true);
        } else {
            if (!mIsPlaying) {
                mIsPlaying = true;
                mUserPauseVideo = false;
                ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mVideoPlayer != null) {
                    mVideoPlayer.start();
                }
            }
        }
    }

    /**
     * Does nothing unless playing; setting the user-pause flag makes the next play() resume rather
     * than prepare again. Pass false to keep the play button hidden.
     */
    public void pause(boolean changeUI) {
        if (mIsPlaying) {
            mUserPauseVideo = true;
            mIsPlaying = false;
            if (mVideoPlayer != null) {
                mVideoPlayer.pause();
            }
            if (changeUI) {
                showPlayBtn();
            }
        }
    }

    /**
     * Shows the button, tells the listener the video is paused, and lets the screen turn off
     * again.
     */
    private void showPlayBtn() {
        mPlayBtnIV.setVisibility(View.VISIBLE);
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onUserPause(true);
        }
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Saves a fully cached video when the view leaves the window, the same as stop does, and
        // clears the flag so it is not saved twice.
        if (mCacheComplete) {
            mCacheComplete = false;
            AppHelper.saveVideoFileToLocal(mVideoPath);
        }
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener progressUpdateListener) {
        mProgressUpdateListener = progressUpdateListener;
    }

    public void setVideoCanPlayListener(VideoCanPlayListener videoCanPlayListener) {
        this.mVideoCanPlayListener = videoCanPlayListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.mDoubleClickListener = listener;
    }

    public void setOnSingleClickListener(OnSingleClickListener listener) {
        this.mSingleClickListener = listener;
    }

    /**
     * The play button hides the keyboard when not in like mode, and starts playback only while the
     * button is marked clickable.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_btn:
                    if (!isDoubleTapLike) KeyboardUtils.hideSoftInput(mContext);
                    if (isPlayBtnClickable) play();
                    break;
                default:
                    break;
            }
        }
    };
}

/*
 * Runs queued video uploads inside a background Android service. startActionUploadVideo sends an
 * intent, and onStartCommand turns it into an UploadTask. That task goes into UploadManager's
 * queue under mLock, which wakes the UploadWorker thread. The worker loads the head task's cached
 * draft clips and encodes them with VideoEditer, re-encoding once at a fixed bitrate when the
 * first output is too dense. It then starts a watermarked local copy, fetches an upload token and
 * uploads the first-pass file with NormalUpload. Each outcome ends in doUploadResult, which
 * updates task state, notifies UploadManager and signals mUploadingCon so the worker can take the
 * next task. Progress is split into encode, token and upload bands and shown in notifications.
 */
package qsbk.app.remix.net.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.qiushibaike.statsdk.StatsAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.TimeDelta;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.model.VideoRecordData;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.FileNameUtils;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.utils.MediaProbe;
import qsbk.app.ye.videotools.utils.VideoEditer;

public class UploadService extends Service {
    /**
     * Only intents carrying this action are handled in onStartCommand; any other action is
     * ignored.
     */
    private static final String ACTION_UPLOAD_VIDEO = "qsbk.app.remix.upload.service.action.UPLOAD_VIDEO";

    /**
     * Carries the draft video id as a long. It reads as 0 when absent, which onStartCommand drops.
     */
    private static final String EXTRA_PARAMS = "qsbk.app.remix.upload.service.extra.PARAMS";
    /**
     * Carries the text content stored in the new UploadTask.
     */
    private static final String EXTRA_CONTENT = "qsbk.app.remix.upload.service.extra.content";
    private static final String TAG = UploadService.class.getSimpleName();

    //region variable
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * The worker waits here while a task is being processed. doUploadResult and onDestroy signal
     * it.
     */
    private Condition mUploadingCon = mLock.newCondition(); // 获取等待条件
    /**
     * The worker waits here when the queue holds no waiting task. handleActionUploadVideo signals
     * it when it adds to an empty queue.
     */
    private Condition mNullCon = mLock.newCondition(); // 获取等待条件
    /**
     * Static so getCurrentVideoId can read it without an instance. The worker reassigns it to the
     * queue head on every loop pass.
     */
    private static UploadTask mUploadTask;
    private Thread mWorkerThread;
    /**
     * Only one editor is kept. encodeVideo and encodeWaterMarkVideo each stop and release the
     * previous one before creating their own.
     */
    private VideoEditer mEditer;
    /**
     * Created while the service object is constructed on the main thread, so every runnable posted
     * through it runs on the main thread.
     */
    private Handler mHandler = new Handler();

    private double mVolumeRate;
    private long mVideoId;
    public String mUploadNetworkType;

    /**
     * Encode, token, upload and total times are all read from mDelta, which init restarts for each
     * task.
     */
    public long mEncodeTime;
    public long mGetTokenTime;
    public long mUploadTime;
    public long mTotalPublishTime;
    public boolean mVideoEncoding;
    /**
     * False on the first encode pass. It is set once the probed bitrate reaches 2,500,000, which
     * causes a single re-encode with a fixed target bitrate and selects the later progress bands.
     */
    public boolean mRecodeRequired;
    public boolean mCancel;
    /**
     * Output size and bitrate of the last encode, filled from MediaProbe. The bitrate keeps its
     * first-pass value during a re-encode.
     */
    public int mRecodeWidth;
    public int mRecodeHeight;
    public int mRecodeBitrate;
    private String mVideoContent;
    private String mVideoSavePath;
    private String mVideoUploadPath;
    public TimeDelta mDelta;
    /**
     * Cached draft clips that match the current task id, in cache order. Index 0 supplies the
     * content, cover time, volume rate, music and location for the whole upload.
     */
    private ArrayList<Video> mUploadVideos;
    private NormalUpload mUploader;
    public Music mMusic;
    private Video mVideo;
    /**
     * Song id returned by the token request. It is sent with the upload only when the chosen music
     * is empty.
     */
    private String mSongId = "";

    /**
     * Volatile because closeThread writes it from the main thread while the worker loop reads it.
     */
    private volatile boolean isClose;
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        // The worker is started once per service instance and runs until closeThread sets the
        // close flag and interrupts it.
        mWorkerThread = new UploadWorker();
        mWorkerThread.setName("UploadWorker");
        mWorkerThread.start();
    }

    /**
     * Resets per-task state and reloads the task's clips. It must run before any encode, because
     * every getter below reads mUploadVideos.
     */
    private void init(UploadTask task) {
        mVideoId = task.getId();
        mVideoContent = task.getContent();
        // State 1 is set before encoding. doUploadResult later sets 2 on success or 3 on failure,
        // and onDestroy sets an uploading task back to 0.
        task.setState(1);

        mRecodeRequired = false;
        mCancel = false;
        // A fresh TimeDelta starts the clock that encode, token and upload times are measured
        // against.
        mDelta = new TimeDelta();

        if (mUploadVideos == null) mUploadVideos = new ArrayList<Video>();
        // Clears the previous task's clips so they are not uploaded with this one.
        if (mUploadVideos.size() > 0) mUploadVideos.clear();

        FeedResponse responses = AppController.getInstance().getCachedDraftVideos();
        if (responses != null && responses.feeds != null && responses.feeds.size() > 0) {
            // A throwaway Video built from the id acts as the equality probe. Every cached draft
            // equal to it is collected, and more than one match makes encodeVideo take the
            // multi-clip path.
            Video video = Video.newInstance(mVideoId);
            for (int i = 0; i < responses.feeds.size(); i++) {
                Video dbVideo = responses.feeds.get(i);
                if (video.equals(dbVideo)) {
                    mUploadVideos.add(dbVideo);
                }
            }
        }

        // Music comes from the first matching clip and is null when no draft matched.
        if (mUploadVideos.size() > 0) {
            mMusic = mUploadVideos.get(0).song_data;
        } else {
            mMusic = null;
        }
    }

    /**
     * Example: 540x960 at 3,000,000 returns true, so the re-encode targets 2,600,000. 480x854 at
     * the same bitrate returns false, so it targets 2,300,000.
     */
    public boolean isBitrateTooHeight() {
        if (mRecodeWidth >= 540 && mRecodeHeight >= 960 && mRecodeBitrate > 2800000) {
            return true;
        }

        return false;
    }

    /**
     * Builds one pair per clip, holding the filter name and beauty flag. The order matches
     * getVideoPaths, and setVideoEditorFilter groups these pairs into bitmasks.
     */
    public List<Pair<String, Boolean>> getVideoFilters() {
        int count = getRecordVideoCount();
        List<Pair<String, Boolean>> paths = new ArrayList<Pair<String, Boolean>>(count);
        for (int i = 0; i < count; i++) {
            Video video = mUploadVideos.get(i);
            paths.add(new Pair<String, Boolean>(video.getFilter(), video.beauty));
        }

        return paths;
    }


    /**
     * This and the other index-0 getters require at least one matched clip; on an empty list
     * get(0) throws IndexOutOfBoundsException.
     */
    public String getContent() {
        return mUploadVideos.get(0).getContent();
    }

    public String getCoverTime() {
        // Cover time of the first clip, converted to a string for the token request's offset
        // parameter.
        return mUploadVideos.get(0).coverTime + "";
    }

    public int getRecordVideoCount() {
        return mUploadVideos.size();
    }

    public String[] getVideoPaths() {
        int count = getRecordVideoCount();
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            paths[i] = mUploadVideos.get(i).getPath();
        }

        return paths;
    }

    /**
     * Beat array of the current music. It is passed with the clip paths for multi-clip encodes and
     * read in pairs by the stats code.
     */
    public int[] getSegmentInfos() {
        return mMusic.beats;
    }

    public String getVideoPath() {
        return mUploadVideos.get(0).getPath();
    }

    public double getVolumeRate() {
        return mUploadVideos.get(0).volume_rate;
    }

    /**
     * 获取当前上传视频中带有草稿的本地视频
     */
    public Video getLocalVideo() {
        // Returns the first clip with a positive id and a draft. After a successful upload,
        // doDeleteVideo removes that draft from the cache.
        int count = getRecordVideoCount();
        for (int i = 0; i < count; i++) {
            Video video = mUploadVideos.get(i);
            if (video.id > 0 && video.hasDraft()) {
                return video;
            }
        }

        return null;
    }

    /**
     * 启动上传视频服务
     */
    public static void startActionUploadVideo(Context context, long id, String content) {
        // Entry point for callers. The id must be positive, or onStartCommand drops the request.
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_VIDEO);
        intent.putExtra(EXTRA_PARAMS, id);
        intent.putExtra(EXTRA_CONTENT, content);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_VIDEO.equals(action)) {
                final long id = intent.getLongExtra(EXTRA_PARAMS, 0);
                final String content = intent.getStringExtra(EXTRA_CONTENT);
                // An upload redelivered after the process died has finished if its draft is gone.
                // Only a redelivery reads the draft cache.
                boolean finished = false;
                if ((flags & START_FLAG_REDELIVERY) != 0) {
                    FeedResponse drafts = AppController.getInstance().getCachedDraftVideos();
                    finished = drafts == null || drafts.feeds == null || !drafts.feeds.contains(Video.newInstance(id));
                }
                // A non-positive id, or a redelivered upload whose draft is gone, never reaches
                // the queue.
                if (id > 0 && !finished) {
                    handleActionUploadVideo(new UploadTask(id, content));
                }
            }
        }

        // Asks the system to redeliver the intent if the process is killed, so a queued upload is
        // requested again; one that finished is skipped above.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Runs on the main thread. Checking and adding under mLock means the worker cannot slip
     * between its own emptiness check and mNullCon.await and miss the signal.
     */
    private void handleActionUploadVideo(UploadTask task) {
        try {
            // 获取锁定
            mLock.lockInterruptibly();
            // Emptiness is checked before adding. Example: an empty queue gives true, the task is
            // added, and the signal wakes the parked worker. If a task is already uploading, the
            // worker is on mUploadingCon and reaches the new task after the current result.
            boolean isEmpty = UploadManager.getInstance().isNoWaitingOrUploadingTask();
            UploadManager.getInstance().addTaskToQueue(task);
            if (isEmpty) mNullCon.signal();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * First encode stage. It renders the clips, music and filters into the temporary upload file.
     * On completion it probes the output and either re-encodes once or moves on to the watermark
     * copy and the token request.
     */
    public synchronized void encodeVideo() {
        Logger.d(TAG, "upload ready to encode video");
        // Progress is reset to 0 for the new encode.
        UploadManager.getInstance().notifyUpdateProgress(mVideoId, 0);
        mVideoUploadPath = StoragePaths.getRecordUploadPath();
        // Any stale file from an earlier task is deleted so the probe after completion reads only
        // this encode's output.
        FileUtils.deleteFileIfExist(mVideoUploadPath);
        mVideoEncoding = true;
        // Camera info is cached in preferences so CameraHelper is queried only when no value has
        // been stored yet.
        String cameraInfo = PreferenceUtils.instance().getString("camera_info_ex", null);
        if (TextUtils.isEmpty(cameraInfo)) {
            cameraInfo = CameraHelper.getCameraInfo();
            PreferenceUtils.instance().putString("camera_info_ex", cameraInfo);
        }

        if (mEditer != null) {
            mEditer.stop();
            mEditer.release();
            mEditer = null;
        }

        mEditer = VideoEditer.create(cameraInfo);
        mEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener() {
            @Override
            public void onCompletion(final VideoEditer ve) {
                Logger.d(TAG, "upload Video Editor Handle onCompletion");
                // The editor is stopped first, then the cancel flag decides whether to continue or
                // clean up.
                ve.stop();
                if (!mCancel) {
                    // 40 marks the end of the first-pass encode band.
                    UploadManager.getInstance().notifyUpdateProgress(mVideoId, 40);
                    MediaProbe probe = new MediaProbe(mVideoUploadPath);
                    final boolean probeSucceeded = probe.mSuccessed;
                    if (probeSucceeded) {
                        if (!mRecodeRequired) {
                            // Bitrate is recorded only on the first pass. During a re-encode it
                            // keeps the original value, which isBitrateTooHeight and the beauty
                            // stats event then use.
                            mRecodeBitrate = probe.mVideoBitrate;
                        }
                        mRecodeWidth = probe.mWidth;
                        mRecodeHeight = probe.mHeight;
                    }

                    // Example: a first pass probed at 3,000,000 meets the 2,500,000 threshold, so
                    // the flag is set and encodeVideo runs again. The second pass skips this
                    // branch because the flag is already true, so there is at most one re-encode.
                    // A failed probe never triggers one.
                    if (!mRecodeRequired && probeSucceeded && mRecodeBitrate >= 2500000) {
                        mRecodeRequired = true;
                        encodeVideo();
                    } else {
                        // Encode time is the delta elapsed up to now, including any re-encode.
                        mEncodeTime = mDelta.getDelta();
                        mVideoEncoding = false;
                        // The watermarked local copy is started before the token request. The
                        // upload itself sends mVideoUploadPath, not the watermarked file.
                        encodeWaterMarkVideo();
                        getUploadVideoToken(mVideoUploadPath);
                    }
                } else {
                    // When cancelled, cleanup runs and a failure is reported, so the worker's
                    // await is released.
                    doCancel();
                    doUploadResult();
                }
            }
        });
        mEditer.setOnErrorListener(new VideoEditer.OnErrorListener() {
            @Override
            public void onError(VideoEditer ve, int what, int extra) {
                Logger.d(TAG, "upload Video Editor Handle onError what:" + what + ", extra:" + extra);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The message depends on whether the export or the compression pass
                        // failed. It is posted because toasts need the main thread.
                        ToastUtils.Short(!mRecodeRequired ? getString(R.string.video_play_export_fail) : getString(R.string.video_play_compress_fail));
                    }
                });

                // The partial output is deleted and a failure is reported, which releases the
                // worker, before the failed notification is shown.
                FileUtils.deleteFileIfExist(mVideoUploadPath);
                doUploadResult();

                displayNotificationMessage(0, true);
            }
        });
        mEditer.setOnProgressListener(new VideoEditer.OnProgressListener() {
            @Override
            public void onProgress(VideoEditer ve, int progress, int duration) {
                Logger.d(TAG, "upload Video Editor Handle onProgress current:" + progress + ", duration:" + duration);
                if (duration > 0) {
                    // Example: progress 50 of duration 100 gives 50%. The first pass maps that to
                    // 50*2/5=20, and a re-encode maps it to 50*2/10+40=50, so the two passes fill
                    // 0–40 and 40–60.
                    int percent = progress * 100 / duration;

                    if (!mRecodeRequired) {
                        percent = percent * 2 / 5;
                    } else {
                        percent = percent * 2 / 10 + 40;
                    }

                    displayNotificationMessage(percent, false);
                    UploadManager.getInstance().notifyUpdateProgress(mVideoId, percent);
                }
            }
        });

        // Multi-clip exports combine the clip paths with the music's beat segments; a single clip
        // is added by its path alone.
        int count = getRecordVideoCount();
        if (count > 1) {
            mEditer.addDataSource(getVideoPaths(), getSegmentInfos());
        } else {
            mEditer.addDataSource(getVideoPath());
        }

        mVolumeRate = getVolumeRate();
        // A custom volume rate is applied only when the music reports empty and the stored rate is
        // positive.
        if (mMusic != null && mMusic.isEmptyMusic() && mVolumeRate > 0) {
            mEditer.setVolumeRate(mVolumeRate);
        }

        mEditer.addAudioDataSource(mMusic.getPath());
        // 设置滤镜
        setVideoEditorFilter();
        mEditer.setTargetPath(mVideoUploadPath);
        // A target bitrate is set only on the re-encode pass; the first pass uses the editor's own
        // default.
        if (mRecodeRequired) {
            if (isBitrateTooHeight()) {
                mEditer.setBitrate(2600000);
            } else {
                mEditer.setBitrate(2300000);
            }
        }
        mEditer.prepare();
        mEditer.start();
        Logger.d(TAG, "upload start encode video");
    }

    /**
     * Second encode, producing a watermarked copy saved to the storage root and announced to the
     * media scanner. Its errors only delete that file and never change the upload result.
     */
    public synchronized void encodeWaterMarkVideo() {
        // With no clips there is nothing to render, so the watermark copy is skipped.
        if (getRecordVideoCount() == 0) return;
        // The path is stored so doUploadResult can attach it to the published Video or delete it
        // on failure.
        mVideoSavePath = StoragePaths.getSaveRoot() + "/" + FileNameUtils.getSaveFileName() + ".mp4";
        FileUtils.deleteFileIfExist(mVideoSavePath);
        mVideoEncoding = true;
        if (mEditer != null) {
            mEditer.stop();
            mEditer.release();
            mEditer = null;
        }

        // Created without camera info, unlike the first-pass editor.
        mEditer = VideoEditer.create();
        mEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener() {
            @Override
            public void onCompletion(final VideoEditer ve) {
                Logger.d(TAG, "upload Video Editor Handle onCompletion");
                ve.stop();

                // Cleanup is posted to the main thread. The scan broadcast makes the saved file
                // visible to media apps, and the editor is released there instead of inside its
                // own callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoEncoding = false;
                        Uri uri = Uri.parse("file://" + mVideoSavePath);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        if (mEditer != null) {
                            mEditer.release();
                            mEditer = null;
                        }
                    }
                });
            }
        });
        mEditer.setOnErrorListener(new VideoEditer.OnErrorListener() {
            @Override
            public void onError(VideoEditer ve, int what, int extra) {
                Logger.d(TAG, "upload Video Editor Handle onError what:" + what + ", extra:" + extra);
                // Only the saved copy is deleted. The upload continues, since no result is
                // reported from here.
                FileUtils.deleteFileIfExist(mVideoSavePath);
            }
        });
        mEditer.setOnProgressListener(new VideoEditer.OnProgressListener() {
            @Override
            public void onProgress(VideoEditer ve, int progress, int duration) {
                Logger.d(TAG, "upload Video Editor Handle onProgress current:" + progress + ", duration:" + duration);
            }
        });

        int count = getRecordVideoCount();
        if (count > 1) {
            mEditer.addDataSource(getVideoPaths(), getSegmentInfos());
        } else {
            mEditer.addDataSource(getVideoPath());
        }

        mVolumeRate = getVolumeRate();
        if (mMusic != null && mMusic.isEmptyMusic() && mVolumeRate > 0) {
            mEditer.setVolumeRate(mVolumeRate);
        }

        mEditer.addAudioDataSource(mMusic.getPath());
        // 设置滤镜
        setVideoEditorFilter();
        // 添加水印
        User user = AppServices.getInstance().getUserInfoProvider().getUser();
        long nickId = user != null ? user.nick_id : 0;
        // The watermark is placed 7dp from the corner and carries the user's nick id, or 0 when no
        // user is signed in.
        mEditer.addWaterMark(this, DisplayUtils.dp2Px(7), DisplayUtils.dp2Px(7), nickId);
        mEditer.setTargetPath(mVideoSavePath);
        if (mRecodeRequired) {
            if (isBitrateTooHeight()) {
                mEditer.setBitrate(2600000);
            } else {
                mEditer.setBitrate(2300000);
            }
        }

        // 避免录制出来的视频超高
        if (mRecodeHeight > 0 && mRecodeWidth > 0 && (mRecodeHeight * 9) > (mRecodeWidth * 16)) {
            // Example: 540x1170 gives 1170*9=10530 > 540*16=8640, so the frame is taller than
            // 9:16. Height 540*16/9=960 stays even after >>1<<1, and the top-left 540x960 is kept.
            // For width 544, 8704/9=967 is rounded down to 966.
            int targetHeight = (((mRecodeWidth * 16 / 9) >> 1) << 1);
            mEditer.setCropArea(0, 0, mRecodeWidth, targetHeight);
            mEditer.setTargetSize(mRecodeWidth, targetHeight);
        }

        mEditer.prepare();
        mEditer.start();
    }

    /**
     * Gives each clip group with the same filter name and beauty flag a single setFilter call with
     * a bitmask of clip indices. Example: pairs A,A,B give mask 0b011 for A, with index 1 marked
     * done and skipped, then mask 0b100 for B. A single clip uses the unmasked overload.
     */
    private void setVideoEditorFilter() {
        List<Pair<String, Boolean>> pairs = getVideoFilters();
        if (pairs != null) {
            int count = pairs.size();
            if (count == 1) {
                Pair<String, Boolean> pair = pairs.get(0);
                BaseFilter baseFilter = VideoFilterData.getFilter(this, pair.first);
                mEditer.setFilter(baseFilter, pair.second);
            } else {
                Set<Integer> prepareDoneFilterIndex = new HashSet<Integer>();
                for (int i = 0; i < count; ++i) {
                    if (prepareDoneFilterIndex.contains(i)) {
                        continue;
                    }

                    Pair<String, Boolean> curPair = pairs.get(i);
                    boolean all = true;
                    int mask = 1 << i;
                    int j;
                    for (j = i + 1; j < count; ++j) {
                        Pair<String, Boolean> pair = pairs.get(j);
                        if (curPair.first.equals(pair.first) && curPair.second == pair.second) {
                            prepareDoneFilterIndex.add(j);
                            mask |= (1 << j);
                            continue;
                        }

                        all = false;
                    }

                    if (all && i == 0 && j == count - 1) {
                        mask = 0;
                    }

                    BaseFilter baseFilter = VideoFilterData.getFilter(this, curPair.first);
                    mEditer.setFilter(baseFilter, curPair.second, mask);
                }
            }
        }
    }

    /**
     * Requests an upload key and token. On success, progress jumps to the start of the upload band
     * and the upload begins, unless a cancel arrived in the meantime.
     */
    private void getUploadVideoToken(final String uploadFilename) {
        Logger.d(TAG, "upload getUploadVideoToken");
        String url = ApiUrls.UPLOAD_VIDEO_TOKEN;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onFailed(int respCode, String message) {
                Logger.d(TAG, "upload getUploadVideoToken failed");
                doCancel();
                // Response code -1512 reports failure with canBind false, which shows the
                // bind-specific failure notification instead of the generic one.
                if (respCode == -1512) {
                    doUploadResult(false);
                } else {
                    doUploadResult();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                Logger.d(TAG, "upload getUploadVideoToken success");
                if (!mCancel) {
                    int percent = !mRecodeRequired ? 45 : 62;
                    UploadManager.getInstance().notifyUpdateProgress(mVideoId, percent);
                    // Token time is the total elapsed time minus the encode time measured earlier.
                    mGetTokenTime = mDelta.getDelta() - mEncodeTime;
                    String key = response.getSimpleDataStr("key");
                    String token = response.getSimpleDataStr("token");
                    // Song id is kept for doUploadVideo, which sends it only when the music is
                    // empty.
                    mSongId = response.getSimpleDataStr("song_id");
                    doUploadVideo(key, token, uploadFilename);
                } else {
                    doCancel();
                    doUploadResult();
                }
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> postMap = new HashMap<String, String>();
                postMap.put("offset", getCoverTime());
                // origin_sound=1 is added only when the music reports empty.
                if (mMusic.isEmptyMusic()) {
                    postMap.put("origin_sound", "1");
                }
                return postMap;
            }
        });
    }

    /**
     * Sets the flag that the editor and token callbacks check, and stops encoding. It detaches the
     * uploader listener so no upload result arrives later, then deletes the temporary file. It
     * does not report a result; callers follow it with doUploadResult.
     */
    private synchronized void doCancel() {
        mCancel = true;
        stopEncode();

        if (mUploader != null) {
            mUploader.removeUploadListener();
        }

        mVideoEncoding = false;
        FileUtils.deleteFileIfExist(mVideoUploadPath);
    }

    /**
     * Progress and completion listeners are detached at once so late callbacks do nothing. Stop
     * and release are posted to the main thread, and the error listener stays attached.
     */
    private void stopEncode() {
        if (mEditer != null) {
            mEditer.setOnProgressListener(null);
            mEditer.setOnCompletionListener(null);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEditer != null) {
                        mEditer.stop();
                        mEditer.release();
                    }
                    mEditer = null;
                }
            });
        }
    }

    /**
     * Uploads the encoded file with the token and post metadata. Example: progress 0.5 maps to
     * (int)(27.5)+45=72 without a re-encode and (int)(19)+62=81 with one, so the upload fills
     * 45–100 or 62–100.
     */
    private void doUploadVideo(String key, String token, String uploadFilename) {
        Logger.d(TAG, "upload doUploadVideo uploadFilename :" + uploadFilename);
        mUploader = new NormalUpload();
        mUploader.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String tag, double progress) {
                Logger.d(TAG, "upload uploadProgress " + progress + ", tag :" + tag);
                int percent;

                if (!mRecodeRequired) {
                    percent = (int) (progress * 55) + 45;
                } else {
                    percent = (int) (progress * 38) + 62;
                }

                displayNotificationMessage(percent, false);
                UploadManager.getInstance().notifyUpdateProgress(mVideoId, percent);
            }

            @Override
            public void uploadStat(String tag, boolean success, String error, JSONObject extra) {
                Logger.d(TAG, "upload uploadStat result " + success + ", err :" + error + ", extra: " + (extra != null ? extra.toString() : ""));
                // The final status is forwarded with the server's JSON. doUploadResult counts it
                // as success only when that JSON is non-null.
                UploadManager.getInstance().notifyUpdateProgress(mVideoId, 100);
                doUploadResult(success, extra);
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("content", getContent());
        params.put("token", AccountManager.getInstance().getToken());
        params.put("creator_id", AppServices.getInstance().getUserInfoProvider().getUserPlatformId() + "");
        if (mMusic.isEmptyMusic()) {
            params.put("song_id", mSongId);
        } else {
            params.put("song_id", mMusic.id);
        }

        // Location fields come from the first clip only.
        Video video = mUploadVideos.get(0);
        params.put("Lat", video.latitude);
        params.put("Lon", video.longitude);
        params.put("City", video.city);
        params.put("District", video.district);
        mUploader.uploadFile(uploadFilename, key, token, params);
    }

    /**
     * Shorthand for a failure that shows the generic failure notification.
     */
    private void doUploadResult() {
        doUploadResult(true);
    }

    /**
     * Failure whose canBind flag selects which failure notification is shown.
     */
    private void doUploadResult(boolean canBind) {
        doUploadResult(false, null, canBind);
    }

    private synchronized void doUploadResult(boolean success, JSONObject result) {
        doUploadResult(success, result, true);
    }

    /**
     * Terminal step for every outcome handled here. It updates task state and the queue, cleans up
     * files, shows the final notification, then signals mUploadingCon under mLock to release the
     * worker.
     */
    private synchronized void doUploadResult(boolean success, JSONObject result, boolean canBind) {
        Logger.d(TAG, "upload task id " + mVideoId + " result " + success);
        mVideo = null;
        if (success && result != null) {
            // On success the task is removed from the queue, the new-video flag is set, the draft
            // and temp file are deleted, and the published Video is built from the response.
            mUploadTask.setState(2);
            UploadManager.getInstance().removeUploadingQueue();
            PreferenceUtils.instance().putBoolean("hasNewVideo", true);
            doDeleteVideo();
            mVideo = Video.newInstance(result.optLong("id"));
            JSONObject shareJson = result.optJSONObject("share");
            if (shareJson != null) {
                mVideo.share = new Share();
                mVideo.share.caption = shareJson.optString("caption");
                mVideo.share.url = shareJson.optString("url");
                mVideo.share.wb_info = shareJson.optString("wb_info");
            }
            mVideo.thumbnail_url = result.optString("thumbnail_url");
            mVideo.savePath = mVideoSavePath;
            mVideo.content = mVideoContent;
            statAndReportVideoInfo(mVideo);

            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                // The cached user's post count is incremented locally and saved back.
                user.pic_count++;
                AccountManager.getInstance().setUser(user);
            }
            displayNotificationMessage(100, false, true);
        } else {
            // On failure the task stays queued but moves to the end. Encoding stops and the
            // watermarked copy is deleted.
            mUploadTask.setState(3);
            UploadManager.getInstance().moveTaskToQueueEnd();
            stopEncode();
            FileUtils.deleteFileIfExist(mVideoSavePath);
            displayNotificationMessage(0, true, true, canBind);
        }

        try {
            // 获取锁定
            mLock.lockInterruptibly();
            // UploadManager is notified while the lock is held, just before the worker is woken.
            UploadManager.getInstance().notifyUploadResult(success, mVideoId, mVideo, mUploadVideos);
            mUploadingCon.signal();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    private void statAndReportVideoInfo(Video video) {
        // Upload time is what remains after encode and token time. Example: total 30, encode 12
        // and token 1 leave 17.
        mTotalPublishTime = mDelta.getDelta();
        mUploadTime = mTotalPublishTime - mEncodeTime - mGetTokenTime;
        mUploadNetworkType = NetworkUtils.getInstance().getNetworkDetailType();
        String videoId = Long.toString(video.id);
        // A single clip is reported under the plain id; multiple clips use id-1, id-2 and so on.
        if (getRecordVideoCount() == 1) {
            statVideoInfo(videoId, mUploadVideos.get(0));
        } else {
            int count = getRecordVideoCount();
            for (int i = 0; i < count; i++) {
                Video v = mUploadVideos.get(i);
                statVideoInfo(video.id + "-" + (i + 1), v);
            }

            if (getSegmentInfos() != null) {
                videoId = Long.toString(video.id);
                int[] beats = getSegmentInfos();
                // Beats are read in pairs, which assumes an even length. Example: [0,3000,1,7000]
                // gives clip 1 type "1-1" with duration 3000 from 0, and clip 2 type "2-2" with
                // duration 4000 from 3000.
                for (int i = 0; i < beats.length; i += 2) {
                    int clip = i / 2 + 1;
                    String type = clip + "-" + (beats[i] + 1);
                    StatsAgent.onEventDuration(this, "publish_video_beat_info",
                            videoId, i == 0 ? beats[i + 1] : beats[i + 1] - beats[i - 1],
                            type, Long.toString(i == 0 ? 0 : beats[i - 1]), "");
                }
            }
        }

        StatsAgent.onEventDuration(this, "publish_video_time_take",
                Long.toString(video.id), mTotalPublishTime,
                Long.toString(mEncodeTime), Long.toString(mUploadTime), Long.toString(mGetTokenTime));
        // The stats are flushed 10000 ms later on the main-thread handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatsAgent.forceReport(AppController.getAppContext());
            }
        }, 10000L);
    }

    private void statVideoInfo(String videoId, final Video video) {
        // Record endTimes are cumulative, so each clip's time is the difference from the previous
        // one. Example: 2000 then 5000 give 2000 from 0 and 3000 from 2000.
        ArrayList<VideoRecordData> records = video.getRecordDatas();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                VideoRecordData data = records.get(i);
                StatsAgent.onEvent(this, "publish_video_clip_info",
                        videoId, Integer.toString(i + 1),
                        Float.toString(data.rate), data.camera);

                // 统计时间及其类型

                long time = i == 0 ? data.endTime : data.endTime - records.get(i - 1).endTime;
                String type = Integer.toString(i + 1);
                long lastTime = i == 0 ? 0 : records.get(i - 1).endTime;
                StatsAgent.onEventDuration(this, "publish_video_clip_time",
                        videoId, time, type, Long.toString(lastTime), "");
            }
        }

        StatsAgent.onEvent(this, "publish_video_info",
                videoId, video.getFilter(), mMusic.id, mUploadNetworkType);
        StatsAgent.onEvent(this, "publish_video_reverse",
                videoId, Boolean.toString(video.reverse), "", "");
        StatsAgent.onEvent(this, "publish_video_beauty",
                videoId, video.beauty + "",
                TextUtils.isEmpty(video.recordDoneWay) ? "0" : video.recordDoneWay,
                mRecodeRequired ? mRecodeBitrate + "" : "");
    }

    private void doDeleteVideo() {
        // Removes the draft entry of the first local clip that has a draft, plus the temporary
        // upload file.
        Video video = getLocalVideo();
        if (video != null) {
            doDeleteDraft(video.id);
        }

        FileUtils.deleteFileIfExist(mVideoUploadPath);
    }

    /**
     * 删除草稿箱本地缓存中的草稿
     */
    private void doDeleteDraft(long id) {
        doDeleteDraft(id, null);
    }

    /**
     * Rebuilds the draft list without the entries that match the id. With no filepath, every match
     * is dropped and its draft and song-draft files are deleted. With a filepath, only the match
     * at that path is dropped, and other matches are kept. The list is saved back even when
     * nothing matched.
     */
    private void doDeleteDraft(long id, String filepath) {
        Video video = Video.newInstance(id);
        FeedResponse responses = AppController.getInstance().getCachedDraftVideos();
        if (responses != null && responses.feeds != null && responses.feeds.size() > 0) {
            ArrayList<Video> results = new ArrayList<>();
            for (int i = 0; i < responses.feeds.size(); i++) {
                Video dbVideo = responses.feeds.get(i);
                if (video.equals(dbVideo)) {
                    if (TextUtils.isEmpty(filepath)) {
                        if (dbVideo.draft != null) {
                            FileUtils.deleteFileIfExist(dbVideo.draft.path);
                        }

                        if (dbVideo.song_data != null && dbVideo.song_data.draft != null) {
                            FileUtils.deleteFileIfExist(dbVideo.song_data.draft.path);
                        }
                    } else {
                        if (dbVideo.getPath().equals(filepath)) {
                            if (dbVideo.draft != null) {
                                FileUtils.deleteFileIfExist(dbVideo.draft.path);
                            }
                        } else {
                            results.add(dbVideo);
                        }
                    }
                } else {
                    results.add(dbVideo);
                }
            }
            responses.feeds = results;
            AppController.getInstance().saveVideosToDraftCache(responses);
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // The close flag and interrupt come first, so the woken worker exits instead of starting
        // another task.
        closeThread();
        try {
            // 获取锁定
            mLock.lockInterruptibly();
            UploadManager.getInstance().setProgress(0);
            // An uploading task is set back to state 0 before the worker is signalled.
            if (mUploadTask != null && mUploadTask.isUploading()) {
                mUploadTask.setState(0);
            }

            mUploadingCon.signal();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
        // Any running encode or upload is cancelled after the worker is released.
        doCancel();
        super.onDestroy();
    }

    /**
     * 上传线程
     */
    private class UploadWorker extends Thread {
        @Override
        public void run() {
            // The loop stops once closeThread has set the flag, even when catching an interrupt
            // has cleared the interrupt status.
            while (!isClose() && !isInterrupted()) {
                try {
                    // 获取锁定
                    mLock.lockInterruptibly();
                    // The head is peeked, not removed. It stays at the head until doUploadResult
                    // removes it on success or moves it to the end on failure.
                    mUploadTask = UploadManager.getInstance().peekUploadingQueue();
                    if (mUploadTask != null) {
                        Logger.d(TAG, "upload task id " + mVideoId + " state " + mUploadTask.getState());
                        if (mUploadTask.isWaiting()) {
                            // init and encodeVideo run on the worker. await then releases mLock so
                            // doUploadResult can take it when it signals.
                            init(mUploadTask);
                            // 检测网络是否可用
                            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                                encodeVideo();
                            } else {
                                // Without a network, the failure is posted to the main thread. It
                                // reports through doUploadResult, which still signals
                                // mUploadingCon.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.Short(getString(R.string.network_not_well));
                                        doUploadResult();
                                    }
                                });
                            }

                            mUploadingCon.await();
                        } else if (mUploadTask.isUploading()) {
                            // A task already uploading means the worker only waits again for its
                            // result.
                            mUploadingCon.await();
                        } else {
                            // 既不在等待也不在上传中，则移动到队尾
                            UploadManager.getInstance().moveTaskToQueueEnd();
                        }
                    }

                    // With nothing waiting, the worker parks until handleActionUploadVideo adds a
                    // task to the empty queue.
                    if (UploadManager.getInstance().isNoWaitingTask()) {
                        Logger.d(TAG, "upload queue no waiting task to exe ");
                        mNullCon.await();
                    }
                } catch (Exception e) {
                    // Interrupts from closeThread also land here; the loop condition then ends the
                    // thread.
                    Logger.e(TAG, "upload error", e);
                } finally {
                    mLock.unlock();
                }
            }
        }
    }

    /**
     * The flag is set before the interrupt so the worker's loop condition already sees it when
     * await throws.
     */
    public void closeThread() {
        try {
            // 将线程状态置为关闭，然后中断线程
            setClose(true);
            if (mWorkerThread != null) {
                mWorkerThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    /**
     * 显示通知消息
     */
    private void displayNotificationMessage(int progress, boolean failed) {
        displayNotificationMessage(progress, failed, false);
    }

    private void displayNotificationMessage(int progress, boolean failed, boolean isFinished) {
        displayNotificationMessage(progress, failed, isFinished, true);
    }

    /**
     * Failed false updates the progress notification. A finished 100% upload replaces it after
     * 2000 ms with a share notification carrying the Video. A failure picks the bind or generic
     * message, filling or stripping the content placeholder.
     */
    private void displayNotificationMessage(final int progress, final boolean failed, final boolean isFinished, final boolean canBind) {
        if (failed == false) {
            NotificationHelper.instance().showNotification(getApplicationContext(), "upload_progress", getString(R.string.video_uploading),
                    getString(R.string.net_current_process) + ": " + progress + "%", progress, System.currentTimeMillis(), null);
            if (progress >= 100 && isFinished) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 首先将通知移除
                        NotificationHelper.instance().cancelNotification(5);

                        // 之后显示分享成功的通知
                        JSONObject json = new JSONObject();
                        try {
                            json.put("video", mVideo);
                            json.put("from", "publish");
                            json.put("path", mVideo.savePath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String tip = getString(R.string.video_play_upload_success_title);
                        // Without content, the bracketed placeholder is removed; otherwise %s is
                        // replaced with the content.
                        tip = TextUtils.isEmpty(mVideo.getContent()) ? tip.replace("【%s】", "") : tip.replace("%s", mVideo.getContent());
                        NotificationHelper.instance().showNotification(getApplicationContext(), "share"
                                , getString(R.string.app_name), tip, System.currentTimeMillis(), json);
                    }
                }, 2000);
            }
        } else {
            NotificationHelper.instance().cancelNotification(5);
            String tip = getString(R.string.video_play_upload_fail_title);
            if (canBind == false) {
                tip = getString(R.string.video_play_upload_fail_bind);
                tip = TextUtils.isEmpty(mVideoContent) ? tip.replace("【%s】", "") : tip.replace("%s", mVideoContent);
                NotificationHelper.instance().showNotification(this, "upload_fail_bind"
                        , getString(R.string.app_name), tip, System.currentTimeMillis(), null);
            } else {
                tip = TextUtils.isEmpty(mVideoContent) ? tip.replace("【%s】", "") : tip.replace("%s", mVideoContent);
                NotificationHelper.instance().showNotification(this, "share_fail"
                        , getString(R.string.app_name), tip, System.currentTimeMillis(), null);
            }

            // The id is read now, because mUploadTask may point to another task when the delayed
            // runnable runs.
            final long videoId = mUploadTask.getId();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 3000 ms, the notification with this video's id is cancelled only if
                    // AppHelper.isInDraft reports true.
                    if (AppHelper.isInDraft(UploadService.this) && mUploadTask != null) {
                        NotificationHelper.instance().cancelNotification((int) videoId);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Returns 0 when no task has been peeked yet.
     */
    public static long getCurrentVideoId() {
        return mUploadTask != null ? mUploadTask.getId() : 0;
    }
}

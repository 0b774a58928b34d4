/*
 * Records a short video in segments from the camera preview, optionally over a background music
 * track with scrolling lyrics, and passes the finished segments on to the publish screen. Holding
 * the record button starts or resumes the recorder after a short delay, and releasing it pauses
 * the recorder and appends a segment entry; a double tap or the countdown button switches to a
 * hands-off mode with a 3-2-1 countdown. The camera renderer pushes frames into the recorder set
 * as its sink in startRecord. pauseRecord toggles between start, resume and pause, and stopRecord
 * releases the recorder but keeps its segment info so a later visit can continue the same
 * recording. The shared state (mMusic, mRecorder, videoRecordDatas, recordDoneWay, mMaxRecordTime)
 * is changed through callbacks posted on mHandler. A finished take goes through finishVideoRecord,
 * then stopRecord, then toPlay, which appends a Video to mRecordVideos and opens
 * VideoPublishActivity.
 */
package qsbk.app.remix.ui.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoRecordData;
import qsbk.app.remix.net.message.MusicListResponse;
import qsbk.app.remix.ui.adapter.MusicAdapter;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.widget.RecordProgressView;
import qsbk.app.remix.ui.widget.RemixProgressView;
import qsbk.app.remix.ui.widget.VideoRecordDialog;
import qsbk.app.remix.ui.widget.WordView;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.AudioTrackManager;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.remix.util.VideoFocusListener;
import qsbk.app.ye.videotools.camera.CameraController;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.app.ye.videotools.recorder.AudioRecorder;
import qsbk.app.ye.videotools.recorder.MediaRecorder;
import qsbk.app.ye.videotools.recorder.SegmentInfo;
import qsbk.app.ye.videotools.utils.MediaProbe;
import qsbk.app.ye.videotools.utils.ThumbNail;

public class VideoRecordActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, CameraRenderer.Callback {
    /**
     * Request code used by both the click and the long-press handlers of the music button;
     * onActivityResult only reacts to a RESULT_OK with this code.
     */
    public static final int REQUEST_CODE_CHOOSE_MUSIC = 10001;

    private static final String TAG = VideoRecordActivity.class.getSimpleName();
    private static final String FRONT_CAMERA = "front";
    private static final String BACK_CAMERA = "back";
    private static final int REFRESH_WORD_VIEW_INTERVAL_TIME = 300; // 歌词刷新间隔，毫秒
    private static final int RECORDING_INTERVAL_TIME = 200; // 录制时间刷新间隔，毫秒
    /**
     * Besides being the cap given to the recorder through maxRecordTime when no audio path is set,
     * mTimerTask copies it into mMaxRecordTime so the progress bar has a scale in no-music mode.
     */
    private static final int EMPEY_MUSIC_MAX_RECORD_TIME = 15 * 1000; // 无音乐录制最长时间，毫秒
    /**
     * The done button stays hidden below this progress, and in music mode mMaxRecordTime is raised
     * to at least this value so the progress bar never has a shorter scale.
     */
    private static final int MIN_RECORD_TIME = 3 * 1000; // 最短录制时间，毫秒

    private CameraHelper mCameraHelper = null;
    private CameraRenderer mRenderer = null;
    private CameraController mCamera = null;
    private MediaRecorder mRecorder = null;
    private VideoPlayer mVideoPlayer = null;

    private FrameLayout mTouchView;
    private TextView btnDone;
    private FrameLayout flChooseMusic;
    private ImageView btnDelete;
    private LinearLayout btnChooseMusic;
    private LinearLayout llChooseMusicNoData;
    private ImageView btnRecord;
    private ImageView btnSwitchCamera;
    private ImageView btnRecordCountDown;
    private LinearLayout llChooseSpeed;
    private ImageView btnClose;
    private RecyclerView mRecyclerView;

    private LinearLayout speed1;
    private LinearLayout speed2;
    private LinearLayout speed3;
    private LinearLayout speed4;
    private LinearLayout speed5;
    private RecordProgressView mProgressView;
    private ProgressBar mProgressDone;
    private ProgressBar mProgressRecommendMusic;

    private LinearLayoutManager mLinearLayoutManager;
    private MusicAdapter mAdapter;
    private Music mEmptyMusic;
    private Music mMusic;
    private List<Music> mItems = new ArrayList<>();
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mRecordCountDownTimer;
    private VideoRecordDialog mVideoRecordDialog;

    private WordView mWordView;
    /**
     * Set in onResume and onPause; read through isActivityPauseOrFinishing by the player,
     * countdown and tone callbacks so they don't start playback or recording after the screen has
     * been left.
     */
    private volatile boolean mActivityPause = false;
    /**
     * Self-reposting lyric tick: each run moves the lyric view to the current time and schedules
     * itself again 300 ms later, but only while lyrics are valid and a real, unpaused music track
     * is chosen. Once any condition fails, or no player exists outside recording, it stops
     * rescheduling by itself; stopRefreshMusicWord removes a pending run.
     */
    private Runnable mRefreshWordViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWordView != null
                    && mWordView.isLyricVaild()
                    && mMusic != null
                    && !mMusic.isEmptyMusic()
                    && !mMusic.isPause()) {
                long currentPosition;
                // While recording, the lyric time comes from the recorder position, because the
                // music then plays as the recorder's background audio rather than through
                // mVideoPlayer.
                if (isRecording()) {
                    currentPosition = getRecorderCurrentPosition();
                } else {
                    if (mVideoPlayer == null) {
                        return;
                    }
                    currentPosition = mVideoPlayer.getCurrentPosition();
                }
                mWordView.setProgress(currentPosition);
                mHandler.postDelayed(mRefreshWordViewRunnable, REFRESH_WORD_VIEW_INTERVAL_TIME);
            }
        }
    };
    private int mRecordHeight;
    private int mRecordWidth;
    /**
     * Progress tick run every 200 ms while the recorder is started. In no-music mode the scale is
     * fixed once to 15000 ms; in music mode it follows the recorder duration, floored at
     * MIN_RECORD_TIME, e.g. a reported 2000 gives 3000 and 30000 stays 30000. It then updates the
     * done button and the progress bar.
     */
    private Runnable mTimerTask = new Runnable() {

        @Override
        public void run() {
            if (isRecording()) {
                if (mMusic.isEmptyMusic()) {
                    if (mMaxRecordTime == 0) {
                        mMaxRecordTime = EMPEY_MUSIC_MAX_RECORD_TIME;
                    }
                } else {
                    long duration = mRecorder.getDuration();
                    if (duration > 0) {
                        mMaxRecordTime = duration <= MIN_RECORD_TIME ? MIN_RECORD_TIME : duration; // 音乐模式下，录播放结束时间为音乐结束时间，不够最短时间，补齐
                    }
                }
                long progress = getRecorderCurrentPosition();
                showBtnDone(progress);
                mProgressView.setMaxRecordTime(mMaxRecordTime);
                mProgressView.setProgress(progress);
                Logger.d(TAG, "record progress " + progress
                        + ", maxRecordTime " + mMaxRecordTime);

                // Once progress passes the scale (e.g. 15200 against 15000) the task does not
                // repost, so the loop ends without a separate stop call; it is restarted by
                // startRefreshRecordProgressAndMusicWord.
                if (progress <= mMaxRecordTime) { // >max时不往下走循环
                    mHandler.postDelayed(mTimerTask, RECORDING_INTERVAL_TIME);
                }
            }
        }
    };

    private ImageView ivMask;
    private ImageView ivCountDown;
    private TextView longPressedTipsTV;

    private AudioTrackManager mAudioTrackManager;
    private long mLastTouchTime = 0;
    private GestureDetectorCompat mGestureDetector;

    private long mTouchDelta;
    private String mVideoOutPath;
    /**
     * Shows the hold-to-record hint after a single short tap; doCountDownRecord removes a pending
     * run so the hint doesn't appear over the countdown, and it does nothing in hands-off mode.
     */
    public Runnable mShowLongPressedTipsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isHandsOffMode()) {
                longPressedTipsTV.setVisibility(View.VISIBLE);
                longPressedTipsTV.setText(R.string.video_record_hint);
            }
        }
    };

    /**
     * Speed ratio picked by the speed buttons: 4/1, 2/1, 1/1, 1/2 and 1/getSpeedLimit(). It is
     * applied to the recorder by setRecordRate and stored per segment as denominator/numerator.
     */
    private int numerator = 1;
    private int denominator = 1;
    /**
     * Scale of the progress bar in milliseconds; 0 means not yet known and is filled in by
     * mTimerTask, restored from the last Video when coming back, and cleared by reshoot.
     */
    private long mMaxRecordTime = 0;
    /**
     * Index of the video being recorded; it selects the output folder for the piece files and goes
     * up by one in toPlay each time a Video is appended.
     */
    private int mRecordVideoIndex;
    private ArrayList<Video> mRecordVideos;
    /**
     * Set once a track has been handed to the player, so a later recommended-list load doesn't
     * replace the user's choice with the first list entry.
     */
    private boolean mMusicAlreadyChoosed = false;
    private String mMusicLyrics = null;
    /**
     * Non-null means recording continues a previous session (see isBackFromPreview): startRecord
     * hands it to the new recorder and only prepares it. stopRecord refreshes it; reshoot and
     * discardRecord clear it.
     */
    private SegmentInfo mSegmentInfo;

    /**
     * Hold time in milliseconds before doRecord fires, and the limit below which a release counts
     * as a tap. It is 200 in long-press mode and 1 in hands-off mode.
     */
    private int mCountDownTimeLength = 200;
    /**
     * True for the 4 s hands-off countdown; while set, back presses and releases of the record
     * button are ignored.
     */
    private boolean mOnCountingDown = false;
    /**
     * Recorder position captured in stopRecord just before release; toPlay stores it as the Video
     * duration.
     */
    private long mVideoDuration;

    /**
     * Checks free space before recording is allowed. The check is posted to the handler, so it
     * runs after onCreate has returned. Available size divided by 1024 * 1024 below 100 closes the
     * screen. With external storage unavailable but enough internal space, the screen only warns
     * and stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown, so long recordings aren't cut
        // off by the screen timeout.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 检测内外置存储空间是否满足录制条件，不满足退出
                if (!DeviceUtils.isExternalStorageAvailable()) { // SDCard不可用，检测内置存储是否可用
                    long space = (long) (DeviceUtils.getAvailableInternalMemorySize() / (1024 * 1024));
                    if (space < 100) {
                        ToastUtils.Long(getString(R.string.video_record_space_not_enough));
                        finish();
                    } else {
                        ToastUtils.Long(getString(R.string.video_record_sdcard_unavailable));
                    }
                } else { // SDCard可用，检测SDCard
                    long space = (long) (DeviceUtils.getAvailableExternalMemorySize() / (1024 * 1024));
                    if (space < 100) {
                        ToastUtils.Long(getString(R.string.video_record_space_not_enough));
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_record;
    }

    @Override
    protected boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    protected void initView() {
        // The renderer is created here, before initData builds the CameraController around it.
        mRenderer = new CameraRenderer(this);

        TextureView view = (TextureView) findViewById(R.id.textureview);
        view.setSurfaceTextureListener(mRenderer);
        // The texture view and the touch overlay share onTouch; every view other than the record
        // button is routed to the gesture detector built in initData.
        view.setOnTouchListener(this);
        mRenderer.setTextureView(view);

        mTouchView = (FrameLayout) findViewById(R.id.touch_view);
        mTouchView.setClickable(true);
        mTouchView.setOnTouchListener(this);

        ivMask = (ImageView) findViewById(R.id.iv_mask);

        btnDelete = (ImageView) findViewById(R.id.iv_delete);
        btnDelete.setOnClickListener(this);

        btnSwitchCamera = (ImageView) findViewById(R.id.iv_switch_camera);
        btnSwitchCamera.setOnClickListener(this);

        speed1 = (LinearLayout) findViewById(R.id.ll_speed_1);
        speed1.setOnClickListener(this);
        speed2 = (LinearLayout) findViewById(R.id.ll_speed_2);
        speed2.setOnClickListener(this);
        speed3 = (LinearLayout) findViewById(R.id.ll_speed_3);
        speed3.setOnClickListener(this);
        speed4 = (LinearLayout) findViewById(R.id.ll_speed_4);
        speed4.setOnClickListener(this);
        speed5 = (LinearLayout) findViewById(R.id.ll_speed_5);
        speed5.setOnClickListener(this);

        flChooseMusic = (FrameLayout) findViewById(R.id.fl_choose_music);
        mProgressRecommendMusic = (ProgressBar) findViewById(R.id.progress_recommend_music);

        llChooseMusicNoData = (LinearLayout) findViewById(R.id.ll_choose_music_no_data);
        llChooseMusicNoData.setOnClickListener(this);

        btnChooseMusic = (LinearLayout) findViewById(R.id.ll_choose_music);
        btnChooseMusic.setOnClickListener(this);
        // A long press opens the music library directly, while a click goes through
        // AppHelper.toChooseMusic. Returning true keeps the click from firing after the long press.
        btnChooseMusic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MusicLibActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_MUSIC);
                return true;
            }
        });

        btnRecord = (ImageView) findViewById(R.id.btn_record);
        btnRecordCountDown = (ImageView) findViewById(R.id.iv_record_count_down);
        btnRecordCountDown.setOnClickListener(this);

        llChooseSpeed = (LinearLayout) findViewById(R.id.ll_choose_speed);

        mProgressView = (RecordProgressView) findViewById(R.id.progress_view);

        btnClose = (ImageView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);

        btnDone = (TextView) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        mProgressDone = (ProgressBar) findViewById(R.id.progress_done);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mWordView = (WordView) findViewById(R.id.lrc_text);
        mWordView.setRefreshInterval(REFRESH_WORD_VIEW_INTERVAL_TIME);
        longPressedTipsTV = (TextView) findViewById(R.id.long_pressed_tips);

        // One-time hint: a stored flag of 1 is reset to 0 and the release-hand hint is shown, then
        // hidden again 5 s later.
        if (PreferenceUtils.instance().getInt("show_double_click_to_release_hand_tips", 0) == 1) {
            PreferenceUtils.instance().putInt("show_double_click_to_release_hand_tips", 0);
            longPressedTipsTV.setText(R.string.video_record_release_hand_hint);
            longPressedTipsTV.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    longPressedTipsTV.setVisibility(View.GONE);
                }
            }, 5000);
        }
        ivCountDown = (ImageView) findViewById(R.id.iv_count_down);
    }

    private boolean mHandsOffMode = false;
    private boolean mHandsOffManual = false;
    private boolean mAutoJumpingAfterRecordDone = false;

    /**
     * Hands-off mode means recording continues without holding the button; it is entered from a
     * double tap or the countdown button and left on the next release or on reset.
     */
    private boolean isHandsOffMode() {
        return mHandsOffMode;
    }

    /**
     * The guard leaves an already active hands-off mode untouched. Entering sets the hold time to
     * 1 ms, so a later release is never taken as a tap.
     */
    private void changeToHandsOffMode(boolean isHandMove) {
        if (!mHandsOffMode) {
            mHandsOffMode = true;
            mCountDownTimeLength = 1;
            mHandsOffManual = isHandMove;
        }
    }

    /**
     * Restores the 200 ms hold time used to tell a tap from a press-and-hold.
     */
    private void changeToLongPressMode() {
        if (mHandsOffMode) {
            mHandsOffMode = false;
            mCountDownTimeLength = 200;
            mHandsOffManual = false;
        }
    }

    /**
     * Reads the handed-over state (music, earlier videos, index, speed, camera, segment info) and
     * then builds the list with the empty-music entry first and the current or reshoot music
     * second. reenterRecordStatusIfFromPreview runs after showChooseMusic, so it can hide the
     * chooser again when a music track is already fixed.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mMusic = (Music) intent.getSerializableExtra("music");
            mRecordVideos = (ArrayList<Video>) intent.getSerializableExtra("videos");
            mRecordVideoIndex = intent.getIntExtra("index", 0);
            numerator = intent.getIntExtra("speed_numerator", numerator);
            denominator = intent.getIntExtra("speed_denominator", denominator);
            currentUseCamera = intent.getStringExtra("use_camera");
            mSegmentInfo = intent.getParcelableExtra("segmentInfo");
        }
        mEmptyMusic = Music.getEmptyMusic();
        mItems.add(mEmptyMusic);
        if (mMusic == null) {
            mMusic = AppController.getInstance().getReshootMusic();
        }
        if (mMusic != null) {
            mItems.add(mMusic);
        }

        showChooseMusic();
        reenterRecordStatusIfFromPreview();

        clearSpeedSelected();
        // Restores the highlighted speed button from the ratio handed over; a ratio not in this
        // list leaves no button selected.
        if (numerator == 4 && denominator == 1) {
            speed1.setSelected(true);
        } else if (numerator == 2 && denominator == 1) {
            speed2.setSelected(true);
        } else if (numerator == 1 && denominator == 1) {
            speed3.setSelected(true);
        } else if (numerator == 1 && denominator == 2) {
            speed4.setSelected(true);
        } else if (numerator == 1 && denominator == 4) {
            speed5.setSelected(true);
        }

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAdapter = new MusicAdapter(this, mItems);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        btnRecord.setOnTouchListener(this);

        // The front camera is the default. It is only kept when hasFrontCamera returns an id other
        // than -1 and the caller did not ask for the back camera; otherwise camera id 0 is used
        // and labelled back. For example, an intent with use_camera "back" always gets id 0.
        if (TextUtils.isEmpty(currentUseCamera)) {
            currentUseCamera = FRONT_CAMERA;
        }

        mCameraHelper = new CameraHelper(this);
        int cameraId = mCameraHelper.hasFrontCamera();
        if (cameraId != -1 && !BACK_CAMERA.equals(currentUseCamera)) { // 前置摄像头可用，且currentCamera != back
            currentUseCamera = FRONT_CAMERA;
        } else { // 前置摄像头不可用，或currentCamera == back
            cameraId = 0;
            currentUseCamera = BACK_CAMERA;
        }
        mCamera = new CameraController(cameraId, mCameraHelper, mRenderer, getMainLooper());
        // Taps on the preview go to this detector; it is given the camera and overlay view for its
        // focus handling.
        mGestureDetector = new GestureDetectorCompat(this, new VideoFocusListener(this, mCamera, mTouchView));

        if (!AppHelper.isUseOnlineMusicLib()) {
            hideChooseMusic();
        }
        // The recommended list is loaded one second later rather than during initData.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRecommendMusics();
            }
        }, 1000);

    }

    /**
     * Restores the recording state when coming back with earlier data, and picks the progress
     * colour by the number of finished videos. With segment info and music, the last Video is
     * popped and its scale, done way and segments are restored. Progress is placed at the last
     * segment's end (e.g. ends 2000 and 5000 give 5000, with delete and done visible), lyrics are
     * realigned, and the recorder is prepared without starting. With earlier videos but no segment
     * info, the same music is kept and the chooser is hidden.
     */
    private void reenterRecordStatusIfFromPreview() {
        int videoIndex = getRecordVideoCount();
        mProgressView.setProgressColor(getResources().getColor(RemixProgressView.mSegmentColors[videoIndex]));

        if (mSegmentInfo != null && mMusic != null) { // 从preview返回到video record
            if (videoIndex > 0) {
                // mRecordVideos is non-null here, because a count above 0 only comes from a
                // non-null list. Removing the entry means toPlay appends it again from the current
                // segments instead of duplicating it.
                Video lastVideo = mRecordVideos.remove(videoIndex - 1);
                mMaxRecordTime = lastVideo.videoDuration;
                recordDoneWay = lastVideo.recordDoneWay;
                videoRecordDatas = lastVideo.getRecordDatas();
            }
            String musicPath = mMusic.getPath();
            if (!TextUtils.isEmpty(musicPath)) {
                mMusic.setCacheCompleted(true);

                long currentPosition = 0;
                if (videoRecordDatas.size() > 0) {
                    currentPosition = videoRecordDatas.get(videoRecordDatas.size() - 1).endTime;
                }
                mProgressView.setMaxRecordTime(mMaxRecordTime);
                mProgressView.setVideoRecordDatas(videoRecordDatas);
                mProgressView.setProgress(currentPosition);

                showBtnClose(currentPosition);
                showBtnDelete(currentPosition);
                showBtnDone(currentPosition);
                hideChooseMusic();
                resetMusicLyrics();
                loadMuiscLyrics();
                mWordView.reindexWordTimeOnRecording(currentPosition);
                startRecord(musicPath);
            }
        } else if (videoIndex >= 1 && mMusic != null) {
            mProgressView.setVideoRecordDatas(videoRecordDatas);
            resetMusicLyrics();
            loadMuiscLyrics();
            hideChooseMusic();
        } else {
            mProgressView.setVideoRecordDatas(videoRecordDatas);
        }
    }

    /**
     * A missing list counts as zero videos, so the first session needs no videos extra.
     */
    private int getRecordVideoCount() {
        if (mRecordVideos != null) {
            return mRecordVideos.size();
        }
        return 0;
    }

    /**
     * Handles a release. A release sooner than mCountDownTimeLength after the press is a tap, and
     * a second tap within 500 ms outside hands-off starts the countdown: taps at 0 and 300 ms
     * count, taps at 0 and 700 ms don't. A longer press restores the controls, pauses a running
     * recorder and closes the segment. In hands-off mode ACTION_DOWN doesn't refresh mTouchDelta,
     * so a release there always takes the long branch and pauses.
     */
    private void doRecordBtnLoose() {
        cancelCountDownTimer(mCountDownTimer);

        long now = System.currentTimeMillis();
        boolean pressedTimeTooLess = now - mTouchDelta < mCountDownTimeLength;
        if (pressedTimeTooLess) { // 按住时间太短，不进行按压录制功能或双手不动功能相关的UI高亮
            boolean doubleClick = now - mLastTouchTime < 500;
            if (isHandsOffMode() || !doubleClick) { // 在双手不动模式中，或没发生双击事件
                mLastTouchTime = now;
                mHandler.postDelayed(mShowLongPressedTipsRunnable, 500);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longPressedTipsTV.setVisibility(View.GONE);
                    }
                }, 3500);
            } else { // 不在双手不动模式中，且发生双击事件
                // Clearing the last tap time stops a third quick tap from being read as another
                // double tap.
                mLastTouchTime = 0;
                doCountDownRecord();
            }
        } else {
            exitRecordStatus();

            if (isRecording() && !mRecorder.isPause()) {
                pauseRecord();
                // During the automatic finish the music-completion handler appends the final
                // segment itself, so it isn't appended twice here.
                if (!mAutoJumpingAfterRecordDone) {
                    addVideoRecordData();
                }
            }
        }
    }

    private void cancelCountDownTimer(CountDownTimer countDownTimer) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Starts the hands-off countdown after the same checks as a normal press. The 4000 ms timer
     * ticks every 100 ms. The image shows 3 until fewer than 3000 ms remain, then 2, 1 and go at
     * the 2000 and 1000 ms marks. The tag tracks the shown step, so the tone plays only when the
     * step changes, not on every tick.
     */
    private void doCountDownRecord() {
        mHandler.removeCallbacks(mShowLongPressedTipsRunnable);
        if (!interruptRecordIfNoPermissionOrMusicNoExist()) {
            changeToHandsOffMode(true);
            mOnCountingDown = true;
            enterRecordStatus();
            ivCountDown.setVisibility(View.VISIBLE);
            ivCountDown.setImageResource(R.drawable.ic_record_count_down_3);
            ivCountDown.setTag("3");
            playCountDownTone();
            cancelCountDownTimer(mRecordCountDownTimer);
            mRecordCountDownTimer = new CountDownTimer(4000, 100) {
                @Override
                public void onTick(long l) {
                    Logger.d(TAG, "handsoff mode count down " + l);
                    String oldValue = ivCountDown.getTag().toString();
                    if (l < 1000) {
                        ivCountDown.setImageResource(R.drawable.ic_record_count_down_go);
                        ivCountDown.setTag("go");
                    } else if (l < 2000) {
                        ivCountDown.setImageResource(R.drawable.ic_record_count_down_1);
                        ivCountDown.setTag("1");
                    } else if (l < 3000) {
                        ivCountDown.setImageResource(R.drawable.ic_record_count_down_2);
                        ivCountDown.setTag("2");
                    }
                    if (!ivCountDown.getTag().toString().equals(oldValue)) {
                        playCountDownTone();
                    }
                }

                // onFinish also fires after onPause cleared mOnCountingDown, because the timer
                // isn't cancelled there; the flag check makes that late call only hide the mask.
                // Reaching the inner branch while paused resets the session through reshoot
                // instead of recording.
                @Override
                public void onFinish() {
                    Logger.d(TAG, "handsoff mode count down onFinish");
                    hideRecordMask();
                    if (mOnCountingDown) {
                        mOnCountingDown = false;
                        ivCountDown.setVisibility(View.GONE);
                        if (!isActivityPauseOrFinishing()) {
                            doRecord();
                        } else {
                            reshoot();
                        }
                    }
                }
            };
            mRecordCountDownTimer.start();
        }
    }

    /**
     * Done way 2 or 3 means the recorder already reached its end, so a new press goes straight to
     * finishVideoRecord. The returned true makes the caller treat the press as blocked.
     */
    private boolean autoJumpingToPlayOnMusicCompletion() {
        boolean autoJumpingToPlay = false;
        if ("2".equals(recordDoneWay) || "3".equals(recordDoneWay)) { // 已录制完成，不再进行录制
            finishVideoRecord(false);
            autoJumpingToPlay = true;
        }
        return autoJumpingToPlay;
    }

    /**
     * The track manager is created on first use; the tone is skipped when the screen is paused or
     * finishing, or when the app holds no tone data.
     */
    private void playCountDownTone() {
        if (mAudioTrackManager == null) {
            mAudioTrackManager = AudioTrackManager.create();
        }
        if (!isActivityPauseOrFinishing()) { // 界面没有退出
            byte[] data = AppController.getInstance().getCountDownTone();
            if (data != null && mAudioTrackManager != null) {
                mAudioTrackManager.playAudioTrack(data, 0, data.length);
            }
        }
    }

    /**
     * Stores the press time for doRecordBtnLoose and arms a one-shot timer of
     * mCountDownTimeLength. Recording only begins if the finger is still down when it expires,
     * because the release cancels it. For example, a 150 ms tap in long-press mode never records.
     */
    private void doRecordBtnPressed() {
        Logger.d(TAG, "doRecordBtnPressed()");
        longPressedTipsTV.setVisibility(View.GONE);
        mTouchDelta = System.currentTimeMillis();
        if (!interruptRecordIfNoPermissionOrMusicNoExist()) {
            cancelCountDownTimer(mCountDownTimer);
            mCountDownTimer = new CountDownTimer(mCountDownTimeLength, mCountDownTimeLength) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Logger.d(TAG, "doRecordBtnPressed() count down onFinish()");
                    doRecord();
                }
            }.start();
        }
    }

    /**
     * In no-music mode with an existing recorder, a disabled microphone blocks recording and opens
     * the permission flow. The first call creates the recorder through startRecord with the lyrics
     * reloaded. Later calls go to pauseRecord, which starts a prepared but unstarted recorder or
     * resumes a paused one.
     */
    private void doRecord() {
        boolean recordPermissionAvailable = true;
        if (mMusic != null && mMusic.isEmptyMusic() && mRecorder != null) {
            if (!mRecorder.isRecordEnable()) {
                recordPermissionAvailable = false;
                askRecorderPermission();
            }
        }
        if (recordPermissionAvailable) {
            enterRecordStatus();
            if (mRecorder == null) {
                resetMusicLyrics();
                loadMuiscLyrics();
                startRecord(mMusic.getPath());
            } else {
                pauseRecord();
            }
        }
    }

    /**
     * Returns true when recording must not begin. Checks run in order: the runtime camera
     * permission, whether the camera actually opened, and whether a music entry exists, falling
     * back to the first list item, which is the empty entry. Then it checks that the music is
     * valid and, for a real track, that it has a local path. Last, it checks whether the take
     * already reached its end.
     */
    private boolean interruptRecordIfNoPermissionOrMusicNoExist() {
        boolean interrupted = false;
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
            interrupted = true;
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, 1001);
        } else if (!isCameraEnabled()) {
            interrupted = true;
            askCameraPermission();
        } else {
            if (mMusic == null) {
                if (mItems.size() > 0) {
                    mMusic = mItems.get(0);
                } else {
                    ToastUtils.Short(getString(R.string.video_record_no_music));
                    return true;
                }
            }
            if (mMusic == null || !mMusic.isValid()) {
                ToastUtils.Short(getString(R.string.video_record_music_not_exist));
                interrupted = true;
            } else if (!mMusic.isEmptyMusic() && mMusic.getPath() == null) { // 音乐未下载完成
                ToastUtils.Short(getString(R.string.video_record_music_wait_download));
                interrupted = true;
            } else {
                interrupted = autoJumpingToPlayOnMusicCompletion();
            }
        }
        return interrupted;
    }

    private boolean isCameraEnabled() {
        return mCamera != null && mCamera.isCameraEnable();
    }

    /**
     * Puts the screen into recording state: the done button is disabled, the delete selection is
     * dropped and side controls are hidden. In long-press mode the mask goes at once; in hands-off
     * mode it stays until the countdown ends. Continuous focus is turned off and the preview
     * player is stopped.
     */
    private void enterRecordStatus() {
        btnDone.setEnabled(false);
        mProgressView.setLastSegmentSelected(false);
        btnDelete.setSelected(false);

        longPressedTipsTV.setVisibility(View.GONE);

        btnSwitchCamera.setVisibility(View.GONE);
        btnRecordCountDown.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        btnClose.setVisibility(View.GONE);
        llChooseSpeed.setVisibility(View.INVISIBLE);
        hideChooseMusic();

        if (isHandsOffMode()) {
            btnRecord.setImageResource(R.drawable.ic_video_recording);
        } else {
            btnRecord.setImageResource(R.drawable.ic_video_record_pressed);
            hideRecordMask();
        }

        mCamera.continueFocus(false);
        stopMusicPlay();
    }

    /**
     * Hides the last-frame overlay and releases its bitmap, so no stale frame stays in memory.
     */
    private void hideRecordMask() {
        ivMask.setAlpha(0f);
        AppServices.releaseImageBitmap(ivMask);
    }

    private void adjustLrcLineNum(int number) {
        mWordView.setLrcLineNum(number);
    }

    /**
     * Resets the music state and releases the preview player. Only when no recorder exists does it
     * refresh the list, stop the lyric tick and reload lyrics; during a recording the tick keeps
     * following the recorder.
     */
    private void stopMusicPlay() {
        if (mMusic != null && !mMusic.isInit()) {
            mMusic.reset();
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        if (mRecorder == null) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            stopRefreshMusicWord();
            loadMuiscLyrics();
        }
    }

    private void showChooseMusic() {
        flChooseMusic.setVisibility(View.VISIBLE);
        flChooseMusic.setEnabled(true);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void hideChooseMusic() {
        flChooseMusic.setEnabled(false);
        flChooseMusic.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows recommended music in two stages. First the in-memory list or, failing that, the JSON
     * cached under recommend_music is shown at once; out-of-memory errors here are swallowed. Then
     * a network request replaces it. The spinner and the no-data retry view appear only when
     * nothing cached was shown. Without the online library the chooser stays hidden, and the
     * current track (index 1) or the empty entry (index 0) is selected directly.
     */
    private void loadRecommendMusics() {
        mProgressRecommendMusic.setVisibility(View.GONE);
        llChooseMusicNoData.setVisibility(View.GONE);
        List<Music> musics = null;
        if (AppHelper.isUseOnlineMusicLib()) {
            boolean localDataValid = false;
            try {
                musics = AppController.getInstance().getRecommendMusics();
                localDataValid = musics != null && musics.size() != 0;
                if (!localDataValid) {
                    String json = AppController.getInstance().getACache().getAsString("recommend_music");
                    if (!TextUtils.isEmpty(json)) {
                        MusicListResponse cachedResponse = AppController.fromJson(json, MusicListResponse.class);
                        if (cachedResponse != null) {
                            musics = cachedResponse.songs;
                        }
                    }
                }
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                System.gc();
            }
            if (musics != null  && musics.size() > 0) {
                localDataValid = true;
            }

            if (localDataValid) {
                loadFilteredDuplicateMusics(musics);
                mAdapter.notifyDataSetChanged();
            }

            final boolean hasCachedData = localDataValid;
            HttpClient.getInstance().get(ApiUrls.SONG_RECOMENT_LIST, new RequestCallback() {
                @Override
                public void onPreExecute() {
                    if (!hasCachedData) {
                        mProgressRecommendMusic.setVisibility(View.VISIBLE);
                    }
                }

                // A successful response rebuilds the list, selects the returned index, scrolls to
                // the start and stores the songs both in memory and in the cache for the next
                // visit; parsing failures are reported and the old list stays.
                @Override
                public void onSuccess(ApiResponse response) {
                    try {
                        List<Music> musics = response.getListResponse("songs", new TypeToken<List<Music>>() {
                        });
                        if (musics != null && musics.size() > 0) {
                            int selectedIndex = loadFilteredDuplicateMusics(musics);
                            mAdapter.setSelectedItem(selectedIndex);
                            mAdapter.notifyDataSetChanged();
                            mRecyclerView.scrollToPosition(0);
                            AppController.getInstance().setRecommendMusics(musics);
                            MusicListResponse musicListResponse = new MusicListResponse(musics);
                            AppController.getInstance().saveToACache("recommend_music", AppController.toJson(musicListResponse));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // tencent crash pre-report
                        CrashReport.postCatchedException(e);
                    }
                }

                @Override
                public Map<String, String> getParams() {
                    return new HashMap<>();
                }

                @Override
                public void onFinished() {
                    mProgressRecommendMusic.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(int status, String desc) {
                    if (!hasCachedData) {
                        llChooseMusicNoData.setVisibility(View.VISIBLE);
                    }
                }
            }, "music_lib", localDataValid);
        } else {
            hideChooseMusic();
            if (mMusic != null && !mMusic.isEmptyMusic()) {
                mAdapter.setSelectedItem(1);
                mAdapter.notifyDataSetChanged();
                chooseMusic(mMusic);
            } else {
                mAdapter.setSelectedItem(0);
                mAdapter.notifyDataSetChanged();
                chooseMusic(mEmptyMusic);
            }
        }
    }

    /**
     * Rebuilds the list as empty entry, fetched songs, then moves the current real track to index
     * 1 by removing it first, so a current track that is also in the fetched list appears once.
     * For example, fetched [A, B] with current B gives [empty, B, A]. It returns 1 when any real
     * entry exists, else 0. It only auto-selects that entry while the user hasn't chosen and the
     * chooser is visible.
     */
    private int loadFilteredDuplicateMusics(List<Music> musics) {
        mItems.clear();
        mItems.add(mEmptyMusic);
        mItems.addAll(musics);

        if (mMusic != null && !mMusic.isEmptyMusic()) {
            mItems.remove(mMusic);
            mItems.add(1, mMusic);
        }

        int currentIndex = 0;
        if (mItems.size() > 1) {
            currentIndex = 1;
        }
        if (mItems.size() > 0 && !mMusicAlreadyChoosed && flChooseMusic.getVisibility() == View.VISIBLE) {
            chooseMusic(mItems.get(currentIndex));
        }
        return currentIndex;
    }

    /**
     * Opens the camera once the preview surface exists; camera set-up errors and out-of-memory are
     * swallowed. Afterwards the runtime permission is requested if missing. If permission is
     * granted but the camera didn't open, a settings dialog is shown, unless the screen is paused.
     */
    @Override
    public void onSurfaceTextureAvailable() {
        if (mCamera != null) {
            try {
                mCamera.setUpCamera();
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA }, 1001);
            } else if (!isCameraEnabled() && !isActivityPauseOrFinishing()) {
                askCameraPermission();
            }
        }
    }

    /**
     * Releases the camera and stops the recorder with totallyComplete false; stopRecord keeps the
     * segment info so the session can continue later.
     */
    @Override
    public void onSurfaceTextureDestroyed() {
        try {
            if (mCamera != null) {
                mCamera.releaseCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // tencent crash pre-report
            CrashReport.postCatchedException(e);
        }
        stopRecord(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                doDeleteRecordSegment();
                break;
            case R.id.btn_close:
                doBackPressed();
                break;
            case R.id.iv_switch_camera:
                try {
                    if (mCamera != null) {
                        mCamera.switchCamera();
                        // The camera label flips only after switchCamera returned, and it is what
                        // each later segment records.
                        currentUseCamera = currentUseCamera == FRONT_CAMERA ? BACK_CAMERA : FRONT_CAMERA;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.Short(getString(R.string.video_record_switch_camera_fail));
                    // tencent crash pre-report
                    CrashReport.postCatchedException(e);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    ToastUtils.Short(getString(R.string.video_record_switch_camera_fail));
                    System.gc();
                }
                break;
            case R.id.iv_record_count_down:
                // The countdown button starts hands-off recording directly, the same path as a
                // double tap on the record button.
                doCountDownRecord();
                break;
            case R.id.ll_choose_music_no_data:
                loadRecommendMusics();
                break;
            case R.id.ll_choose_music:
                StatsAgent.onEvent(VideoRecordActivity.this, "video_record_click_music_lib", "");

                AppHelper.toChooseMusic(getActivity(), REQUEST_CODE_CHOOSE_MUSIC);
                break;
            // Each speed button selects itself, stores its ratio and applies it to an existing
            // recorder; a recorder created later gets it in startRecord.
            case R.id.ll_speed_1:
                clearSpeedSelected();
                speed1.setSelected(true);
                numerator = 4;
                denominator = 1;
                setRecordRate();
                break;
            case R.id.ll_speed_2:
                clearSpeedSelected();
                speed2.setSelected(true);
                numerator = 2;
                denominator = 1;
                setRecordRate();
                break;
            case R.id.ll_speed_3:
                clearSpeedSelected();
                speed3.setSelected(true);
                numerator = 1;
                denominator = 1;
                setRecordRate();
                break;
            case R.id.ll_speed_4:
                clearSpeedSelected();
                speed4.setSelected(true);
                numerator = 1;
                denominator = 2;
                setRecordRate();
                break;
            case R.id.ll_speed_5:
                clearSpeedSelected();
                speed5.setSelected(true);
                numerator = 1;
                denominator = getSpeedLimit();
                setRecordRate();
                break;
            case R.id.btn_done:
                // In hands-off mode no release closed the running segment, so its end is appended
                // here before finishing; done way 1 marks a manual finish.
                if (isHandsOffMode() && isRecording() && !mRecorder.isPause()) {
                    addVideoRecordData();
                }
                recordDoneWay = "1";
                finishVideoRecord(false);
                break;
        }
    }

    /**
     * Deleting takes two presses: the first highlights the last segment, the second removes it
     * from the recorder and the list. Progress falls back to the previous segment's end; with ends
     * 2000, 5000 and 8000 it returns to 5000. Emptying the first video resets the whole session.
     * Otherwise the controls, lyrics and a frame mask for the new position are restored. The done
     * way is cleared so recording can go on. Both buttons are disabled while this runs.
     */
    private void doDeleteRecordSegment() {
        btnDelete.setEnabled(false);
        btnRecord.setEnabled(false);
        boolean hasRecordSegment = mRecorder != null && videoRecordDatas.size() > 0;
        if (hasRecordSegment) {
            btnDelete.setVisibility(View.VISIBLE);
            if (!mProgressView.isLastSegmentSelected()) {
                btnDelete.setSelected(true);
                mProgressView.setLastSegmentSelected(true);
            } else {
                boolean removed = mRecorder.removeLastSegment();
                if (removed) {
                    recordDoneWay = "";
                    btnDelete.setSelected(false);
                    mProgressView.setLastSegmentSelected(false);
                    long currentProgress = 0;
                    if (videoRecordDatas.size() - 2 >= 0) {
                        currentProgress = videoRecordDatas.get(videoRecordDatas.size() - 2).endTime;
                    }
                    VideoRecordData currentVideoRecordData = videoRecordDatas.get(videoRecordDatas.size() - 1);
                    videoRecordDatas.remove(currentVideoRecordData);
                    mProgressView.setProgress(currentProgress);

                    int videoIndex = getRecordVideoCount();
                    if (currentProgress == 0 && videoIndex == 0) {
                        reshoot();
                    } else {
                        showBtnClose(currentProgress);
                        showBtnDelete(currentProgress);
                        showBtnDone(currentProgress);
                        mWordView.reindexWordTimeOnRecording(currentProgress);

                        if (currentProgress > 0) {
                            showRecordMask(true);
                        } else {
                            hideRecordMask();
                        }
                    }
                    Logger.d(TAG, "remove last segment, progress back to " + currentProgress);
                } else {
                    ToastUtils.Short(getString(R.string.video_record_delete_fail));
                }
            }
        } else {
            btnDelete.setVisibility(View.GONE);
        }
        btnDelete.setEnabled(true);
        btnRecord.setEnabled(true);
    }

    /**
     * With a music file the chosen ratio goes to the recorder unchanged. Without one a milder
     * ratio is used: 4/1 becomes 2/1, 2/1 becomes 4/3, 1/1 stays, 1/2 becomes 4/5, and anything
     * else, such as the fifth button's 1/4, becomes 1/2.
     */
    private void setRecordRate() {
        if (mRecorder != null) {
            if (mMusic != null && !TextUtils.isEmpty(mMusic.getPath())) { // 有音乐录制时按所选倍速录制
                mRecorder.setRate(numerator, denominator);
            } else { // 无音乐录制时使用换算后的倍速
                if (numerator == 4 && denominator == 1) {
                    mRecorder.setRate(2, 1);
                } else if (numerator == 2 && denominator == 1) {
                    mRecorder.setRate(4, 3);
                } else if (numerator == 1 && denominator == 1) {
                    mRecorder.setRate(1, 1);
                } else if (numerator == 1 && denominator == 2) {
                    mRecorder.setRate(4, 5);
                } else {
                    mRecorder.setRate(1, 2);
                }
            }
        }
    }

    /**
     * Denominator for the slowest speed button, read from preferences with 4 as default.
     */
    private int getSpeedLimit() {
        return PreferenceUtils.instance().getInt("record_speed", 4);
    }

    /**
     * True when something was recorded, either by the live recorder or as progress still shown
     * after the recorder was released.
     */
    private boolean hasRecorder() {
        return getRecorderCurrentPosition() > 0 || mProgressView.getProgress() > 0;
    }

    private long getRecorderCurrentPosition() {
        return mRecorder != null ? mRecorder.getCurrentPosition() : 0;
    }

    @Override
    public void onBackPressed() {
        doBackPressed();
    }

    /**
     * Back is ignored during the automatic finish, during the countdown and while the speed bar is
     * hidden, which is the case while recording. Otherwise, with recorded content, the discard or
     * reshoot dialog opens; without any, the session is discarded at once.
     */
    private void doBackPressed() {
        if (!mAutoJumpingAfterRecordDone) {
            if (!mOnCountingDown) {
                if (llChooseSpeed.getVisibility() == View.VISIBLE) {
                    if (hasRecorder()) {
                        showBottomSheet();
                    } else {
                        discardRecord();
                    }
                }
            }
        }
    }

    /**
     * Releases the cached cover image of each listed track when the screen goes away.
     */
    private void deleteMusicCoverCache() {
        for (int i = 0; i < mItems.size(); i++) {
            AppHelper.releaseFrescoCache(mItems.get(i).album_pic);
        }
    }

    private boolean isRecording() {
        return mRecorder != null && mRecorder.isStart();
    }

    private void showBottomSheet() {
        mVideoRecordDialog = new VideoRecordDialog(this);
        mVideoRecordDialog.setDiscardListener(new BaseDialog.ClickCallback() {
            @Override
            public void click() {
                discardRecord();
            }
        });
        mVideoRecordDialog.setReshootListener(new BaseDialog.ClickCallback() {
            @Override
            public void click() {
                reshoot();
            }
        });

        mVideoRecordDialog.show();
    }

    /**
     * Restarts only the current video: clears its segments, done way and scale, stops the recorder
     * for good and deletes this index's piece files. The music chooser returns only when no
     * earlier video exists, so a multi-video set keeps one track. It then restores the idle
     * controls and long-press mode. A delayed run 100 ms later stops the tick again and reloads
     * lyrics from the start.
     */
    private void reshoot() {
        recordDoneWay = "";
        videoRecordDatas.clear();
        mMaxRecordTime = 0;
        stopRefreshRecordProgressAndMusicWord();
        stopRecord(true);
        mSegmentInfo = null;
        FileUtils.deleteDir(StoragePaths.getPieceWiseRecordOutPathRoot(mRecordVideoIndex), false);
        mAutoJumpingAfterRecordDone = false;
        mOnCountingDown = false;

        if (getRecordVideoCount() == 0) {
            showChooseMusic();
        }

        btnClose.setImageResource(R.drawable.btn_close_selector);
        btnClose.setVisibility(View.VISIBLE);
        btnDone.setVisibility(View.GONE);
        mProgressView.setProgress(0);
        mProgressDone.setVisibility(View.GONE);

        changeToLongPressMode();

        btnRecord.setImageResource(R.drawable.ic_video_record_normal);
        btnRecord.setVisibility(View.VISIBLE);

        btnSwitchCamera.setVisibility(View.VISIBLE);
        btnRecordCountDown.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.GONE);
        llChooseSpeed.setVisibility(View.VISIBLE);

        hideRecordMask();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRefreshRecordProgressAndMusicWord();
                resetMusicLyrics();
                loadMuiscLyrics();
            }
        }, 100);
    }

    /**
     * Ends the current session without keeping it. With earlier videos only this index's files are
     * deleted and the earlier videos go to the publish screen; otherwise every record file is
     * deleted and the screen closes.
     */
    private void discardRecord() {
        stopRecord(true);
        mSegmentInfo = null;
        mAutoJumpingAfterRecordDone = false;
        mOnCountingDown = false;
        changeToLongPressMode();
        mProgressView.setProgress(0);
        stopRefreshRecordProgressAndMusicWord();
        hideRecordMask();
        if (getRecordVideoCount() > 0) {
            FileUtils.deleteDir(StoragePaths.getPieceWiseRecordOutPathRoot(mRecordVideoIndex), false);
            toPlay();
        } else {
            StoragePaths.deleteRecordFiles();
            finish();
        }
    }

    /**
     * Volume ratio read from the recorder in no-music mode; toPlay copies it into the Video.
     */
    private double mVolumeRate = 0; // 音量比例
    /**
     * The order matters: the volume ratio must be read before stopRecord releases the recorder,
     * and stopRecord sets mVideoDuration, which toPlay then stores.
     */
    private void finishVideoRecord(boolean totallyComplete) {
        if (mMusic != null && mMusic.isEmptyMusic() && mRecorder != null) {
            mVolumeRate = mRecorder.getVolumeRate();
        }
        stopRefreshRecordProgressAndMusicWord();
        stopRecord(totallyComplete);
        toPlay();
    }

    private void clearSpeedSelected() {
        speed1.setSelected(false);
        speed2.setSelected(false);
        speed3.setSelected(false);
        speed4.setSelected(false);
        speed5.setSelected(false);
    }

    /**
     * Plays or switches the chosen track. Tapping the playing track again pauses it and tapping it
     * again resumes, without reloading. The empty entry stops playback, and the first time only it
     * probes the microphone by starting and stopping a recorder; success clears the preference and
     * an IllegalStateException opens the permission flow. A real track gets a player that streams
     * from its URL into the cache file, or reads the local file when one exists. Playback and
     * lyrics start once it is prepared.
     */
    public void chooseMusic(final Music music) {
        if (music != null && music.isValid()) {
            if (music.isTheSameMusic(mMusic) && mVideoPlayer != null) {
                if (mMusic.isPlaying()) {
                    mMusic.setPause();
                    mVideoPlayer.pause();
                    return;
                } else if (mMusic.isPause()) {
                    mMusic.setPlaying();
                    mVideoPlayer.start();
                    return;
                }
            }

            mMusic = music;
            if (mMusic.isEmptyMusic()) {
                stopMusicPlay();
                resetMusicLyrics();
                if (PreferenceUtils.instance().getBoolean("ask_for_audio_recorder", true)) {
                    // 检测是否有录音权限
                    try {
                        AudioRecorder recorder = AudioRecorder.createAudioRecorder(null);
                        if (recorder != null) {
                            recorder.start();
                            recorder.stop();
                            PreferenceUtils.instance().putBoolean("ask_for_audio_recorder", false);
                        }
                    } catch (IllegalStateException e) {
                        askRecorderPermission();
                    } catch (Exception e) {
                    }
                }
            } else {
                if (mVideoPlayer == null) {
                    mVideoPlayer = VideoPlayer.create();
                }
                if (mVideoPlayer == null) {
                    // statistics begin
                    StatsAgent.onEvent(getActivity(), "player_create_failed", "music play");
                    // end statistics

                    ToastUtils.Short(getString(R.string.video_record_create_player_fail));
                } else {
                    mMusic.setPlaying();
                    mVideoPlayer.setOnPreparedListener(new VideoPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(VideoPlayer player) {
                            if (!isActivityPauseOrFinishing()) {
                                player.start();
                                resetMusicLyrics();
                                loadMuiscLyrics();
                                startRefreshMusicWord();
                            }
                        }
                    });
                    // Progress code 1 reports the cache percentage; at 100 the track is marked
                    // cached and saved locally, so later recordings can use its local path.
                    mVideoPlayer.setOnInfoListener(new VideoPlayer.OnInfoListener() {
                        @Override
                        public void onInfo(VideoPlayer player, int what, int cachePercent) {
                            switch (what) {
                                case 1: // 音乐缓存进度
                                    Logger.d(TAG, " music cache progress " + cachePercent);
                                    mAdapter.setProgress(cachePercent);
                                    if (cachePercent >= 100) {
                                        mMusic.setCacheCompleted(true);
                                        mMusic.saveToLocal();
                                        mAdapter.notifyMusicCacheCompleted();
                                    }
                                    break;
                            }
                        }
                    });
                    // Error code 2 deletes the local cache and loads again, codes 3 and 4 load
                    // again only when the network is up, and every other code shows a load
                    // failure. In all cases the error is logged as an event, the music state is
                    // reset and the list is refreshed.
                    mVideoPlayer.setOnErrorListener(new VideoPlayer.OnErrorListener() {
                        @Override
                        public void onError(VideoPlayer player, int what, int extra) {
                            switch (what) {
                                case 2: // 删除本地缓存后重新加载
                                    if (mMusic != null) {
                                        mMusic.deleteLocalCacheFile();
                                        chooseMusic(mMusic);
                                    }
                                    break;
                                case 3:
                                case 4: // 网络可用时重新加载
                                    boolean isNetworkAvailable = NetworkUtils.getInstance().isNetworkAvailable();
                                    if (!isNetworkAvailable) {
                                        ToastUtils.Short(getString(R.string.network_not_well));
                                    } else {
                                        if (mMusic != null) {
                                            chooseMusic(mMusic);
                                        }
                                    }
                                    break;
                                default:
                                    ToastUtils.Short(getString(R.string.video_record_load_music_fail));
                                    break;
                            }

                            StatsAgent.onEvent(getActivity(), "music_load_error", "" + what, "" + extra, "", "");

                            if (mMusic != null) {
                                mMusic.reset();
                            }
                            mAdapter.notifyMusicCacheCompleted();
                        }
                    });
                    // Reaching the end of a preview also counts as a full download, because the
                    // whole stream has then been read into the cache file.
                    mVideoPlayer.setOnCompletionListener(new VideoPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(VideoPlayer player) {
                            stopMusicPlay();
                            if (mMusic != null && !mMusic.isCacheCompleted()) {
                                mMusic.setCacheCompleted(true);
                                mMusic.saveToLocal();
                            }
                            mAdapter.notifyMusicCacheCompleted();
                        }
                    });
                    mMusicAlreadyChoosed = true;
                    String localPath = mMusic.getPath();
                    if (TextUtils.isEmpty(localPath)) {
                        String songUrl = music.song_url;
                        StorageUtils.createFolder(StoragePaths.getMusicCacheRoot());
                        mVideoPlayer.setDataSource(songUrl, MediaPathUtils.getCacheMusicFilePath(songUrl));
                    } else {
                        mVideoPlayer.setDataSource(localPath);
                    }
                    mVideoPlayer.prepareAsync();
                    mVideoPlayer.setLoop(0);
                }
            }
        }
    }

    private boolean isActivityPauseOrFinishing() {
        return mActivityPause || isFinishing();
    }

    /**
     * Clears the cached lyric text so the next loadMuiscLyrics fetches it again, shrinks the view
     * to 5 lines and hides it until lyrics are loaded.
     */
    private void resetMusicLyrics() {
        adjustLrcLineNum(5);
        mMusicLyrics = null;
        if (mWordView != null) {
            mWordView.reset();
            mWordView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lyrics come from the active player, or, without one, from probing the local music file; the
     * text is cached in mMusicLyrics so later calls skip the lookup. The empty entry never loads
     * lyrics.
     */
    private void loadMuiscLyrics() {
        if (mMusic != null && mMusic.isValid() && !mMusic.isEmptyMusic()) {
            if (TextUtils.isEmpty(mMusicLyrics)) {
                if (mVideoPlayer != null) {
                    mMusicLyrics = mVideoPlayer.getLyrics();
                } else {
                    String localPath = mMusic.getPath();
                    if (!TextUtils.isEmpty(localPath)) {
                        MediaProbe probe = new MediaProbe(localPath);
                        mMusicLyrics = probe.mLyrics;
                    }
                }
            }

            Logger.d(TAG, "load music lyrics : " + mMusicLyrics);
            mWordView.loadLyric(mMusicLyrics, mMusic.lyrics_time);
        }
    }

    /**
     * How the current take ended: empty while still open, 1 for the done button, 2 when the
     * recorder completed on its own, 3 for the automatic finish after the music ended. Values 2
     * and 3 block further recording; the value is copied into the Video.
     */
    private String recordDoneWay = "";

    /**
     * Appends this session as a Video only when it has segments and recorded time, then bumps the
     * index. It opens the publish screen when any video exists and always closes this screen; with
     * nothing recorded at all it just closes.
     */
    private void toPlay() {
        if (mRecordVideos == null) {
            mRecordVideos = new ArrayList<>();
        }

        if (videoRecordDatas.size() > 0 && hasRecorder()) {
            Video video = Video.newInstance(0);
            video.video_url = getOutVideoUrl();
            video.song_data = mMusic;
            video.recordDoneWay = recordDoneWay;
            video.recordDatas = videoRecordDatas;
            video.videoDuration = mVideoDuration;
            video.outFilesLength = FileUtils.getPathLength(video.video_url);
            if (mMusic != null && mMusic.isEmptyMusic()) {
                video.volume_rate = mVolumeRate;
            }
            mRecordVideos.add(video);
            mRecordVideoIndex += 1;
        }

        if (mRecordVideos.size() > 0) {
            Intent intent = new Intent();
            intent.setClass(this, VideoPublishActivity.class);
            intent.putExtra("videos", mRecordVideos);
            intent.putExtra("index", mRecordVideoIndex);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Builds the segment file pattern from the output prefix, a %d.ts placeholder and the segment
     * count; with 3 segments it ends in %d.ts&0-3&. The same string is used for the Video URL and
     * for thumbnails after a delete.
     */
    @NonNull
    private String getOutVideoUrl() {
        return mVideoOutPath + "%d.ts&0-" + videoRecordDatas.size() + "&";
    }

    /**
     * The sink is cleared before stopping so the renderer stops handing frames to the recorder.
     * Duration and segment info are read before release, because the recorder is dropped
     * afterwards.
     */
    protected void stopRecord(boolean totallyComplete) {
        if (mRecorder != null) {
            mVideoDuration = mRecorder.getCurrentPosition();
            mRenderer.setSink(null);
            mRecorder.stop(totallyComplete);
            mSegmentInfo = mRecorder.getSegmentInfo();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Three-way toggle on the existing recorder: start a prepared one, resume a paused one, or
     * pause a running one. The progress and lyric ticks are started or stopped to match.
     */
    protected void pauseRecord() {
        if (mRecorder != null) {
            if (!mRecorder.isStart()) {
                Logger.d(TAG, "startRecord");
                mRecorder.start();
                startRefreshRecordProgressAndMusicWord();
            } else if (mRecorder.isPause()) {
                Logger.d(TAG, "resumeRecord");
                mRecorder.resume();
                startRefreshRecordProgressAndMusicWord();
            } else {
                Logger.d(TAG, "pasueRecord");
                mRecorder.pause();
                stopRefreshRecordProgressAndMusicWord();
            }
        }
    }

    private void startRefreshRecordProgressAndMusicWord() {
        mHandler.post(mTimerTask);
        startRefreshMusicWord();
    }

    private void stopRefreshRecordProgressAndMusicWord() {
        mHandler.removeCallbacks(mTimerTask);
        stopRefreshMusicWord();
    }

    private void startRefreshMusicWord() {
        mHandler.post(mRefreshWordViewRunnable);
    }

    private void stopRefreshMusicWord() {
        mHandler.removeCallbacks(mRefreshWordViewRunnable);
    }

    /**
     * Creates and configures the recorder for the current video index. A 720x1280 preview is
     * recorded at 540x960, at 24 fps with the chosen rate. With a music path the file becomes
     * background audio; without one the 15 s cap applies. When continuing an earlier session it
     * only restores the segment info and prepares. Otherwise it prepares and starts at once, and
     * in no-music mode checks the microphone after 1.5 s. Set-up exceptions open the permission
     * flow.
     */
    protected void startRecord(String audioPath) {
        Logger.d(TAG, "startRecord " + audioPath);
        mVideoOutPath = StoragePaths.getPieceWiseRecordOutPathPrefix(mRecordVideoIndex);
        if (mRecorder == null) {
            mRecorder = MediaRecorder.create();
            if (mRecorder == null) {
                // statistics begin
                StatsAgent.onEvent(getActivity(), "recorder_create_failed", "video recorder");
                // end statistics

                ToastUtils.Short(getString(R.string.video_record_check_camera_permission));
                return;
            } else {
                mRecordWidth = mRenderer.getImageWidth();
                mRecordHeight = mRenderer.getImageHeight();
                // Only the exact 720x1280 size is scaled down; any other preview size is recorded
                // as reported.
                if (mRecordWidth == 720 && mRecordHeight == 1280) {
                    mRecordWidth = 540;
                    mRecordHeight = 960;
                }
                mRecorder.setOutputFilePrefix(mVideoOutPath);

                boolean hasAudio = !TextUtils.isEmpty(audioPath);
                if (hasAudio) {
                    mRecorder.setBackgroundAudio(audioPath);
                } else {
                    mRecorder.maxRecordTime(EMPEY_MUSIC_MAX_RECORD_TIME);
                }
                setRecordRate();
                mRecorder.setFramesPerSecond(24);
                mRecorder.setDimension(mRecordWidth, mRecordHeight);
                try {
                    if (isBackFromPreview()) {
                        mRecorder.setSegmentInfo(mSegmentInfo);
                        mRecorder.prepare(hasAudio);
                    } else {
                        mRecorder.prepare(hasAudio);
                        mRecorder.start();
                        if (mMusic.isEmptyMusic()) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRecorder != null && !mRecorder.isRecordEnable()) {
                                        doRecordBtnLoose();
                                        askRecorderPermission();
                                    }
                                }
                            }, 1500);
                        }
                    }
                } catch (IllegalStateException e) {
                    askRecorderPermission();
                } catch (IllegalArgumentException e) {
                    askRecorderPermission();
                } catch (Exception e) {
                }
                mRenderer.setSink(mRecorder);
                // When the music ends, the bar is filled, the done button and record button are
                // hidden and the automatic-finish flag is set. After 5 s the last segment is added
                // and the take is finished with done way 3 and totallyComplete true.
                mRecorder.setOnMusicCompletionListener(new MediaRecorder.OnMusicCompletionListener() {
                    @Override
                    public void onCompletion(MediaRecorder mp) {
                        Logger.d(TAG, "recorder on music complete");
                        mProgressView.setProgress(mMaxRecordTime);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDone.setVisibility(View.VISIBLE);
                                btnDone.setVisibility(View.GONE);
                                btnRecord.setVisibility(View.INVISIBLE);
                                mAutoJumpingAfterRecordDone = true;
                            }
                        });
                        startRefreshMusicWord();

                        // 延时5s跳转到preview页面
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    addVideoRecordData();
                                    recordDoneWay = "3";
                                    finishVideoRecord(true);
                                }
                            }
                        }, 5000);
                    }
                });
                // When the recorder reports full completion the last segment is added and the take
                // is finished with done way 2 and totallyComplete false.
                mRecorder.setOnCompletionListener(new MediaRecorder.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaRecorder mp) {
                        Logger.d(TAG, "recorder on totally complete");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    addVideoRecordData();
                                    recordDoneWay = "2";
                                    finishVideoRecord(false);
                                }
                            }
                        });
                    }
                });
            }
        }
        // A continued session is only prepared, so the ticks start later from pauseRecord when the
        // user presses again.
        if (!isBackFromPreview()) {
            startRefreshRecordProgressAndMusicWord();
        }
    }

    private boolean isBackFromPreview() {
        return mSegmentInfo != null;
    }

    /**
     * One entry per segment in recording order; each holds the camera label, the speed factor and
     * the recorder position when the segment closed. The last entry's end is the current progress.
     */
    private ArrayList<VideoRecordData> videoRecordDatas = new ArrayList<>();
    private String currentUseCamera = FRONT_CAMERA;

    /**
     * The speed is stored as denominator / numerator, so the 4/1 button gives 0.25 and 1/2 gives
     * 2.0. The end time is the recorder position, or 0 when no recorder exists.
     */
    private void addVideoRecordData() {
        if (videoRecordDatas == null) {
            videoRecordDatas = new ArrayList<>();
        }
        videoRecordDatas.add(VideoRecordData.newInstance(currentUseCamera, (float) denominator / numerator, getRecorderCurrentPosition()));
    }

    /**
     * Press on the record button arms the hold timer unless in hands-off mode. Release either ends
     * a long press, or, in hands-off mode and outside the countdown, returns to long-press mode
     * and pauses; releases during the countdown are ignored. Record button events are always
     * consumed; other views defer to the gesture detector.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;
        int viewId = view.getId();
        if (viewId == R.id.btn_record) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.d(TAG, "record btn down, hands off mode is " + isHandsOffMode());
                    if (!isHandsOffMode()) {
                        doRecordBtnPressed();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.d(TAG, "record btn up, hands off mode is " + isHandsOffMode());
                    if (!isHandsOffMode()) {
                        doRecordBtnLoose();
                    } else if (!mOnCountingDown) {
                        cancelCountDownTimer(mRecordCountDownTimer);
                        changeToLongPressMode();
                        doRecordBtnLoose();
                    }
                    break;
            }
        } else {
            result = mGestureDetector.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Restores the idle state after a pause: normal button image, continuous focus, chooser hidden
     * once a recorder exists, controls set by progress, and the last frame shown as a faint mask.
     */
    private void exitRecordStatus() {
        btnRecord.setImageResource(R.drawable.ic_video_record_normal);

        mCamera.continueFocus(true);
        if (mRecorder != null) {
            hideChooseMusic();
        }
        updateProgressRelativeUI();
        btnDone.setEnabled(true);
        showRecordMask(false);
    }

    /**
     * Shows a frame from the recording as a 30 % overlay, posted to the handler. After a delete
     * the frame comes from the segment files at the new position; otherwise it is the recorder's
     * last frame. The frame is cropped from its top-left corner to the screen's aspect ratio. For
     * example, with 540x960 on a 1080x2340 screen the needed height 1170 exceeds 960, so it is cut
     * to 443x960. Out-of-memory leaves the mask unchanged.
     */
    private void showRecordMask(final boolean fromDelete) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long currentPosition = getRecorderCurrentPosition();
                MediaRecorder recorder = mRecorder;
                try {
                    if (recorder != null && currentPosition > 0) {
                        Bitmap bitmap;
                        if (fromDelete) {
                            ThumbNail thumbNail = ThumbNail.create(getOutVideoUrl(), mRecordWidth, mRecordHeight);
                            bitmap = thumbNail.getFrameAt(currentPosition);
                        } else {
                            bitmap = mRecorder.getLastFrame();
                        }
                        if (bitmap != null) {
                            int calcHeight = bitmap.getWidth() * DisplayUtils.getScreenHeight() / DisplayUtils.getScreenWidth();
                            if (calcHeight != bitmap.getHeight()) {
                                Bitmap source = bitmap;
                                if (calcHeight < source.getHeight()) {
                                    bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), calcHeight);
                                } else {
                                    int calcWidth = source.getHeight() * DisplayUtils.getScreenWidth() / DisplayUtils.getScreenHeight();
                                    bitmap = Bitmap.createBitmap(source, 0, 0, calcWidth, source.getHeight());
                                }
                                source.recycle();
                            }
                            ivMask.setImageBitmap(bitmap);
                            ivMask.setAlpha(0.3f);
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                    System.gc();
                }
            }
        });
    }

    /**
     * While the automatic-finish spinner is visible every control stays hidden, so nothing can be
     * pressed during the 5 s wait; otherwise the controls return and follow the recorder position.
     */
    private void updateProgressRelativeUI() {
        if (mProgressDone.getVisibility() == View.GONE) {
            btnSwitchCamera.setVisibility(View.VISIBLE);
            btnRecordCountDown.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
            llChooseSpeed.setVisibility(View.VISIBLE);

            long currentProgress = getRecorderCurrentPosition();
            showBtnClose(currentProgress);
            showBtnDelete(currentProgress);
            showBtnDone(currentProgress);
            mProgressView.setProgress(currentProgress);
        } else {
            btnSwitchCamera.setVisibility(View.GONE);
            btnRecordCountDown.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            llChooseSpeed.setVisibility(View.GONE);
            btnDone.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }
    }

    private void showBtnClose(long currentProgress) {
    }

    /**
     * Delete is offered only once something has been recorded.
     */
    private void showBtnDelete(long currentProgress) {
        if (currentProgress > 0) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Done needs at least 3000 ms and no pending automatic finish; 2999 keeps it hidden.
     */
    private void showBtnDone(long currentProgress) {
        if (currentProgress >= MIN_RECORD_TIME && mProgressDone.getVisibility() == View.GONE) {
            btnDone.setVisibility(View.VISIBLE);
        } else {
            btnDone.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the restore path again when the screen comes back to the foreground, and brings back
     * the chooser when neither earlier videos nor segments exist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        reenterRecordStatusIfFromPreview();
        if (getRecordVideoCount() == 0 && (videoRecordDatas == null || videoRecordDatas.size() == 0)) { // 重新进入录制场景，所有片段已删除
            showChooseMusic();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPause = false;
    }

    /**
     * Leaving the screen closes a running segment just as a finger release would. A running
     * countdown is only marked as ended; its timer still fires, but onFinish then does nothing.
     * Preview music is always stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mActivityPause = true;
        if (isRecording() && !mRecorder.isPause()) {
            changeToLongPressMode();
            doRecordBtnLoose();
        } else if (mOnCountingDown) { // 正在倒计时，结束倒计时
            changeToLongPressMode();
            mOnCountingDown = false;
            ivCountDown.setVisibility(View.GONE);
            exitRecordStatus();
        }
        stopMusicPlay();
    }

    /**
     * The ivMask release is repeated here for the case where the mask was never hidden before the
     * screen closed.
     */
    @Override
    protected void onDestroy() {
        stopMusicPlay();
        deleteMusicCoverCache();
        AppServices.releaseImageBitmap(ivMask);
        super.onDestroy();
        System.gc();
    }

    /**
     * Requests the microphone permission when it isn't granted. When it is granted but recording
     * still failed, a dialog offers the system settings screen instead.
     */
    private void askRecorderPermission() {
        if (PermissionChecker.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
        } else {
            SimpleDialog.Builder dialog = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.Short(getString(R.string.video_record_turn_on_recorder_permission));
                    }
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };
            dialog.message(getString(R.string.video_record_recorder_permission_hint))
                    .positiveAction(getString(R.string.video_record_setting)).negativeAction(getString(R.string.video_record_cancel));

            // show dialog
            AppServices.showDialogFragment(this, dialog);
        }
    }

    /**
     * Shown when the camera permission is granted but the camera could not be opened; the positive
     * action opens the system settings.
     */
    private void askCameraPermission() {
        SimpleDialog.Builder dialog = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.Short(getString(R.string.video_record_turn_on_camera_permission));
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        dialog.message(getString(R.string.video_record_camera_permission_hint))
                .positiveAction(getString(R.string.video_record_setting)).negativeAction(getString(R.string.video_record_cancel));

        // show dialog
        AppServices.showDialogFragment(this, dialog);
    }

    /**
     * A track picked from the library is moved to index 1, selected and scrolled into view, then
     * passed to chooseMusic. Removing it first keeps it from appearing twice when it was already
     * listed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_MUSIC:
                    if (data != null && data.hasExtra("music")) {
                        Music music = (Music) data.getSerializableExtra("music");
                        if (music != null) {
                            mMusic = music;
                            resetMusicLyrics();
                            mItems.remove(mMusic);
                            mItems.add(1, mMusic);
                            mAdapter.setSelectedItem(1);
                            mAdapter.notifyDataSetChanged();
                            mRecyclerView.scrollToPosition(0);
                            chooseMusic(mMusic);
                        }
                    }
                    break;
            }
        }
    }
}

package qsbk.app.remix.ui.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiushibaike.statsdk.StatsAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.location.LocationListener;
import qsbk.app.core.location.LocationManager;
import qsbk.app.core.location.LocationService;
import qsbk.app.core.location.LocationStore;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.StoragePaths;
import qsbk.app.remix.util.lyric.Lyric;
import qsbk.app.remix.util.lyric.LyricParser;
import qsbk.app.remix.model.Draft;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.adapter.RemixVideoAdapter;
import qsbk.app.remix.ui.adapter.VideoCoverAdapter;
import qsbk.app.remix.ui.adapter.VideoFilterAdapter;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.widget.BeatPositionProgressView;
import qsbk.app.remix.ui.widget.RemixProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.ui.widget.VideoPublishDialog;
import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.utils.AudioBeat;
import qsbk.app.ye.videotools.utils.MediaProbe;
import qsbk.app.ye.videotools.utils.ThumbNail;
import qsbk.app.ye.videotools.utils.VideoReverser;

public class VideoPublishActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, LocationListener,RemixProgressView.OnProgressUpdateListener {

    public static final String TAG = VideoPublishActivity.class.getSimpleName();

    /**
     * Passed to LocationStore.getLocation when initData seeds mLocation from the stored location.
     */
    public static final long INNER = 120000L;

    /**
     * Preference key written each time doVideoBeauty toggles the beauty flag, so the last choice
     * is persisted.
     */
    public static final String LAST_CHOOSED_BEAUTY = "lastChoosedBeauty";

    /**
     * Request codes matched in onActivityResult; share closes the screen, login resumes the
     * upload, and music choice swaps the soundtrack.
     */
    private static final int REQUEST_CODE_SHARE = 1001;
    private static final int REQUEST_CODE_LOGIN = 1002;
    private static final int REQUEST_CODE_CHOOSE_MUSIC = 1003;

    private VideoPlayerView mVideoPlayer = null;

    /**
     * Set by resetVideoCover when the played media changes; doVideoCover then calls refreshCover
     * to rebuild the cover strip instead of only notifying the existing adapter.
     */
    private boolean mRefreshCoverRequired = false;
    /**
     * True from onRefreshSavingOrUploadingUI until recoverUploadStatus; while set, doBackPressed
     * does nothing, and saveVideoToDraft runs its finishing flow even for a save begun with
     * onlySave.
     */
    private boolean isForbidBackPressedIfSavingOrUploading = false;
    /**
     * Set on each touch-down on the cover handle; doVideoFilter then drops the filter thumbnail so
     * filter previews are re-rendered at the new cover time.
     */
    private boolean mCoverSetted = false;//是否设置过封面
    /**
     * Set when the cover panel is closed without confirming; the preview runnable then moves the
     * handle back to lastLeft even if the time has not changed.
     */
    private boolean mCoverSetCanceled = false;//是否取消过封面设置
    private RemixProgressView mRemixProgressView;
    private BeatPositionProgressView mBeatPositionProgressView;
    private TextView btnClose;
    private ImageButton btnBack;
    private TextView btnNext;

    private LinearLayout llVideoCustom;
    private ImageView btnVideoBeauty;
    private TextView tvTitle;
    private ImageView btnVideoDone;

    private LinearLayout llAction;
    private FrameLayout flContent;
    private RecyclerView mRecyclerView;
    private ImageView btnVideoFilter;
    private TextView tvVideoFilter;
    private ImageView btnVideoReverse;
    private TextView tvVideoReverse;
    private ImageView btnVideoFullscreen;
    private ImageView btnVideoCover;
    private TextView tvVideoCover;
    private ImageView btnVideoRemix;
    private TextView tvVideoRemix;

    private RecyclerView mCoverRecyclerView;
    private FrameLayout flVideoCoverPreview;
    private ImageView ivVideoPreview;
    private ImageView mBlurredView;
    private View ivVideoPreviewMask;
    private LinearLayout llPublish;
    private RecyclerView mRemixRecyclerView;
    private TextView mMoreTakeTips;

    private RelativeLayout llBottom;
    private EditText etTitle;
    private TextView tvLocation;

    private TextView tvProgress;
    private ProgressBar mProgressView;
    private RelativeLayout flUpload;

    private VideoCoverAdapter mVideoCoverAdapter;
    private VideoFilterAdapter mVideoFilterAdapter;
    private RemixVideoAdapter mVideoRemixAdapter;
    private ImageButton btnCancel;
    /**
     * Each of these three extractors is created on first use by its getter and read under the
     * activity lock; the matching release method frees it and nulls the field so the next getter
     * rebuilds it for the current media.
     */
    private ThumbNail mFilterThumbnail;//滤镜缩略图
    private ThumbNail mCoverThumbnail;//封面选择图片
    private ThumbNail mCoverOnTimeThumbnail;//指定时间的截图
    private LocationManager mLocationManager;
    private LocationInfo mLocation;
    /**
     * Counts location callbacks with a rejected type; the second failure in a row falls back to
     * the last saved location and resets the count.
     */
    private int mFetchLocationFailedCount;
    /**
     * Title captured by toUploadVideo and handed to UploadService once the draft is written; empty
     * string is sent when it was never set.
     */
    private String mTempDraftContent;

    private VideoPublishDialog mVideoPublishDialog;//底部弹出框

    /**
     * Player duration cached on its first positive read and returned from then on by
     * getVideoDuration.
     */
    private long mVideoDuration;
    /**
     * Written by the save thread and read on the main thread by mSavingRunnable and
     * toSaveVideoToDraft, hence volatile; 0 means idle or failed, 100 means done.
     */
    private volatile int mSavingProgress;

    /**
     * Soundtrack used for playback and drafts; starts as the current clip's song_data and is
     * replaced by doChangeVideo or by a chosen song in onActivityResult.
     */
    private Music mMusic;
    /**
     * A clip with a positive id and a draft marks a screen opened on a saved draft. With more than
     * one clip the last clip is tested, otherwise mVideo.
     */
    private boolean isFromLocalSavedVideo() {
        Video video = mVideo;
        int size = getRecordVideoCount();
        if (size > 1) {
            video = mRecordVideos.get(size - 1);
        }

        return video.id > 0 && video.draft != null;
    }

    /**
     * Null-safe clip count, so callers get 0 when the "videos" extra was absent.
     */
    private int getRecordVideoCount() {
        return mRecordVideos != null ? mRecordVideos.size() : 0;
    }

    /**
     * Returns the first clip that has a positive id and a draft, or null; saveVideoToDraft uses it
     * to reuse the existing draft id instead of minting a new one.
     */
    private Video getLocalVideo() {
        int size = getRecordVideoCount();
        Video video;
        for (int i = 0; i < size; i++) {
            video = mRecordVideos.get(i);
            if (video.id > 0 && video.hasDraft()) {
                return video;
            }
        }

        return null;
    }

    /**
     * Frees the extractor and nulls the field so getOnTimeFilterThumb recreates it against
     * whatever clip is current.
     */
    private void releaseFilterThumbnail() {
        if (mFilterThumbnail != null) {
            mFilterThumbnail.release();
            mFilterThumbnail = null;
        }
    }

    private void releaseCoverThumbnail() {
        if (mCoverThumbnail != null) {
            mCoverThumbnail.release();
            mCoverThumbnail = null;
        }
    }

    private void releaseCoverOnTimeThumbnail() {
        if (mCoverOnTimeThumbnail != null) {
            mCoverOnTimeThumbnail.release();
            mCoverOnTimeThumbnail = null;
        }
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the window fullscreen flag on top of the hidden bars requested by the overrides
        // above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void initView() {
        mMoreTakeTips=(TextView)findViewById(R.id.more_take_tips);
        mRemixProgressView = (RemixProgressView) findViewById(R.id.remix_progress_view);
        mBeatPositionProgressView = (BeatPositionProgressView) findViewById(R.id.beat_position_progress_view);
        btnClose = (TextView) findViewById(R.id.btn_close);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnNext = (TextView) findViewById(R.id.btn_next);

        mVideoPlayer = (VideoPlayerView) findViewById(R.id.video_player);

        llVideoCustom = (LinearLayout) findViewById(R.id.ll_video_custom);
        btnVideoBeauty = (ImageView) findViewById(R.id.iv_video_beauty);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnVideoDone = (ImageView) findViewById(R.id.iv_video_done);

        llAction = (LinearLayout) findViewById(R.id.ll_action);
        btnVideoFilter = (ImageView) findViewById(R.id.iv_video_filter);
        tvVideoFilter = (TextView) findViewById(R.id.tv_video_filter);
        btnVideoReverse = (ImageView) findViewById(R.id.iv_video_reverse);
        tvVideoReverse = (TextView) findViewById(R.id.tv_video_reverse);
        btnVideoFullscreen = (ImageView) findViewById(R.id.iv_video_fullscreen);
        btnVideoCover = (ImageView) findViewById(R.id.iv_video_cover);
        tvVideoCover = (TextView) findViewById(R.id.tv_video_cover);
        btnVideoRemix = (ImageView) findViewById(R.id.iv_video_remix);
        tvVideoRemix = (TextView) findViewById(R.id.tv_video_remix);

        flContent = (FrameLayout) findViewById(R.id.fl_content);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mCoverRecyclerView = (RecyclerView) findViewById(R.id.cover_recyclerview);
        mRemixRecyclerView = (RecyclerView) findViewById(R.id.remix_recyclerview);
        flVideoCoverPreview = (FrameLayout) findViewById(R.id.fl_video_preview);
        ivVideoPreview = (ImageView) findViewById(R.id.iv_video_preview);
        ivVideoPreviewMask = findViewById(R.id.iv_video_preview_mask);
        llBottom = (RelativeLayout) findViewById(R.id.ll_bottom);
        etTitle = (EditText) findViewById(R.id.et_title);
        // The field accepts up to 64 characters, but doVideoPublish refuses titles over 32, so a
        // title of 33 to 64 characters can be saved to a draft but not published.
        InputFilter[] filters = {new MaxLengthFilter(64, R.string.comment_too_long)};
        etTitle.setFilters(filters);
        etTitle.setCursorVisible(true);

        llPublish = (LinearLayout) findViewById(R.id.ll_publish);
        flUpload = (RelativeLayout) findViewById(R.id.fl_upload);
        mProgressView = (ProgressBar) findViewById(R.id.progress_view);
        tvProgress = (TextView) findViewById(R.id.tv_progress);

        btnCancel = (ImageButton) findViewById(R.id.iv_cancel);
        mBlurredView = (ImageView) findViewById(R.id.blurred_view);

        tvLocation = $(R.id.tv_location);

        // Double-tap-to-like is turned off for this player.
        mVideoPlayer.setDoubleTapLike(false);
        mVideoPlayer.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int progress, int buffer) {

            }

            @Override
            public void onBufferingStart(int playProgress, int cacheProgress) {

            }

            @Override
            public void onBufferingEnd() {
                // Outside remix mode, the clip's stored duration and file length are refreshed
                // from what the player actually loaded, so drafts carry the real values.
                if (!isOnRemixShow() && mVideoPlayer != null) {
                    long duration = mVideoPlayer.getDuration();
                    if (duration > 0 && duration != mVideo.videoDuration) {
                        mVideo.videoDuration = mVideoPlayer.getDuration();
                    }
                    mVideo.outFilesLength = FileUtils.getPathLength(mVideo.getPath());
                }

                // The blurred frame made in initData covers the player until the first buffering
                // ends and is dropped here with its bitmap.
                mBlurredView.setVisibility(View.GONE);
                AppServices.releaseImageBitmap(mBlurredView);
                // doVideoRemix disables the remix button; it is re-enabled 500 ms after the new
                // media has buffered, so a second remix cannot start mid-load.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!btnVideoRemix.isEnabled()) {
                            btnVideoRemix.setEnabled(true);
                        }
                    }
                }, 500L);
            }

            @Override
            public void onCompletion() {

            }

            @Override
            public void onUserPause(boolean isPaused) {
                // When the user pauses, the remix progress bar is redrawn at the paused position.
                if (isPaused&&mRemixProgressView!=null)
                    mRemixProgressView.doRefreshProgress();
            }

            @Override
            public void hideProgress() {

            }
        });
        // Drags of the cover-frame handle are handled in onTouch, which converts horizontal
        // movement into a frame time.
        flVideoCoverPreview.setOnTouchListener(this);

        btnVideoFilter.setOnClickListener(this);
        btnVideoReverse.setOnClickListener(this);
        btnVideoFullscreen.setOnClickListener(this);
        btnVideoCover.setOnClickListener(this);
        btnVideoRemix.setOnClickListener(this);
        btnVideoBeauty.setOnClickListener(this);
        btnVideoDone.setOnClickListener(this);
        llPublish.setOnClickListener(this);

        btnClose.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        tvLocation.setOnClickListener(this);
    }

    /**
     * Clips from the "videos" extra; the remix adapter is built on this list, and saving walks it
     * in order.
     */
    private ArrayList<Video> mRecordVideos;
    /**
     * Index of mVideo within mRecordVideos.
     */
    private int mPosition;
    private Video mVideo;
    /**
     * Longest clip duration, cached by getMaxVideoDuration and used as the length of the remix.
     */
    private long mMaxVideoDuration;
    /**
     * Beat times for the current song from AudioBeat, in the same unit as clip durations, possibly
     * extended with the remix end by doVideoRemix; cleared when a new song is chosen.
     */
    private int[] mBeatPositions;
    /**
     * Cut points picked by the latest remix, before clips are assigned to them.
     */
    private ArrayList<Integer> mTempBeatPositions;
    /**
     * Lyric sentence start times relative to the song's lyrics_time offset; built once per song
     * and cleared with mBeatPositions.
     */
    private ArrayList<Integer> mTimeList;

    /**
     * Sent back to VideoRecordActivity; 0 from the intent is replaced by the clip count in
     * initData.
     */
    private int mRecordVideoIndex;

    @Override
    protected void initData() {
        // Reads the clip list and index from the launching intent; a missing intent leaves both at
        // their defaults and the next check finishes the screen.
        Intent intent = getIntent();
        if (intent != null) {
            mRecordVideos = (ArrayList<Video>) intent
                    .getSerializableExtra("videos");
            mRecordVideoIndex = intent.getIntExtra("index", 0);
        }


        // The last recorded clip becomes the current one.
        if (mRecordVideos != null && mRecordVideos.size() > 0) {
            mPosition = mRecordVideos.size() - 1;
            mVideo = mRecordVideos.get(mPosition);
        }

        // Without a clip or without song data there is nothing to edit, so the screen closes with
        // a toast.
        if (mVideo == null || mVideo.song_data == null) {
            Toast.makeText(this, getString(R.string.video_play_no_video_music), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if(mRecordVideoIndex==0){
            mRecordVideoIndex=getRecordVideoCount();
        }

        mMusic = mVideo.song_data;
        // The extra-takes tip appears once per install when real music is attached: the preference
        // is cleared before showing it, and it hides after 5 seconds.
        if(mMusic!=null&&!mMusic.isEmptyMusic()
                &&PreferenceUtils.instance().getBoolean("show_more_take_tips",true)){
            PreferenceUtils.instance().
                    putBoolean("show_more_take_tips",false);
            mMoreTakeTips.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(mMoreTakeTips!=null){
                        mMoreTakeTips.setVisibility(View.GONE);
                    }
                }
            },5000L);
        }
        // Posted, so it runs after initData returns; by then lastTimeOfFrame holds a draft's cover
        // time, and that frame, a third of screen size, covers the player until onBufferingEnd
        // hides it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int picWidth = DisplayUtils.getScreenWidth() / 3;
                    int picHeight = DisplayUtils.getScreenHeight() / 3;
                    ThumbNail thumbNail = ThumbNail.create(getCurrentVideoOutPath(),picWidth,picHeight,0);
                    Bitmap bitmap = thumbNail.getFrameAt(lastTimeOfFrame);
                    mBlurredView.setImageBitmap(bitmap);
                    mBlurredView.setVisibility(View.VISIBLE);

                    thumbNail.release();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Logger.d(TAG, mVideo.getRecordDatas().toString());
        llVideoCustom.setClickable(true);

        // A draft needs its video draft, and also a music draft unless the song is the empty-music
        // kind; otherwise the screen closes. A valid draft restores cover time, reverse icon and
        // title, with the cursor placed at the end.
        if (isFromLocalSavedVideo()) {
            if (mVideo.draft == null || (mMusic.isEmptyMusic() ? false : mMusic.draft == null)) {
                Toast.makeText(this, getString(R.string.video_play_no_video_music), Toast.LENGTH_SHORT).show();
                finish();
                return;

            }
            lastTimeOfFrame = mVideo.coverTime;
            showBtnReverseStatus();

            etTitle.setText(mVideo.content);
            Selection.setSelection(etTitle.getText(), etTitle.getText().length());

        }

        // 视频滤镜设置
        mVideoPlayer.setFilter(mVideo.getFilter(), mVideo.beauty);
        // The saved filter name is mapped to an adapter position, which is both selected and
        // scrolled into view.
        String filter = mVideo.getFilter();
        int selectedItem = VideoFilterData.getFilterId(filter);

        showBtnBeauty();

        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(this);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(filterLayoutManager);
        mVideoFilterAdapter = new VideoFilterAdapter(this, selectedItem);
        mRecyclerView.setAdapter(mVideoFilterAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.scrollToPosition(selectedItem);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCoverRecyclerView.setLayoutManager(layoutManager);

        mCoverRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCoverRecyclerView.setHasFixedSize(true);

        LinearLayoutManager remixLayoutManager = new LinearLayoutManager(this);
        remixLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRemixRecyclerView.setLayoutManager(remixLayoutManager);
        // The remix list starts with the last clip selected. Item ids encode the action: 1 records
        // one more take, 0 switches clip, 2 deletes the current clip or switches to another one, 3
        // picks new music for the current clip. Switching waits until filter thumbnails finish
        // loading.
        mVideoRemixAdapter = new RemixVideoAdapter(this, mRecordVideos, mRecordVideos.size() - 1);
        mVideoRemixAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 1) {
                    shootOneMore();
                } else if (id == 0) {
                    Video video = mRecordVideos.get(position);
                    if (mVideo != video && mVideoFilterAdapter.isFilterLoadFinished())
                        doChangeVideo(position, video);
                } else if (id == 2) {
                    Video video = mRecordVideos.get(position);
                    if (mVideo == video && position == mPosition) {
                        showDeleteVideoDialog(video);
                    } else {
                        if (mVideoFilterAdapter.isFilterLoadFinished())
                            doChangeVideo(position, video);
                    }
                } else if (id == 3) {
                    Video video = mRecordVideos.get(position);
                    if (mVideo == video && position == mPosition) {
                        AppHelper.toChooseMusic(getActivity(), REQUEST_CODE_CHOOSE_MUSIC);
                    }
                }

            }
        });
        mRemixRecyclerView.setAdapter(mVideoRemixAdapter);
        mRemixRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRemixRecyclerView.setHasFixedSize(true);

        showRemixVideosLayout();
        showBtnReverse();

        // edge is a 12 dp margin on each side of the cover track; with screenWidth it defines the
        // pixel range mapped onto video time.
        edge = DisplayUtils.dp2Px(12);
        screenWidth = DisplayUtils.getScreenWidth();

        // New single-clip recordings are saved as an auto-draft 500 ms after opening, with
        // onlySave set. This is skipped when the screen is finishing or shootOneMore has disabled
        // back.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFromLocalSavedVideo() && !isFinishing()
                        && btnBack.isEnabled() && getRecordVideoCount() <= 1) {
                    saveVideoToDraft(true);
                }
            }
        }, 500);

        // Location tagging starts on; saveVideoToDraft writes coordinates only while this view is
        // selected.
        tvLocation.setSelected(true);

        // Seeds mLocation from the shared store; refreshLocationUI starts a fresh fix when this is
        // null or invalid.
        mLocation = LocationStore.getInstance().getLocation(INNER);
    }

    /**
     * Makes the clip at position current. Filter thumbnails are released and cleared because they
     * are rendered from the previous clip's file, then playback restarts on the new clip's path.
     */
    private void doChangeVideo(int position, Video video) {
        mPosition = position;
        mVideo = video;
        mMusic = mVideo.song_data;

        releaseFilterThumbnail();
        String filter = mVideo.getFilter();
        int selectedItem = VideoFilterData.getFilterId(filter);
        mVideoFilterAdapter.setSelectedItem(selectedItem);
        mVideoFilterAdapter.clearCachedFilterBitmaps();
        mVideoFilterAdapter.notifyDataSetChanged();

        mRecyclerView.scrollToPosition(selectedItem);

        showBtnReverseStatus();
        stopPlayVideo();
        toPlayVideo(mVideo.getPath());

        mVideoRemixAdapter.setSelectedItem(position);
    }

    private void showBtnBeauty() {
        btnVideoBeauty.setImageResource(mVideo.beauty ? R.drawable.video_beauty_selected_selector
                : R.drawable.video_beauty_selector);
    }

    /**
     * Playback is released first, then every extractor and cached bitmap, and the three adapters'
     * worker threads are closed before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        stopPlayer();
        releaseFilterThumbnail();
        releaseCoverThumbnail();
        releaseCoverOnTimeThumbnail();
        AppServices.releaseImageBitmap(btnVideoCover);
        AppServices.releaseImageBitmap(ivVideoPreview);
        if (mVideoRemixAdapter != null) {
            mVideoRemixAdapter.clearCachedRemixBitmaps();
            mVideoRemixAdapter.closeThread();
        }
        if (mVideoFilterAdapter != null) {
            mVideoFilterAdapter.clearCachedFilterBitmaps();
            mVideoFilterAdapter.closeThread();
        }
        if (mVideoCoverAdapter != null) {
            mVideoCoverAdapter.clearCachedCoverBitmaps();
            mVideoCoverAdapter.closeThread();
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * 清除封面缓存图片
     */
    private void clearCoverCachedBitmaps() {
        AppServices.releaseImageBitmap(ivVideoPreview);
        if (mVideoCoverAdapter != null) {
            mVideoCoverAdapter.clearCachedCoverBitmaps();
        }
    }

    /**
     * 清除滤镜缓存图片
     */
    private void clearFilterCachedBitmaps() {
        if (mVideoFilterAdapter != null) {
            mVideoFilterAdapter.clearCachedFilterBitmaps();
        }
    }

    /**
     * Releases and nulls the player; later playback helpers test for null, so they become no-ops
     * after this.
     */
    private void stopPlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
    }

    /**
     * Button ids dispatch to the mode handlers; each editing action logs a StatsAgent event first,
     * and both back and close go through doBackPressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_location:
                doLocation();
                break;
            case R.id.iv_video_beauty://美颜
                StatsAgent.onEvent(this, "video_edit_beauty", "");
                doVideoBeauty();
                break;
            case R.id.iv_video_done://完成
                doVideoDone();
                break;
            case R.id.iv_video_filter://滤镜
                StatsAgent.onEvent(this, "video_edit_filter", "");
                doVideoFilter();
                break;
            case R.id.iv_video_reverse://倒放
                StatsAgent.onEvent(this, "video_edit_reverse", "");
                doReverse();
                break;
            case R.id.iv_video_remix:
                StatsAgent.onEvent(this, "video_edit_remix", "");
                doVideoRemix();
                break;
            case R.id.iv_video_fullscreen://全屏
                StatsAgent.onEvent(this, "video_edit_fullscreen", "");
                doFullscreen();
                break;
            case R.id.iv_video_cover://封面
                StatsAgent.onEvent(this, "video_edit_cover", "");
                doVideoCover();
                break;
            case R.id.ll_publish://发表
                doVideoPublish();
                break;
            case R.id.btn_back://返回
                doBackPressed();
                break;
            case R.id.btn_close://关闭
                doBackPressed();
                break;
            case R.id.btn_next:
                doNext();
                break;
        }
    }

    /**
     * Checks run 200 ms after hiding the keyboard, in order: login, double-tap guard, clip files,
     * 32-character title, network. A login result later calls toUploadVideo directly from
     * onActivityResult.
     */
    private void doVideoPublish() {
        KeyboardUtils.hideSoftInput(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The current song is stored for a reshoot before any check can return.
                AppController.getInstance().setReshootMusic(mMusic);
                if (!AppHelper.isLogin()) {
                    AppHelper.toLogin(getActivity(), REQUEST_CODE_LOGIN);
                    return;
                }

                if (AppHelper.isFastDoubleClick())
                    return;

                if (!checkVideoFiles()) {
                    ToastUtils.Short(R.string.video_play_check_video_file_failed);
                    return;
                }

                if (etTitle.getText().length() > 32) {
                    ToastUtils.Short(getString(R.string.video_play_too_long));
                    return;
                }

                if (!NetworkUtils.getInstance().isNetworkAvailable()) {
                    ToastUtils.Short(getString(R.string.network_not_well));
                    return;
                }

                toUploadVideo();
            }
        }, 200);
    }

    /**
     * Two-step button: with llBottom hidden it switches from edit to publish mode; in publish mode
     * it saves a draft.
     */
    private void doNext() {
        if (llBottom.getVisibility() != View.VISIBLE) {
            btnVideoFilter.setVisibility(View.GONE);
            tvVideoFilter.setVisibility(View.GONE);
            btnVideoReverse.setVisibility(View.GONE);
            tvVideoReverse.setVisibility(View.GONE);
            btnVideoFullscreen.setVisibility(View.VISIBLE);
            btnVideoCover.setVisibility(View.VISIBLE);
            tvVideoCover.setVisibility(View.VISIBLE);
            // With several clips, entering publish mode runs a remix at once; a single clip only
            // gets its cover thumbnail on the cover button.
            if (getRecordVideoCount() > 1) {
                doVideoRemix();
                btnVideoRemix.setVisibility(View.VISIBLE);
                tvVideoRemix.setVisibility(View.VISIBLE);
            } else {
                showVideoCover();
                btnVideoRemix.setVisibility(View.GONE);
                tvVideoRemix.setVisibility(View.GONE);
            }
            llBottom.setVisibility(View.VISIBLE);

            hideRemixVideosLayout();
            btnBack.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setText(R.string.video_play_save_local);
            btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The button now means save locally, so it is held disabled for 500 ms and the tap
            // that opened publish mode cannot save at once.
            btnNext.setEnabled(false);
            btnNext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnNext.setEnabled(true);
                }
            }, 500L);
        } else {
            // Double taps are dropped so two saves are not queued.
            if (AppHelper.isFastDoubleClick())
                return;

            KeyboardUtils.hideSoftInput(this);

            toSaveVideoToDraft();
        }
    }

    /**
     * Closes the filter or cover panel. In cover mode it confirms the frame, copies
     * lastTimeOfFrame into coverTime and returns to publish mode; otherwise it returns to edit
     * mode.
     */
    private void doVideoDone() {
        btnNext.setVisibility(View.VISIBLE);
        llAction.setVisibility(View.VISIBLE);
        llVideoCustom.setVisibility(View.GONE);

        if (btnVideoCover.isSelected()) {
            btnVideoCover.setSelected(false);
            btnBack.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            showBtnNext();
            llBottom.setVisibility(View.VISIBLE);
            showVideoCover();

            mVideo.coverTime = lastTimeOfFrame;
        } else {
            btnBack.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.GONE);
            showRemixVideosLayout();
        }
    }

    /**
     * The beauty button has two roles: in the filter panel it toggles beauty and reapplies the
     * filter; in the cover panel doVideoCover has given it the close icon, and it cancels the
     * cover choice.
     */
    private void doVideoBeauty() {
        if (!btnVideoCover.isSelected()) {
            mVideo.beauty = !mVideo.beauty;
            showBtnBeauty();
            PreferenceUtils.instance().putBoolean(LAST_CHOOSED_BEAUTY, mVideo.beauty);

            mVideoPlayer.setFilter(mVideo.getFilter(), mVideo.beauty);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            llAction.setVisibility(View.VISIBLE);
            llVideoCustom.setVisibility(View.GONE);

            btnVideoCover.setSelected(false);
            btnBack.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            showBtnNext();
            llBottom.setVisibility(View.VISIBLE);

            // Cancelling restores the last confirmed cover time and sets mCoverSetCanceled so the
            // preview runnable moves the handle back.
            lastTimeOfFrame = mVideo.coverTime;
            // edge is added here because the preview runnable calls moveToX with lastLeft minus
            // edge, so the final move delta is the target left from getVideoPreviewLeft minus the
            // current left.
            lastLeft = edge + getVideoPreviewLeft(lastTimeOfFrame) - flVideoCoverPreview.getLeft();
            mCoverSetCanceled = true;
        }
    }

    /**
     * Opens the cover panel, with the beauty button as its close button, and snapshots the current
     * time into coverTime so a cancel can restore it.
     */
    private void doVideoCover() {
        btnClose.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        llAction.setVisibility(View.GONE);
        llVideoCustom.setVisibility(View.VISIBLE);
        llBottom.setVisibility(View.GONE);

        hideRemixVideosLayout();
        tvTitle.setText(R.string.video_play_cover);
        btnVideoBeauty.setVisibility(View.VISIBLE);
        btnVideoBeauty.setImageResource(R.drawable.video_cover_close_selector);
        btnVideoCover.setSelected(true);
        mVideo.coverTime = lastTimeOfFrame;

        mRecyclerView.setVisibility(View.GONE);
        mCoverRecyclerView.setVisibility(View.VISIBLE);
        // The cover strip adapter is created once with 10 frames spread over the video duration;
        // after the media changed it is refreshed, otherwise just redrawn.
        if (mVideoCoverAdapter == null) {
            mRefreshCoverRequired = false;

            mVideoCoverAdapter = new VideoCoverAdapter(this, 10, getVideoDuration(), 0);
            mVideoCoverAdapter.setOnItemClickListener(this);
            mCoverRecyclerView.setAdapter(mVideoCoverAdapter);
        } else if (mRefreshCoverRequired) {
            refreshCover();
        } else {
            mVideoCoverAdapter.notifyDataSetChanged();
        }

        showVideoCoverPreview();
        clearFilterCachedBitmaps();
    }

    /**
     * Toggles fullscreen. The tag records whether it was entered from edit or publish mode, so
     * leaving restores the matching controls; isOnRemixShow also reads the "publish" tag.
     */
    private void doFullscreen() {
        if (!btnVideoFullscreen.isSelected()) {
            btnVideoFullscreen.setImageResource(R.drawable.video_no_fullscreen_selector);
            // A visible filter button means edit mode; its tools are made INVISIBLE rather than
            // GONE, so they keep their layout space.
            if (btnVideoFilter.getVisibility() == View.VISIBLE) {
                btnVideoFullscreen.setTag("edit");

                btnClose.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);
                btnVideoFilter.setVisibility(View.INVISIBLE);
                tvVideoFilter.setVisibility(View.INVISIBLE);

                if (btnVideoReverse.getVisibility() == View.VISIBLE) {
                    btnVideoReverse.setVisibility(View.INVISIBLE);
                    tvVideoReverse.setVisibility(View.INVISIBLE);
                }

                hideRemixVideosLayout();

            } else {
                btnVideoFullscreen.setTag("publish");

                btnClose.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);

                // The remix button is hidden in place only when it was shown, that is with more
                // than one clip.
                if (getRecordVideoCount() > 1) {
                    btnVideoRemix.setVisibility(View.INVISIBLE);
                    tvVideoRemix.setVisibility(View.INVISIBLE);
                } else {
                    btnVideoRemix.setVisibility(View.GONE);
                    tvVideoRemix.setVisibility(View.GONE);
                }

                btnVideoCover.setVisibility(View.INVISIBLE);
                tvVideoCover.setVisibility(View.INVISIBLE);
                llBottom.setVisibility(View.GONE);
            }
        } else {
            btnVideoFullscreen.setImageResource(R.drawable.video_fullscreen_selector);
            // The tag is always set when entering, because selection flips only at the end of this
            // method.
            if ("edit".equals(btnVideoFullscreen.getTag().toString())) {
                btnClose.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
                btnVideoFilter.setVisibility(View.VISIBLE);
                tvVideoFilter.setVisibility(View.VISIBLE);
                showBtnReverse();

                showRemixVideosLayout();
            } else {
                btnClose.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);

                if (getRecordVideoCount() > 1) {
                    btnVideoRemix.setVisibility(View.VISIBLE);
                    tvVideoRemix.setVisibility(View.VISIBLE);
                } else {
                    btnVideoRemix.setVisibility(View.GONE);
                    tvVideoRemix.setVisibility(View.GONE);
                }
                btnVideoCover.setVisibility(View.VISIBLE);
                tvVideoCover.setVisibility(View.VISIBLE);
                llBottom.setVisibility(View.VISIBLE);
            }
        }

        btnVideoFullscreen.setSelected(!btnVideoFullscreen.isSelected());
    }

    /**
     * Opens the filter panel and hides the cover preview and cover strip. If the cover was dragged
     * since the last visit, the filter thumbnail is released so previews are re-rendered at the
     * new lastTimeOfFrame.
     */
    private void doVideoFilter() {
        btnClose.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        llAction.setVisibility(View.GONE);
        llVideoCustom.setVisibility(View.VISIBLE);
        llBottom.setVisibility(View.GONE);

        hideRemixVideosLayout();
        tvTitle.setText(R.string.video_play_filter);
        btnVideoBeauty.setVisibility(View.VISIBLE);
        showBtnBeauty();

        hideCoverPreview();
        mCoverRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        if (mCoverSetted) {
            releaseFilterThumbnail();

            mCoverSetted = false;
        }

        mVideoFilterAdapter.notifyDataSetChanged();

        clearCoverCachedBitmaps();
    }

    /**
     * Posted so the frame is decoded after pending layout work; the previous bitmap is released
     * before the new small thumbnail at lastTimeOfFrame is set.
     */
    private void showVideoCover() {
        btnVideoCover.setVisibility(View.VISIBLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AppServices.releaseImageBitmap(btnVideoCover);

                Bitmap onTimeCoverThumb = getOnTimeCoverThumb(lastTimeOfFrame);
                btnVideoCover.setImageBitmap(onTimeCoverThumb);
            }
        });
    }

    /**
     * Reverse is hidden for the empty-music kind of song and shown for any other song or when
     * mMusic is null.
     */
    private void showBtnReverse() {
        if (mMusic != null && mMusic.isEmptyMusic()) {
            btnVideoReverse.setVisibility(View.GONE);
            tvVideoReverse.setVisibility(View.GONE);
        } else {
            btnVideoReverse.setVisibility(View.VISIBLE);
            tvVideoReverse.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same rule as showBtnReverse, applied to the clip strip.
     */
    private void showRemixVideosLayout() {
        if (mMusic != null && mMusic.isEmptyMusic()) {
            mRemixRecyclerView.setVisibility(View.GONE);
        } else {
            mRemixRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disabling llPublish is what isPublishing reads, so the save flow that follows uploads
     * instead of only saving.
     */
    private void toUploadVideo() {
        llPublish.setEnabled(false);
        mTempDraftContent = etTitle.getText().toString().trim();
        toSaveVideoToDraft();
    }

    private int edge;
    private int screenWidth;
    /**
     * Makes the handle transparent and parks it at the left end of the track.
     */
    private void hideCoverPreview() {
        flVideoCoverPreview.setAlpha(0);
        flVideoCoverPreview.setLeft(edge);
    }

    /**
     * Builds a random remix: cut points come from beats or lyric lines, each piece is assigned a
     * clip, and the result is played as a segment list of alternating clip index and end time.
     */
    private void doVideoRemix() {
        // Re-enabled by onBufferingEnd once the remix has buffered.
        btnVideoRemix.setEnabled(false);
        int size = getRecordVideoCount();
        if (size > 1) {
            String[] paths = new String[size];
            for (int i = 0; i < size; i++) {
                paths[i] = mRecordVideos.get(i).getPath();
            }
            mMaxVideoDuration = getMaxVideoDuration();
            List<Integer> segmentList = new ArrayList<Integer>();
            String musicPath = mMusic.getPath();
            // Beat detection on the music file runs once per song; picking a new song clears
            // mBeatPositions. Later remixes reuse it, and it may already carry the appended end point.
            if(mBeatPositions==null){
                if (!TextUtils.isEmpty(musicPath)) {
                    mBeatPositions = AudioBeat.getBeatPosition(musicPath);
                }
            }
            // If the last beat ends before the longest clip, the clip end is appended as a final
            // beat; for example beats 800, 2100, 4000 with a 6000 maximum become 800, 2100, 4000,
            // 6000.
            if (mBeatPositions != null && mBeatPositions.length > 0
                    ) {
                int len = mBeatPositions.length;
                if (mMaxVideoDuration > mBeatPositions[len - 1]) {
                    int[] array = new int[len + 1];
                    System.arraycopy(mBeatPositions, 0, array, 0, len);
                    array[len] = (int) mMaxVideoDuration;
                    mBeatPositions = array;
                }
                Logger.d(TAG, "fast mix beat positions " + Arrays.toString(mBeatPositions));
                // Lyric times are built once per song from the file's embedded lyrics. Each
                // sentence start at or after the lyrics_time offset and more than 400 past it is
                // stored relative to it; for example offset 1000 with starts 500, 1200, 3000 keeps
                // only 2000.
                if (mTimeList == null) {
                    mTimeList = new ArrayList<Integer>();
                    Lyric lyric = LyricParser.parseLyric(new MediaProbe(musicPath).mLyrics);
                    if (lyric != null) {
                        long lyricTime = 0;
                        if (!TextUtils.isEmpty(mMusic.lyrics_time)) {
                            lyricTime = LyricParser.parseTime(mMusic.lyrics_time, lyric);
                            if (lyricTime == -1)
                                lyricTime = 0;
                        }

                        for (Lyric.Sentence sentence : lyric.sentenceList) {
                            if (sentence.fromTime >= lyricTime) {
                                if (sentence.fromTime - lyricTime > 400) {
                                    mTimeList.add((int) (sentence.fromTime - lyricTime));
                                }
                            }
                        }
                    }
                }

                // A fresh Random per remix, so each tap gives a different cut.
                Random rand = new Random();
                mTempBeatPositions = new ArrayList<Integer>();
                int lastPosition = 0;
                // A signed int modulo 10 lies in -9..9, so the beat path is taken whenever lyric
                // times are missing or fewer than the clips, and otherwise only for remainders 3
                // to 9.
                if (mTimeList == null || mTimeList.size() < size || rand.nextInt() % 10 > 2) {
                    for (int i = 0; i < len; i++) {
                        int beatPosition = mBeatPositions[i];
                        // Only beats more than 1000 after the previous cut become cuts, so no
                        // piece is shorter than that.
                        if (beatPosition - lastPosition > 1000) {
                            boolean choosed = true;
                            // When the following beat is also within 3000 of the previous cut, a
                            // coin flip (absolute value of a signed remainder by 2) may take that
                            // later beat instead and skip it; for example after a cut at 0, beats
                            // 1500 and 2500 give 1500 or 2500.
                            if (i != len - 1 && mBeatPositions[i + 1] - lastPosition < 3000) {
                                if (Math.abs(rand.nextInt() % 2) == 1 ? true : false) {
                                    choosed = false;
                                }
                            }

                            int position;
                            if (choosed) {
                                position = beatPosition;
                            } else {
                                position = mBeatPositions[i + 1];
                                i++;
                            }
                            // A cut past the remix end is clamped to it and ends the loop. If the
                            // clamped end lies within 1000 of the previous cut, that cut is moved
                            // to the end instead, so no short tail piece is added.
                            if (position > mMaxVideoDuration) {
                                int pos = (int) mMaxVideoDuration;
                                if (mMaxVideoDuration - lastPosition <= 1000 && mTempBeatPositions.size() != 0) {
                                    mTempBeatPositions.set(mTempBeatPositions.size() - 1, pos);
                                    break;
                                }

                                mTempBeatPositions.add(pos);
                                break;
                            }

                            mTempBeatPositions.add(position);
                            lastPosition = position;
                        } else {
                            // A last beat too close to the previous cut replaces that cut, clamped
                            // to the remix end, so the remix still reaches the final beat.
                            if (i == len - 1) {
                                int position = beatPosition > mMaxVideoDuration ? (int) mMaxVideoDuration : beatPosition;
                                if (mTempBeatPositions.size() > 0)
                                    mTempBeatPositions.set(mTempBeatPositions.size() - 1, position);
                                else
                                    mTempBeatPositions.add(position);
                            }
                        }
                    }
                    Logger.d(TAG, "fast mix random beat segment " + mTempBeatPositions.toString());
                } else {
                    // Lyric path: every lyric time within the remix is a cut. Afterwards position
                    // holds the last lyric time, and if that lies beyond the remix, the end is
                    // added as the final cut.
                    int position = 0;
                    for (int i = 0; i < mTimeList.size(); i++) {
                        position = mTimeList.get(i);
                        if (position <= mMaxVideoDuration) {
                            mTempBeatPositions.add(position);
                        }
                    }

                    if (position > mMaxVideoDuration) {
                        mTempBeatPositions.add((int) mMaxVideoDuration);
                    }
                }

                // Clip assignment. indexList is the pool of clip indexes, and segmentList receives
                // pairs of clip index and piece end, starting from a random clip.
                LinkedList<Integer> indexList = new LinkedList<Integer>();
                for (int i = 0; i < size; i++) {
                    indexList.add(i);
                }
                int current = indexList.get(Math.abs(rand.nextInt() % indexList.size()));
                int p;
                int totalPieceCount = mTempBeatPositions.size();
                for (int i = 0; i < totalPieceCount; i++) {
                    p = mTempBeatPositions.get(i);
                    if (indexList.size() > 1) {
                        indexList.remove(Integer.valueOf(current));
                        // b is drawn while current is out of the pool, and current is re-added at
                        // the end, so index b can never pick the same clip twice in a row.
                        int b = Math.abs(rand.nextInt() % indexList.size());
                        // A clip shorter than the cut cannot fill this piece, so the same cut is
                        // retried with the next clip; the last piece always ends at the remix end.
                        if (p <= mRecordVideos.get(current).videoDuration) {
                            indexList.add(Integer.valueOf(current));
                            segmentList.add(current);
                            if (i != totalPieceCount - 1) {
                                segmentList.add((int) p);
                            } else {
                                segmentList.add((int) mMaxVideoDuration);
                                break;
                            }
                        } else {
                            // the piece is longer than this video, retry it with another video
                            i--;
                        }
                        // Example with clips 0, 1, 2 and cuts 1500, 3000, 6000: starting at clip 1
                        // the list may become 1,1500, 0,3000, 2,6000.
                        current = indexList.get(b);
                        if (p > mMaxVideoDuration)
                            break;
                    } else {
                        // With one clip left in the pool it gets a single piece running to the
                        // remix end.
                        segmentList.add(current);
                        segmentList.add((int) mMaxVideoDuration);
                        break;
                    }
                }
            }
            Logger.d(TAG, "fast mix segment detail " + segmentList.toString());
            // Flattened into an int array for the player. If no beats were found the array is
            // empty and is passed on as is.
            int length = segmentList.size();
            int[] segments = new int[length];
            for (int i = 0; i < segmentList.size(); i++) {
                segments[i] = segmentList.get(i);
            }
            // The cover state is reset because any earlier frame time referred to different media.
            stopPlayVideo();
            toPlayMixVideo(paths, segments);
            resetVideoCover();
            showVideoCover();
            mCoverSetCanceled = false;
        }
    }

    /**
     * 播放混剪视频
     * @param path
     */
    private void toPlayMixVideo(String[] path, int[] segments) {
        // The progress bar gets the segments and the remix length and polls this activity's
        // onProgressUpdate for the position. The beat bar appears only when the "beat_progress"
        // preference is set.
        if (mVideoPlayer != null) {
            mRemixProgressView.setMaxVideoDuration(mMaxVideoDuration);
            mRemixProgressView.setOnProgressUpdateListener(this);

            mRemixProgressView.setSegmentInfos(segments);
            mRemixProgressView.setVisibility(View.VISIBLE);

            boolean showBeatProgress=PreferenceUtils.instance().
                getBoolean("beat_progress", false);
            if(showBeatProgress){
                mBeatPositionProgressView.setBeatPositions(mBeatPositions);
                mBeatPositionProgressView.setMaxRecordTime(mMaxVideoDuration);
                mBeatPositionProgressView.setVisibility(View.VISIBLE);
            }
            mVideoPlayer.setVideoPath(path, mMusic.getPath(), segments);
            int size = getRecordVideoCount();
            // One filter and beauty pair per clip, in the same order as the paths, so each segment
            // is drawn with its clip's own look.
            final List<Pair<String, Boolean>> filters = new ArrayList<Pair<String, Boolean>>(size);
            for (int i = 0; i < getRecordVideoCount(); i++) {
                Video video = mRecordVideos.get(i);
                filters.add(new Pair<String, Boolean>(video.getFilter(), video.beauty));
            }
            mVideoPlayer.setFilters(filters);
        }
    }

    /**
     * Computed once as the longest clip duration. A result of 0 is not cached, so it is recomputed
     * on the next call.
     */
    private long getMaxVideoDuration() {
        if (mMaxVideoDuration == 0) {
            long maxDuration = 0;
            for (int i = 0; i < mRecordVideos.size(); i++) {
                long duration = mRecordVideos.get(i).videoDuration;
                if (maxDuration < duration) {
                    maxDuration = duration;
                }
            }

            mMaxVideoDuration = maxDuration;
        }

        return mMaxVideoDuration;
    }

    /**
     * Only in cover mode: the handle and the done button stay hidden and disabled until the
     * preview runnable has placed the handle.
     */
    private void showVideoCoverPreview() {
        if (btnVideoCover.isSelected()) {
            flVideoCoverPreview.setAlpha(0);
            flVideoCoverPreview.setEnabled(false);
            btnVideoDone.setEnabled(false);

            mHandler.post(mVideoCoverPreviewMoveToXRunnable);
        }
    }

    private Runnable mVideoCoverPreviewMoveToXRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any pending copy of itself, so repeated posts never stack up.
            mHandler.removeCallbacks(mVideoCoverPreviewMoveToXRunnable);

            // Waits for the cover strip to load, retrying every 2 seconds.
            if (mVideoCoverAdapter.isCoverLoadFinished()) {
                // A live extractor is released first. If a cover time exists but no handle
                // position yet, the position is computed, the frame drawn, and the runnable runs
                // again 500 ms later, this time taking the move branch.
                if (mCoverThumbnail != null) {
                    releaseCoverThumbnail();
                    if (lastTimeOfFrame > 0 && lastLeft == 0) {
                        lastLeft = getVideoPreviewLeft(lastTimeOfFrame);
                        updateCurrentPreview(lastTimeOfFrame, false);
                        mHandler.postDelayed(mVideoCoverPreviewMoveToXRunnable, 500);
                    } else {
                        updateCurrentPreview(lastTimeOfFrame, false);
                    }
                } else {
                    // The handle moves back to lastLeft when it is out of place or a cancel
                    // happened; otherwise only the frame at lastTimeOfFrame is drawn.
                    if ((lastTimeOfFrame > 0 && lastLeft != flVideoCoverPreview.getLeft()) || mCoverSetCanceled) {
                        mCoverSetCanceled = false;
                        moveToX(flVideoCoverPreview, lastLeft - edge, false);
                    } else {
                        updateCurrentPreview(lastTimeOfFrame, false);
                    }
                }

                // Shown only if cover mode is still active after the asynchronous wait.
                if (btnVideoCover.isSelected())
                    flVideoCoverPreview.setAlpha(1);
            } else {
                mHandler.postDelayed(mVideoCoverPreviewMoveToXRunnable, 2000);
            }
        }
    };

    /**
     * Maps a frame time to the handle's left edge. The duration falls back to the longest clip,
     * then to 15000.
     */
    private int getVideoPreviewLeft(long timeOfFrame) {
        long duration = getVideoDuration();
        if (duration == 0)
            duration = getMaxVideoDuration();

        if (duration == 0)
            duration = 15000;

        // Example: screen 1080, edge 36, handle 108 wide, track 1080-72-108 = 900; time 7500 of
        // 15000 gives 450 + 36 = 486.
        return (int) (timeOfFrame * (screenWidth - edge * 2 - flVideoCoverPreview.getWidth()) / duration) + edge;
    }

    /**
     * The flag is flipped first, then the paths are picked: turning on reads the normal file and
     * writes the reversed one, turning off the other way.
     */
    private void doReverse() {
        mVideo.reverse = !mVideo.reverse;
        String currentPath;
        String outPath;

        if (mVideo.reverse) {
            currentPath = mVideo.getPath();
            outPath = mVideo.getReversePath(mPosition);
        } else {
            currentPath = mVideo.getReversePath(mPosition);
            outPath = mVideo.getPath();
        }

        // An existing target, or a piecewise recording path, is played at once without running the
        // reverser.
        if (FileUtils.isFileExist(outPath)
                || MediaPathUtils.isPiecewiseRecordVideoPath(outPath)) {
            showBtnReverseStatus();
            if (mVideo.reverse)
                ToastUtils.Short(getString(R.string.video_play_reverse_success));

            resetVideoCover();
            stopPlayVideo();
            toPlayVideo(outPath);
            return;
        }

        // The button stays disabled and playback paused while the reverser runs, so a second
        // reverse cannot start.
        btnVideoReverse.setEnabled(false);

        showSavingDialog(getString(R.string.video_play_reverse_processing));
        pausePlayVideo(true);
        final String inputPath = currentPath;
        final String outputPath = outPath;
        // Scratch path for the reverser, deleted before and after the run.
        final String tmpPath = StoragePaths.getRoot() + "/temp";

        new Thread() {
            @Override
            public void run() {
                FileUtils.deleteFileIfExist(outputPath);
                FileUtils.deleteFileIfExist(tmpPath);
                final boolean result = VideoReverser.reverse(inputPath, outputPath, tmpPath);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnVideoReverse.setEnabled(true);
                        hideSavingDialog();
                        // Runs on the main thread. On failure the partial output is deleted and
                        // the flag flipped back, so mVideo.reverse matches the file being played.
                        if (result) {
                            ToastUtils.Short(getString(R.string.video_play_reverse_success));
                            stopPlayVideo();
                            toPlayVideo(outputPath);

                            resetVideoCover();
                        } else {

                            FileUtils.deleteFileIfExist(outputPath);

                            ToastUtils.Short(getString(R.string.video_play_reverse_fail));
                            mVideo.reverse = !mVideo.reverse;
                        }

                        showBtnReverseStatus();
                    }
                });

                FileUtils.deleteFileIfExist(tmpPath);
            }
        }.start();
    }

    /**
     * The selected icon means the reverse flag is set and its file exists for this clip position.
     */
    private void showBtnReverseStatus() {
        if (mVideo.isReverseAndFileExist(mPosition)) {
            btnVideoReverse.setImageResource(R.drawable.video_reverse_selected_selector);
        } else {
            btnVideoReverse.setImageResource(R.drawable.video_reverse_selector);
        }
    }

    /**
     * lastX is the raw x of the previous touch event; lastLeft is the handle's left edge in
     * pixels, 0 meaning not yet placed.
     */
    private int lastX, lastLeft;
    /**
     * Chosen cover time; it also sets the frame used for filter thumbnails and the initial blurred
     * placeholder, and is saved as coverTime.
     */
    private long lastTimeOfFrame;

    /**
     * Drops the cover extractors and position, and flags the strip for refresh on the next
     * doVideoCover.
     */
    private void resetVideoCover() {
        releaseCoverThumbnail();
        releaseCoverOnTimeThumbnail();

        mRefreshCoverRequired = true;
        lastTimeOfFrame = 0;
        lastLeft = 0;
    }

    /**
     * Rebuilds the strip for the current media and hides the handle until the preview runnable
     * places it again.
     */
    private void refreshCover() {
        mRefreshCoverRequired = false;

        mVideoCoverAdapter.refreshCover();
        releaseCoverThumbnail();
        releaseCoverOnTimeThumbnail();
        lastTimeOfFrame = 0;
        lastLeft = 0;

        flVideoCoverPreview.setAlpha(0);
        flVideoCoverPreview.setEnabled(false);
    }

    /**
     * Confirmation for deleting the current clip; the delete runs only if the tap is not a fast
     * double tap.
     */
    private void showDeleteVideoDialog(final Video video) {
        DialogBuilder dialog = new DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                if (!AppHelper.isFastDoubleClick()) {
                    if (video == null) {
                        doDeleteVideo();
                        finish();
                    } else {
                        // Read before the removal, because isFromLocalSavedVideo inspects the clip
                        // list.
                        boolean fromLocalSavedVideo = isFromLocalSavedVideo();
                        // The reversed file and the draft entry for this clip are removed along
                        // with the list item; the path form of doDeleteDraft keeps the other clips
                        // that share the id.
                        mVideoRemixAdapter.removeItem(mPosition);
                        FileUtils.deleteFileIfExist(video.getReversePath(mPosition));
                        if (video.id > 0) {
                            doDeleteDraft(video.id, video.getPath());
                        }

                        // With clips left, the first becomes current; with none, the screen
                        // returns to the recorder unless it was opened on a draft.
                        if (getRecordVideoCount() > 0) {
                            doChangeVideo(0, mRecordVideos.get(0));
                            resetVideoCover();
                        } else {
                            mRecordVideoIndex = 0;
                            if (!fromLocalSavedVideo)
                                backToRecord();
                            finish();
                        }
                    }

                    super.onPositiveActionClicked(fragment);
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        dialog.message(getString(R.string.share_delete_hint)).
                positiveAction(getString(R.string.video_play_delete)).negativeAction(getString(R.string.video_play_cancel));
        AppServices.showDialogFragment(this, dialog);
    }

    /**
     * Deletes the recording files and the draft, and returns the deleted id as videoId in the
     * result.
     */
    private void doDeleteVideo() {
        StoragePaths.deleteRecordFiles();

        Video video = getLocalVideo();
        if (video != null) {
            doDeleteDraft(video.id);

            Intent intent = new Intent();
            intent.putExtra("videoId", video.id);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Without a path, every cached entry matching the id is removed together with its video and
     * music draft files.
     */
    private void doDeleteDraft(long videoId) {
        doDeleteDraft(videoId, null);
    }
    /**
     * Rebuilds the cached draft list without the matching entries and writes it back; an empty or
     * missing cache is left alone. Matching uses Video.equals against an instance made from the
     * id.
     */
    private void doDeleteDraft(long videoId, String videoPath) {
        Video video = Video.newInstance(videoId);
        FeedResponse response = AppController.getInstance().getCachedDraftVideos();
        if (response != null && response.feeds != null && response.feeds.size() > 0) {
            ArrayList<Video> temp = new ArrayList<Video>();
            for (int i = 0; i < response.feeds.size(); i++) {
                Video feed = response.feeds.get(i);
                if (video.equals(feed)) {
                    if (TextUtils.isEmpty(videoPath)) {
                        if (feed.draft != null) {
                            FileUtils.deleteFileIfExist(feed.draft.path);
                        }
                        if (feed.song_data != null && feed.song_data.draft != null) {
                            FileUtils.deleteFileIfExist(feed.song_data.draft.path);
                        }
                    } else {
                        // All clips saved together share one id, so with a path only the entry at
                        // that path is dropped, and only its video file is deleted.
                        if (feed.getPath().equals(videoPath)) {
                            if (feed.draft != null) {
                                FileUtils.deleteFileIfExist(feed.draft.path);
                            }
                        } else {
                            temp.add(feed);
                        }
                    }
                } else {
                    temp.add(feed);
                }
            }

            response.feeds = temp;
            AppController.getInstance().saveVideosToDraftCache(response);
        }
    }

    /**
     * Undoes onRefreshSavingOrUploadingUI after a failed save, returning to publish mode and
     * allowing back again.
     */
    private void recoverUploadStatus() {
        flUpload.setVisibility(View.GONE);
        llBottom.setVisibility(View.VISIBLE);
        llVideoCustom.setVisibility(View.GONE);

        hideRemixVideosLayout();
        btnClose.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);

        if (getRecordVideoCount() > 1) {
            btnVideoRemix.setVisibility(View.VISIBLE);
            tvVideoRemix.setVisibility(View.VISIBLE);
        } else {
            btnVideoRemix.setVisibility(View.GONE);
            tvVideoRemix.setVisibility(View.GONE);
        }

        btnVideoCover.setVisibility(View.VISIBLE);
        tvVideoCover.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        isForbidBackPressedIfSavingOrUploading = false;
    }

    /**
     * Always the current clip's normal path, even when reversed playback is showing.
     */
    private String getCurrentVideoOutPath() {
        return mVideo.getPath();
    }

    /**
     * Remix playback applies in publish mode and in fullscreen entered from publish mode.
     */
    private boolean isOnRemixShow() {
        return llBottom.getVisibility() == View.VISIBLE
                || (btnVideoFullscreen.getVisibility() == View.VISIBLE && btnVideoFullscreen.getTag() != null && "publish"
                .equals(btnVideoFullscreen.getTag().toString()));
    }

    /**
     * Fails on the first clip whose checkPath is false; an empty list passes.
     */
    private boolean checkVideoFiles() {
        int size = getRecordVideoCount();
        for (int i = 0; i < size; i++) {
            if (!mRecordVideos.get(i).checkPath()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts a user-visible save: files are checked, the progress UI shown and playback paused.
     */
    public void toSaveVideoToDraft() {
        if (!checkVideoFiles()) {
            ToastUtils.Short(R.string.video_play_check_video_file_failed);
            return;
        }
        btnCancel.setVisibility(View.GONE);
        onRefreshSavingOrUploadingUI();
        setSavingOrUploadingProgress(1);
        pausePlayVideo(false);
        // A new save starts only when none is running. The previous auto-draft is deleted first,
        // so the same clips are not stored twice.
        if (mSavingProgress == 0 || mSavingProgress == 100) {
            doDeleteDraft(mTempDraftVideoId);
            saveVideoToDraft(false);
        }
    }

    /**
     * The label reads publishing while llPublish is disabled, saving otherwise.
     */
    public void setSavingOrUploadingProgress(int progress) {
        mProgressView.setProgress(progress);
        if (isPublishing())
            tvProgress.setText(getString(R.string.video_play_publish_processing) + " " + progress + "%");
        else
            tvProgress.setText(getString(R.string.video_play_save_processing) + " " + progress + "%");
    }

    /**
     * Every 100 ms the bar advances by at least 1 and jumps up to the real progress, capped at
     * 100; for example bar 3 with progress 5 shows 5, bar 10 shows 11. It stops rescheduling once
     * progress reaches 100.
     */
    private Runnable mSavingRunnable = new Runnable() {
        @Override
        public void run() {
            int position = mProgressView.getProgress() + 1;
            if (position < mSavingProgress) {
                position = mSavingProgress;
            }
            if (position > 100)
                position = 100;
            setSavingOrUploadingProgress(position);
            if (mSavingProgress < 100)
                mHandler.postDelayed(mSavingRunnable, 100);
        }
    };

    /**
     * Draft id for this save: the existing draft's id, or the current time in milliseconds for a
     * new draft.
     */
    private long mTempDraftVideoId;

    /**
     * Worker-thread save. It copies the music, then merges or copies each new clip into the draft
     * folders, updates existing entries, writes the cache, and finishes by uploading or closing.
     * Each failure returns through doSaveFailed.
     */
    public void saveVideoToDraft(final boolean onlySave) {
        new Thread() {
            @Override
            public void run() {
                mSavingProgress = 1;
                mHandler.post(mSavingRunnable);
                Video video = getLocalVideo();
                if (video != null && video.hasDraft()) {
                    mTempDraftVideoId = video.id;
                } else {
                    mTempDraftVideoId = System.currentTimeMillis();
                }

                String fileId = mTempDraftVideoId + "";

                File fromFile, toFile;
                //如果有配乐
                if (!mMusic.isEmptyMusic() && !mMusic.hasDraft()) {
                    //复制配乐
                    String musicPath = mMusic.getPath();
                    // A song without a path cannot be copied, so the save fails.
                    if (TextUtils.isEmpty(musicPath)) {
                        doSaveFailed(onlySave);
                        return;
                    } else {
                        StorageUtils.createFolder(StoragePaths.getDraftMusicRoot());
                        fromFile = new File(musicPath);
                        // The music copy is named by the draft id, and the Draft recorded on
                        // mMusic makes later saves skip this copy.
                        toFile = new File(StoragePaths.getDraftMusicRoot() + "/" + fileId);
                        if (!FileUtils.copyfile(fromFile, toFile, true)) {
                            doSaveFailed(onlySave);
                            return;
                        }
                        mMusic.draft = new Draft(fileId, toFile.getPath(), toFile.length());

                    }

                }


                // For a remix, the player's segment list is stored on the music as its beats, so
                // the draft keeps the cut.
                int length = getRecordVideoCount();
               if(mVideoPlayer!=null&&length>1){
                   mMusic.beats=mVideoPlayer.getSegmentInfos();
               }

                mSavingProgress = 5;
                StorageUtils.createFolder(StoragePaths.getDraftCacheRoot());
                FeedResponse response = AppController.getInstance().getCachedDraftVideos();
                if (response == null) {
                    response = new FeedResponse();
                }

                if (response.feeds == null) {
                    response.feeds = new ArrayList<Video>();
                }

                StorageUtils.createFolder(StoragePaths.getDraftVideoRoot());
                // Insert position for new entries, so clips of one draft stay together and in
                // order.
                int tempIndex = 0;

                //保存视频
                for (int i = 0; i < length; i++) {
                    Video video1 = mRecordVideos.get(i);
                    // Clips recorded in pieces are merged into one file from their folder, using
                    // the record data count; others are copied. Each file is named by draft id and
                    // time.
                    if(!video1.hasDraft()){
                        Draft videoDraft = null;
                        toFile = new File(StoragePaths.getDraftVideoRoot(), fileId + "_" + System.currentTimeMillis());
                        String inFile = video1.getPath();
                        fromFile = new File(inFile);



                        if (MediaPathUtils.isPiecewiseRecordVideoPath(inFile)) {
                            if (!FileUtils.mergeFile(fromFile.getParentFile(), video1.getRecordDatas().size(), toFile,
                                    true)){
                                doSaveFailed(onlySave);
                                return;
                            }
                        } else {
                            if (!FileUtils.copyfile(fromFile, toFile, true)) {
                                doSaveFailed(onlySave);
                                return;
                            }
                        }
                        videoDraft = new Draft(fileId, toFile.getPath(), toFile.length());



                        // Every clip gets an entry with the shared draft id, carrying its edits,
                        // the cover time, title and the location if tagging is on.
                        Video temp= new Video();
                        temp.id = mTempDraftVideoId;
                        temp.draft = videoDraft;
                        temp.song_data = mMusic;
                        temp.recordDatas = video1.getRecordDatas();
                        temp.recordDoneWay = video1.recordDoneWay;

                        temp.reverse = video1.reverse;
                        temp.beauty = video1.beauty;
                        temp.filter = video1.getFilter();
                        temp.coverTime = lastTimeOfFrame;
                        temp.videoDuration = video1.videoDuration;
                        temp.content = etTitle.getText().toString().trim();
                        temp.volume_rate = video1.volume_rate;
                        if (tvLocation.isSelected()) {
                            if (mLocation != null && mLocation.isValid()) {
                                temp.longitude = Double.toString(mLocation.longitude);
                                temp.latitude = Double.toString(mLocation.latitude);
                                temp.city = mLocation.city;
                                temp.district = mLocation.district;
                            }
                        }
                        response.feeds.add(tempIndex++, temp);
                    }else{
                        // indexOf finds the first entry of this draft, since all its clips share
                        // an id, and clip i sits i places after it. That entry's edits, cover time
                        // and title are refreshed.
                        int temp = response.feeds.indexOf(video1);
                        if (temp != -1 && temp + i < response.feeds.size()) {
                            Video feed = response.feeds.get(temp + i);
                            if (feed != null && feed.equals(video1)) {
                                feed.song_data = mMusic;
                                feed.reverse = video1.reverse;
                                feed.beauty = video1.beauty;
                                feed.filter = video1.getFilter();
                                feed.coverTime = lastTimeOfFrame;
                                feed.content = etTitle.getText().toString().trim();
                            }
                            tempIndex = temp + i + 1;
                        }
                    }


                    // Integer split of 90 over the clips: 3 clips add 30 each (5, 35, 65, 95), 7
                    // clips add 12 each and reach only 89, and the final assignment sets 100.
                    mSavingProgress += 90 / length;
                }

                AppController.getInstance().saveVideosToDraftCache(response);//缓存视频草稿
                mSavingProgress = 100;

                // The finishing flow runs for user saves, and also for an auto-save that finished
                // while the progress UI was showing.
                if (!onlySave || isForbidBackPressedIfSavingOrUploading) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayVideo();
                        }
                    });
                    // After 100 ms: upload or show the save toast (with a warning above 12
                    // drafts), stop the progress ticks, clear the music draft, store the song for
                    // a reshoot, delete the recording files, open AllVideoActivity when
                    // publishing, and finish.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPublishing()) {
                                UploadService.startActionUploadVideo(getActivity(),
                                        mTempDraftVideoId, mTempDraftContent == null ? "" : mTempDraftContent);
                                ToastUtils.Long(getString(R.string.video_play_upload));
                            } else {
                                if (AppController.getInstance().getCachedDraftVideoCount() > 12) {
                                    ToastUtils.Long(getString(R.string.video_play_too_many_videos));
                                } else {
                                    ToastUtils.Long(getString(R.string.video_play_save_success));
                                }
                            }

                            mHandler.removeCallbacks(mSavingRunnable);
                            mMusic.draft = null;
                            AppController.getInstance().setReshootMusic(mMusic);
                            StoragePaths.deleteRecordFiles();
                            if (isPublishing()) {
                                Intent intent = new Intent();
                                intent.setClass(VideoPublishActivity.this, AllVideoActivity.class);
                                intent.putExtra("from", "publish");
                                startActivity(intent);
                            }
                            finish();
                        }
                    }, 100);
                } else if (isFinishing() || !btnBack.isEnabled()) {
                    doDeleteDraft(mTempDraftVideoId);
                }
            }
        }.start();

    }

    private boolean isPublishing() {
        return !llPublish.isEnabled();
    }

    /**
     * Resets progress to 0 so toSaveVideoToDraft can start another save. Auto-saves fail silently;
     * user saves show a toast and restore publish mode.
     */
    private void doSaveFailed(final boolean onlySave) {
        mSavingProgress = 0;
        if (!onlySave) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isPublishing()){
                        ToastUtils.Short(getString(R.string.video_play_upload_failed));
                    }else{
                        ToastUtils.Short(getString(R.string.video_play_save_fail));
                    }
                    recoverUploadStatus();
                }
            });
        }
    }

    /**
     * The play button's clickability follows the pause flag.
     */
    private void pausePlayVideo(boolean pause) {
        if (mVideoPlayer != null) {
            mVideoPlayer.setPlayBtnClickable(pause);
            mVideoPlayer.pause(pause);
        }
    }

    /**
     * Enters the saving state: back is blocked, every editing control is hidden and the progress
     * bar is shown.
     */
    private void onRefreshSavingOrUploadingUI() {
        isForbidBackPressedIfSavingOrUploading = true;
        flUpload.setVisibility(View.VISIBLE);
        llVideoCustom.setVisibility(View.GONE);
        llBottom.setVisibility(View.GONE);

        hideRemixVideosLayout();
        btnVideoFilter.setVisibility(View.GONE);
        tvVideoFilter.setVisibility(View.GONE);
        btnVideoReverse.setVisibility(View.GONE);
        tvVideoReverse.setVisibility(View.GONE);
        btnVideoFullscreen.setVisibility(View.GONE);
        btnVideoRemix.setVisibility(View.GONE);
        tvVideoRemix.setVisibility(View.GONE);
        btnVideoCover.setVisibility(View.GONE);
        tvVideoCover.setVisibility(View.GONE);

        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.setProgress(1);

        btnClose.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
    }

    private void hideRemixVideosLayout() {
        mRemixRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Playback restarts on resume. In remix mode with several clips, the player's own paths and
     * segments are replayed so the same cut is kept; otherwise the current clip plays.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getRecordVideoCount() > 1) {
            if (mVideoPlayer != null && isOnRemixShow())
                toPlayMixVideo(mVideoPlayer.getVideoPaths(), mVideoPlayer.getSegmentInfos());
            else
                toPlayVideo(getCurrentVideoOutPath());
        } else {
            toPlayVideo(getCurrentVideoOutPath());
        }

        // The cover preview is restored one second later, after onPause hid it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (btnVideoCover.isSelected()) {
                    showVideoCoverPreview();
                }
            }
        }, 1000);
        // May start a location fix if location services are on and there is no valid location.
        refreshLocationUI();

    }

    /**
     * Loads a single clip with the current song and filter; the clip's own volume rate is applied
     * only with the empty-music kind of song.
     */
    private void toPlayVideo(String path) {
        if (mVideoPlayer != null) {
            mVideoPlayer.setVideoPath(path, mMusic);
            mVideoPlayer.setFilter(mVideo.getFilter(), mVideo.beauty);
            if (mMusic != null && mMusic.isEmptyMusic()) {
                mVideoPlayer.setVolumeRate(mVideo.volume_rate);
            }
        }
    }

    /**
     * Stops playback and lets the screen sleep again; in cover mode the handle is hidden until
     * onResume shows it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPlayVideo();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (btnVideoCover.isSelected()) {
            hideCoverPreview();
        }
    }

    private void stopPlayVideo() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
        }
    }

    /**
     * Applies and remembers a filter only when it differs from the current clip's.
     */
    public void chooseFilter(String filter) {
        if (!mVideo.getFilter().equals(filter)) {
            mVideo.filter = filter;
            mVideoPlayer.setFilter(filter, mVideo.beauty);
            VideoFilterData.setLastChoosedFilter(filter);
        }
    }

    /**
     * The extractor is built on first call from the remix when there are several clips, else from
     * the current clip, and its size is fixed then; later sizes are ignored. Decode errors return
     * null.
     */
    public synchronized Bitmap getOnTimeCoverThumb(long timeOfFrame, int width, int height) {
        if (mCoverThumbnail == null) {
            if (mVideoPlayer != null && getRecordVideoCount() > 1) {
                mCoverThumbnail = ThumbNail.create(mVideoPlayer.getVideoPaths(),
                        mVideoPlayer.getSegmentInfos(),width, height);
            } else {
                mCoverThumbnail = ThumbNail.create(getCurrentVideoOutPath(),width, height,0);
            }
        }

        Bitmap bitmap = null;
        try {
            bitmap = mCoverThumbnail.getFrameAt(timeOfFrame);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }

        return bitmap;
    }

    /**
     * Small cover-button frame. When 22 dp is 66 px or fewer, the larger 33 by 59 dp size is used.
     */
    public synchronized Bitmap getOnTimeCoverThumb(long timeOfFrame) {
        if (mCoverOnTimeThumbnail == null) {
            int width = DisplayUtils.dp2Px(22);
            int height = DisplayUtils.dp2Px(39);
            if (width <= 66) {
                width = DisplayUtils.dp2Px(33);
                height = DisplayUtils.dp2Px(59);
            }
            if (mVideoPlayer != null && getRecordVideoCount() > 1) {
                mCoverOnTimeThumbnail = ThumbNail.create(mVideoPlayer.getVideoPaths(),
                        mVideoPlayer.getSegmentInfos(), width, height);
            } else {
                mCoverOnTimeThumbnail = ThumbNail.create(getCurrentVideoOutPath(),width,height,0);
            }

        }

        // A time beyond the duration falls back to the first frame.
        if (mVideoPlayer != null && timeOfFrame > getVideoDuration()) {
            timeOfFrame = 0;
        }

        Bitmap bitmap = null;
        try {
            bitmap = mCoverOnTimeThumbnail.getFrameAt(timeOfFrame);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }

        return bitmap;
    }

    /**
     * One-off thumbnail of a given clip at its coverTime; the extractor is created and released
     * within the call.
     */
    public synchronized Bitmap getOnTimeCoverThumb(Video video) {
        int width = DisplayUtils.dp2Px(22);
        int height = DisplayUtils.dp2Px(39);
        if (width <= 66) {
            width = DisplayUtils.dp2Px(33);
            height = DisplayUtils.dp2Px(59);
        }

        long timeOfFrame=video.coverTime;
        if (mVideoPlayer != null && timeOfFrame > getVideoDuration()) {
            timeOfFrame = 0;
        }

        Bitmap bitmap = null;
        try {
            ThumbNail coverOnTimeThumbnail = ThumbNail.create(video.getPath(),width,height,0);
            bitmap = coverOnTimeThumbnail.getFrameAt(timeOfFrame);
            coverOnTimeThumbnail.release();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }

        return bitmap;
    }

    /**
     * Reads the player duration until a positive value arrives, then keeps it.
     */
    public long getVideoDuration() {
        if (mVideoDuration <= 0) {
            mVideoDuration = (mVideoPlayer != null ? mVideoPlayer.getDuration() : 0);
        }
        return mVideoDuration;
    }

    /**
     * The filter is set on the shared extractor and a frame grabbed at lastTimeOfFrame. Both steps
     * run under the lock, so concurrent callers cannot mix filters. When 24 dp is 72 px or fewer,
     * 30 by 40 dp is used.
     */
    public synchronized Bitmap getOnTimeFilterThumb(int filterPosition) {
        if (mFilterThumbnail == null) {
            int imageWidth = DisplayUtils.dp2Px(24);
            int imageHeight = DisplayUtils.dp2Px(32);
            if (imageWidth <= 72) {
                imageWidth = DisplayUtils.dp2Px(30);
                imageHeight = DisplayUtils.dp2Px(40);
            }
            mFilterThumbnail = ThumbNail.create(getCurrentVideoOutPath(),imageWidth,imageHeight,0);
        }

        Bitmap bitmap = null;

        try {
            BaseFilter filter = VideoFilterData.getFilter(this, filterPosition);
            mFilterThumbnail.setFilter(filter);
            bitmap = mFilterThumbnail.getFrameAt(lastTimeOfFrame);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            System.gc();
        }

        return bitmap;
    }

    @Override
    public void onBackPressed() {
        doBackPressed();
    }

    /**
     * Ignored while saving. In publish mode it returns to edit mode; a draft screen just closes; a
     * new recording asks through the bottom sheet.
     */
    private void doBackPressed() {
        if (!isForbidBackPressedIfSavingOrUploading) {

            if (llBottom.getVisibility() == View.VISIBLE) {
                recoverEditStatus();
            } else {
                if (isFromLocalSavedVideo()) {
                    finish();
                } else {
                    showBottomSheet();
                }
            }
        }
    }

    /**
     * Deletes the auto-draft and returns to the recorder with music, clips, index and the original
     * speed and camera extras.
     */
    private void backToRecord() {
        doDeleteDraft(mTempDraftVideoId);
        Intent intent = new Intent();
        intent.setClass(this, VideoRecordActivity.class);

        intent.putExtra("music", mMusic);
        intent.putExtra("videos", mRecordVideos);
        intent.putExtra("index", mRecordVideoIndex);
        Intent oldIntent = getIntent();
        if (oldIntent != null) {
            intent.putExtra("speed_numerator", oldIntent.getIntExtra("speed_numerator", 1));
            intent.putExtra("speed_denominator", oldIntent.getIntExtra("speed_denominator", 1));
            intent.putExtra("use_camera", oldIntent.getStringExtra("use_camera"));
        }
        startActivity(intent);
        finish();
    }

    private void shootOneMore() {
        // Back is disabled first, so the delayed auto-save in initData is skipped and a running
        // save deletes its draft when it finishes.
        btnBack.setEnabled(false);
        doDeleteDraft(mTempDraftVideoId);
        Intent intent = new Intent();
        intent.setClass(this, VideoRecordActivity.class);

        intent.putExtra("music", mMusic);
        intent.putExtra("videos", mRecordVideos);
        intent.putExtra("index", mRecordVideoIndex);
        startActivity(intent);
        finish();
    }


    /**
     * Returns from publish mode to edit mode; with several clips the remix is replaced by the
     * current clip alone.
     */
    private void recoverEditStatus() {
        mRemixProgressView.setVisibility(View.GONE);
        mBeatPositionProgressView.setVisibility(View.GONE);
        llVideoCustom.setVisibility(View.GONE);
        llBottom.setVisibility(View.GONE);

        btnVideoFilter.setVisibility(View.VISIBLE);
        tvVideoFilter.setVisibility(View.VISIBLE);
        showBtnReverse();
        btnVideoFullscreen.setVisibility(View.VISIBLE);

        btnVideoCover.setVisibility(View.GONE);
        tvVideoCover.setVisibility(View.GONE);
        btnVideoRemix.setVisibility(View.GONE);
        tvVideoRemix.setVisibility(View.GONE);

        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.video_next);
        btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_video_next, 0);

        btnBack.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        showRemixVideosLayout();

        if (getRecordVideoCount() > 1) {
            stopPlayVideo();
            toPlayVideo(getCurrentVideoOutPath());
        }

    }

    private void showBtnNext() {
        btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * Discard deletes the auto-draft and recording files and closes; the reshoot action saves the
     * clips as a draft.
     */
    private void showBottomSheet() {
        mVideoPublishDialog = new VideoPublishDialog(this);
        mVideoPublishDialog.setDiscardListener(new BaseDialog.ClickCallback() {
            @Override
            public void click() {
                stopPlayVideo();
                doDeleteDraft(mTempDraftVideoId);
                StoragePaths.deleteRecordFiles();
                finish();
            }
        });
        mVideoPublishDialog.setReshootListener(new BaseDialog.ClickCallback() {
            @Override
            public void click() {
                toSaveVideoToDraft();
            }
        });
        mVideoPublishDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A share result clears the blurred overlay and closes; a login result starts the upload
        // only if the login succeeded.
        if (requestCode == REQUEST_CODE_SHARE) {
            mBlurredView.clearAnimation();
            mBlurredView.setVisibility(View.GONE);
            AppServices.releaseImageBitmap(mBlurredView);
            finish();
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            if (AccountManager.getInstance().isLogin()) {
                toUploadVideo();
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_MUSIC) {
            if (resultCode == RESULT_OK && data != null) {
                Music music = (Music)data.getSerializableExtra("music");

                if(music!=null) {
                    // The new song must exist locally and last at least as long as the longest
                    // clip, otherwise a toast explains the rule.
                    if (music.isLocalFileExist()) {
                        mMaxVideoDuration = getMaxVideoDuration();
                        MediaProbe probe = new MediaProbe(music.getLocalFilePath());
                        if(probe!=null&&probe.mDuration>=mMaxVideoDuration){
                            mMusic = music;
                            // Beats and lyric times belong to the old song, so they are cleared
                            // and the next remix recomputes them.
                            mBeatPositions = null;
                            mTimeList = null;

                            stopPlayVideo();
                            toPlayVideo(mVideoPlayer.getVideoPath());
                        }else{
                            ToastUtils.Short("音乐时长必须大于或等于最长的视频时长");
                        }

                    } else {
                        ToastUtils.Short("音乐必须播放一次完成之后才能完成替换");
                    }
                }
            }

        }
    }

    /**
     * Down records the start x, marks the cover as changed and pauses; move drags the handle by
     * the x delta. Every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                mCoverSetted = true;
                pausePlayVideo(true);
                break;
            case MotionEvent.ACTION_MOVE:
                moveToX(v, (int) event.getRawX() - lastX, true);
                lastX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    /**
     * Shifts the view by add pixels, clamped to the track, records lastLeft, then maps the left
     * edge back to a frame time.
     */
    private void moveToX(View view, int add, boolean updateCurrent) {
        int left = view.getLeft() + add;
        int top = view.getTop();
        int right = view.getRight() + add;
        int bottom = view.getBottom();

        if (left < edge) {
            left = edge;
            right = edge + view.getWidth();
        }

        if (right > screenWidth - edge) {
            right = screenWidth - edge;
            left = right - view.getWidth();
        }

        Logger.d(TAG, "move to x layout(ltrb) (" + left + "," + top + "," + right + "," + bottom + "), lastX " + lastX);
        view.layout(left, top, right, bottom);

        lastLeft = left;

        final long duration = getVideoDuration();
        if (duration > 0) {
            // A track with no width cannot map to time, so nothing more happens.
            int value = screenWidth - edge * 2 - view.getWidth();
            if (value <= 0)
                return;

            // Inverse of getVideoPreviewLeft: with track 900 and duration 15000, left 486 and edge
            // 36 give 450 * 15000 / 900 = 7500. The time is capped 500 below the end.
            long progress = (left - edge) * duration / value;
            Logger.d(TAG, "move to x, judge computed time of frame(" + progress + ") if exceed duration(" + duration + ")");
            if (progress > duration - 500)
                progress = duration - 500;

            // A frame is decoded only when the time moved more than 100; smaller moves just
            // re-enable the handle and the done button.
            if (Math.abs(progress - lastTimeOfFrame)>100) {
                updateCurrentPreview(progress, updateCurrent);
                lastTimeOfFrame = progress;
            } else {
                ivVideoPreviewMask.setVisibility(View.VISIBLE);
                flVideoCoverPreview.setEnabled(true);
                btnVideoDone.setEnabled(true);
            }
        }
    }

    /**
     * Posted to the handler. When checkVideo is set the player also seeks, so playback shows the
     * chosen frame.
     */
    private void updateCurrentPreview(final long timeOfFrame, final boolean checkVideo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap onTimeCoverThumb = getOnTimeCoverThumb(timeOfFrame);
                ivVideoPreview.setImageBitmap(onTimeCoverThumb);
                ivVideoPreviewMask.setVisibility(View.VISIBLE);
                flVideoCoverPreview.setEnabled(true);
                btnVideoDone.setEnabled(true);

                if (mVideoPlayer != null && checkVideo)
                    mVideoPlayer.seekTo(timeOfFrame);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (flVideoCoverPreview.isEnabled() && btnVideoCover.isSelected()) {
            // The item id is used as a frame time; the value is the pixel delta from the handle's
            // current left to that time's position.
            int timeOfFrame = getVideoPreviewLeft(id) - flVideoCoverPreview.getLeft();
            moveToX(flVideoCoverPreview, timeOfFrame, true);
        }
    }

    /**
     * Polled by the remix progress bar; 0 after the player is released.
     */
    @Override
    public long onProgressUpdate() {
        return mVideoPlayer != null ? mVideoPlayer.getCurrentPosition() : 0;
    }


    /**
     * Toggles tagging. Turning on with location services off opens the location settings, or
     * general settings if that throws; onResume then re-checks the service.
     */
    private void doLocation() {
        tvLocation.setSelected(!tvLocation.isSelected());
        if (tvLocation.isSelected()) {
            boolean locationServiceOpen = isLocationServiceOpen();
            if (!locationServiceOpen) {
                try {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                    localIntent.setFlags(268435456);
                    startActivity(localIntent);
                } catch (Exception e) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.settings.SETTINGS");
                    localIntent.setFlags(268435456);
                    startActivity(localIntent);
                }
            } else {
                refreshLocationUI(locationServiceOpen);
            }
        } else {
            tvLocation.setText(R.string.live_location_off);
        }
    }

    private boolean isLocationServiceOpen() {
        boolean isOpen = LocationService.instance().isLocationServiceEnabled(this);
        return isOpen;
    }

    private boolean refreshLocationUI() {
        boolean isLocationServiceOpen = isLocationServiceOpen();
        refreshLocationUI(isLocationServiceOpen);
        return isLocationServiceOpen;
    }

    /**
     * With services off, tagging is switched off. With them on, the city is shown, or a fix is
     * started when there is no valid location.
     */
    private boolean refreshLocationUI(boolean isLocationServiceOpen) {
        if (!isLocationServiceOpen) {
            tvLocation.setSelected(false);
            tvLocation.setText(R.string.live_location_off);
        } else {
            if (mLocation != null && mLocation.isValid()) {
                tvLocation.setText(mLocation.city);
            } else {
                tvLocation.setText(R.string.live_locating);
                startLocation();
            }
        }
        return isLocationServiceOpen;
    }

    /**
     * The manager is fetched once and reused for retries and removal.
     */
    private void startLocation() {
        if (mLocationManager == null) {
            mLocationManager = LocationService.instance().getLastLocationManager();
        }
        mLocationManager.getLocation(this);
    }

    @Override
    public void onLocation(final int type, final double latitude, final double longitude, final String provider, final String region,
                           final String city) {
        Logger.d("location type:" + type);
        Logger.d("location latitude:" + latitude);
        Logger.d("location longtitude:" + longitude);
        Logger.d("location district:" + region);
        Logger.d("location city:" + city);

        // Only the listed type codes count as success. Any other counts as a failure: the first
        // retries at once, and the second falls back to the last saved location.
        if (type != 61 && type != 65 && type != 66
                && type != 68 && type != 161 && type != 0) {
            mFetchLocationFailedCount++;
            if (mFetchLocationFailedCount >= 2) {
                mFetchLocationFailedCount = 0;
                final LocationInfo locationInfo = LocationService.getLastSavedLocation(true);
                if (locationInfo != null) {
                    mLocation = locationInfo;
                }
            } else {
                int ret = mLocationManager.getLocation(this);
                Logger.d("ret:" + ret);
                // A retry returning 6 is tried once more after 2 seconds.
                if (ret == 6) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.getLocation(VideoPublishActivity.this);
                        }
                    }, 2000);
                }
            }
        } else {
            // A success fills mLocation, stops updates, shares it through LocationStore, and for
            // types 161 and 0 also saves it locally.
            if (mLocation == null) {
                mLocation = new LocationInfo();
            }
            mLocation.latitude = latitude;
            mLocation.longitude = longitude;
            mLocation.province = provider;
            mLocation.city = city;
            mLocation.code = type;
            mLocation.district = region;
            mLocationManager.remove(this);
            LocationStore.getInstance().setLocation(mLocation);

            if (type == 161 || type == 0) {
                LocationService.saveLastLocationToLocal(mLocation);
            }

            refreshLocationUI();
        }
    }
}

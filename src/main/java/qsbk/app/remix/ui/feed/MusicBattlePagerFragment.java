/*
 * Shows two videos of the same song side by side as one pager page, with taps to open the song,
 * either author's page, or a vote. Both players run without auto-play or looping, and their buffer
 * percents are averaged into one circular progress view. When the two percents add up to exactly
 * 200 and the page is the parent's current visible item, both players start together. Lifecycle
 * and visibility callbacks either set both video paths again or stop both players. A video missing
 * details is fetched first, and the page is refreshed with the result.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.util.AppHelper;

public class MusicBattlePagerFragment extends BaseFragment implements View.OnClickListener, VideoPlayerView.VideoCanPlayListener {
    private final int REQUEST_CODE_SHARE = 100;
    private final int REQUEST_CODE_USER_PAGE = 101;
    private final int REQUEST_CODE_COMMENT = 102;
    private static final String TAG = MusicBattlePagerFragment.class.getSimpleName();

    public static final String ARTICLE_1 = "article1";
    public static final String ARTICLE_2 = "article2";
    public static final String POSITION = "position";

    /**
     * Both videos come from the arguments. initData, isVisibleToUser and the path-setting code
     * need both of them to be non-null.
     */
    protected Video mVideo1;
    protected Video mVideo2;
    /**
     * Compared with the parent pager's current item in isVisibleToUser, so only the page on screen
     * plays.
     */
    protected int mPosition;

    protected VideoPlayerView mVideoPlayer1;
    protected VideoPlayerView mVideoPlayer2;
    protected LinearLayout llVideoPlayer;
    protected FrameLayout flVideoPlayer;
    /**
     * Set when playback is stopped by onPause or by onHiddenChanged. onResume and onHiddenChanged
     * check it to decide whether to reload the paths.
     */
    private boolean mOnPaused = false;
    protected Handler mHandler = new Handler();

    private SimpleDraweeView ivDisc;
    private TextView tvDisc;
    private SimpleDraweeView ivAvatar1;
    private TextView tvName1;
    private SimpleDraweeView ivAvatar2;
    private TextView tvName2;
    private ImageView ivVote1;
    private ImageView ivVote2;
    private CircleProgressView mProgressBar;
    private ImageView mUpSlideTipsIV;
    /**
     * While true, the slide-up tip replays 600 ms after each run ends.
     */
    private boolean mContinueAnimation = true;

    /**
     * Latest buffer percent reported by each player. setProgress averages them, and both
     * start/restart checks require them to sum to 200.
     */
    private int mVideoProgress1;
    private int mVideoProgress2;
    /**
     * While true, setProgress and showProgressBar do nothing.
     */
    private boolean mUserPause = false;
    private float mAlpha;

    /**
     * The arguments written here are read back in onCreate, so the keys must match.
     */
    public static MusicBattlePagerFragment newInstance(Video article1, Video article2, int position) {
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_1, article1);
        args.putSerializable(ARTICLE_2, article2);
        args.putInt(POSITION, position);
        MusicBattlePagerFragment fragment = new MusicBattlePagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mVideo1 = (Video) bundle.getSerializable(ARTICLE_1);
            mVideo2 = (Video) bundle.getSerializable(ARTICLE_2);
            mPosition = bundle.getInt(POSITION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d(TAG, "onActivityCreated , " + this);
        super.onActivityCreated(savedInstanceState);
        // initListener uses the views found in initView, so it needs the view to exist. Its
        // no-autoplay and no-loop settings are applied before any path is set.
        initListener();
        // Both videos must be non-null here, because loadDataIfNeed reads their fields directly.
        loadDataIfNeed(mVideoPlayer1, mVideo1);
        loadDataIfNeed(mVideoPlayer2, mVideo2);
        if (mVideoPlayer1 != null && mVideo1 != null) {
            mVideoPlayer1.setViewContent(mVideo1);
            mVideoPlayer1.setVideoCanPlayListener(MusicBattlePagerFragment.this);
        }
        if (mVideoPlayer2 != null && mVideo2 != null) {
            mVideoPlayer2.setViewContent(mVideo2);
            mVideoPlayer2.setVideoCanPlayListener(MusicBattlePagerFragment.this);
        }
        // isVisibleToUser is false without a parent fragment, so the visibility callbacks would
        // never set a path. A standalone page sets both paths here after 50 ms.
        if(getParentFragment() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayer1 != null && mVideo1 != null) {
                        mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                    }
                    if (mVideoPlayer2 != null && mVideo2 != null) {
                        mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
                    }
                }
            }, 50);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_battle;
    }

    @Override
    protected void initView() {
        ivDisc = (SimpleDraweeView) findViewById(R.id.iv_disc);
        tvDisc = (TextView) findViewById(R.id.tv_disc);
        ivAvatar1 = (SimpleDraweeView) findViewById(R.id.iv_avatar_1);
        tvName1 = (TextView) findViewById(R.id.tv_name_1);
        ivAvatar2 = (SimpleDraweeView) findViewById(R.id.iv_avatar_2);
        tvName2 = (TextView) findViewById(R.id.tv_name_2);
        flVideoPlayer = (FrameLayout) findViewById(R.id.fl_video_player);
        llVideoPlayer = (LinearLayout) findViewById(R.id.ll_video_player);
        mVideoPlayer1 = (VideoPlayerView) findViewById(R.id.video_player_1);
        mVideoPlayer2 = (VideoPlayerView) findViewById(R.id.video_player_2);
        ivVote1 = (ImageView) findViewById(R.id.iv_vote_1);
        ivVote2 = (ImageView) findViewById(R.id.iv_vote_2);
        mProgressBar = (CircleProgressView) findViewById(R.id.progress_view);
        mUpSlideTipsIV = (ImageView) findViewById(R.id.tips_up_slide);
    }

    @Override
    protected void initData() {
        // Runs again after a detail fetch, so it redraws both authors and the song from whatever
        // fields are current.
        AppHelper.loadMusic(ivDisc, mVideo1.song_data);
        tvDisc.setText(mVideo1.getMusicNameAndAuthor());
        AppHelper.loadAvatar(ivAvatar1, mVideo1.getAuthorAvatar());
        AppHelper.loadAvatar(ivAvatar2, mVideo2.getAuthorAvatar());
        tvName1.setText(mVideo1.getAuthorName());
        tvName2.setText(mVideo2.getAuthorName());
    }

    private void initListener() {
        setVideoPlayerHeight();
        // Auto-play and looping are off, so playback only starts in startIfVideoCached and only
        // repeats through restartIfVideoCompletion, which keeps the two players in step.
        mVideoPlayer1.setAutoPlay(false);
        mVideoPlayer2.setAutoPlay(false);
        mVideoPlayer1.setPlayBtnClickable(false);
        mVideoPlayer2.setPlayBtnClickable(false);
        mVideoPlayer1.setDoubleTapLike(false);
        mVideoPlayer2.setDoubleTapLike(false);
        mVideoPlayer1.setLoop(false);
        mVideoPlayer2.setLoop(false);
        mVideoPlayer1.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int percent, int progress) {
                // Only player 1's listener shows the progress bar on buffering start. Player 2
                // reports only its progress, buffering end and completion.
                mVideoProgress1 = percent;
                setProgress();
            }

            @Override
            public void onBufferingStart(int percent, int progress) {
                showProgressBar();
            }

            @Override
            public void onBufferingEnd() {
                // The end of buffering on either player retries the joint start, in case the last
                // progress report arrived while the check failed.
                startIfVideoCached();
            }

            @Override
            public void onUserPause(boolean pause) {

            }

            @Override
            public void onCompletion() {
                // The completion of either player calls the restart check. That check acts only
                // when neither player is still playing, so the pair restarts after both finish.
                restartIfVideoCompletion();
            }

            @Override
            public void hideProgress() {
            }
        });
        mVideoPlayer2.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int percent, int progress) {
                mVideoProgress2 = percent;
                setProgress();
            }

            @Override
            public void onBufferingStart(int percent, int progress) {
            }

            @Override
            public void onBufferingEnd() {
                startIfVideoCached();
            }

            @Override
            public void onUserPause(boolean pause) {

            }

            @Override
            public void onCompletion() {
                restartIfVideoCompletion();
            }

            @Override
            public void hideProgress() {
            }
        });
        ivDisc.setOnClickListener(this);
        ivAvatar1.setOnClickListener(this);
        ivAvatar2.setOnClickListener(this);
        mVideoPlayer1.setOnClickListener(this);
        mVideoPlayer2.setOnClickListener(this);
        ivVote1.setOnClickListener(this);
        ivVote2.setOnClickListener(this);
    }

    /**
     * Averages the two percents, with a floor of 2, and only moves the bar forward. For example,
     * 60 and 30 give 45; 0 and 3 give 1, which is raised to 2; a later average of 40 leaves the
     * bar at 45.
     */
    private void setProgress() {
        if (!mUserPause) {
            int percentLoaded = mVideoProgress1 + mVideoProgress2;
            percentLoaded /= 2;
            percentLoaded = percentLoaded < 2 ? 2 : percentLoaded;

            if (percentLoaded > mProgressBar.getProgress()) {
                mProgressBar.setProgress(percentLoaded);
            }

            startIfVideoCached();
        }
    }

    /**
     * Synchronized because both players' callbacks reach it. With 100 + 100 = 200, neither player
     * playing and the page visible, it hides the bar, starts both players in the same call and
     * begins the slide-up tip.
     */
    private synchronized void startIfVideoCached() {
        Logger.d(TAG, "Video progress and playing 1 [" + mVideoProgress1 + "," + mVideoPlayer1.isVideoPlaying() + "], 2 [" + mVideoProgress2 + "," + mVideoPlayer2.isVideoPlaying() + "]");
        if (isVisibleToUser() && mVideoProgress1 + mVideoProgress2 == 200 && !mVideoPlayer1.isVideoPlaying() && !mVideoPlayer2.isVideoPlaying()) {
            hideProgressBar();
            mVideoPlayer1.start();
            mVideoPlayer2.start();
            showUpSlideTips();
        }
    }

    /**
     * Both players loop off, so this stops both and sets their paths again once both have
     * finished, sending the pair back through loading together.
     */
    private synchronized void restartIfVideoCompletion() {
        if (isVisibleToUser() && mVideoProgress1 + mVideoProgress2 == 200 && !mVideoPlayer1.isVideoPlaying() && !mVideoPlayer2.isVideoPlaying()) {
            hideProgressBar();
            mVideoPlayer1.stop();
            mVideoPlayer2.stop();
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        }
    }

    /**
     * The tip is shown only inside a parent fragment, and only when the preference keyed by the
     * parent's tag plus "_show_up_slide_tips" is true, which is its default.
     */
    private void showUpSlideTips() {
        boolean showTips = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            String key = parent.getTag() + "_show_up_slide_tips";
            showTips = PreferenceUtils.instance().getBoolean(key, true);
        }
        if (showTips) {
            AlphaAnimation qaa = new AlphaAnimation(1f, 0f);
            // Over 1000 ms with deceleration, the tip fades from fully opaque to invisible while
            // rising 25 dp.
            TranslateAnimation qta = new TranslateAnimation(0, 0, 0, 0 - DisplayUtils.dp2Px(25));
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(qaa);
            set.addAnimation(qta);
            set.setDuration(1000);
            set.setInterpolator(new DecelerateInterpolator());
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mUpSlideTipsIV.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mUpSlideTipsIV.setVisibility(View.GONE);

                    if (mContinueAnimation) {
                        // Each run schedules the next one, so the tip keeps cycling for as long as
                        // mContinueAnimation stays true.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showUpSlideTips();
                            }
                        }, 600);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mUpSlideTipsIV.startAnimation(set);
        }
    }

    @Override
    public boolean isVideoCanPlay() {
        return isVisibleToUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged " + hidden + ", " + this);
        if (mVideoPlayer1 == null || mVideoPlayer2 == null) {
            return;
        }
        // Paths are set again when the page is visible and was paused earlier or has a player
        // without a path. In every other case, including a visible page whose players both have
        // paths and which was not paused, both players stop and the page is marked paused.
        if ((mOnPaused || !mVideoPlayer1.hasSetVideoPath() || !mVideoPlayer2.hasSetVideoPath()) && isVisibleToUser()) {
            mOnPaused = false;
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        } else {
            mOnPaused = true;
            mVideoPlayer1.stop();
            mVideoPlayer2.stop();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        // This hint can arrive before the views exist. The same decision is retried once after 100
        // ms, and nothing happens if the players are still missing.
        if (mVideoPlayer1 == null || mVideoPlayer2 == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayer1 != null && mVideoPlayer2 != null) {
                        if (isVisibleToUser()) {
                            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
                        } else {
                            mVideoPlayer1.stop();
                            mVideoPlayer2.stop();
                        }
                    }
                }
            }, 100);
            return;
        }
        if (isVisibleToUser()) {
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        } else {
            mVideoPlayer1.stop();
            mVideoPlayer2.stop();
        }
    }

    private void setVideoPlayerHeight() {
        // On a screen 1920 px high, the player row becomes 960 px. The casts require llVideoPlayer
        // to sit in a FrameLayout and flVideoPlayer in a LinearLayout.
        int fullHeight = DisplayUtils.getScreenHeight() / 2;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llVideoPlayer.getLayoutParams();
        params.height = fullHeight;
        llVideoPlayer.setLayoutParams(params);
        // the outer frame is 20dp taller than the player row
        fullHeight += DisplayUtils.dp2Px(20);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) flVideoPlayer.getLayoutParams();
        params2.height = fullHeight;
        flVideoPlayer.setLayoutParams(params2);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume " + isVisible() + ", " + this);
        // Reloads only if an earlier onPause or hide stopped playback. A fresh resume relies on
        // the visibility callbacks instead.
        if (mOnPaused && isVisibleToUser()) {
            mOnPaused = false;
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        }
    }

    /**
     * True only when both videos exist, this fragment is visible, resumed and hinted visible, and
     * the parent is a MusicBattleFragment that is resumed, not hidden and showing item mPosition.
     * Without a parent it is always false.
     */
    private boolean isVisibleToUser() {
        Fragment parent = getParentFragment();
        return (mVideo1 != null && mVideo2 != null
                && isVisible() && isResumed() && getUserVisibleHint()
                && parent != null && !parent.isHidden() && parent.isResumed() && parent instanceof MusicBattleFragment
                && ((MusicBattleFragment) parent).getCurrentItem() == mPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause , " + this);
        // Marks the page paused so that onResume, or onHiddenChanged when the page is visible,
        // sets the paths again.
        mOnPaused = true;
        mVideoPlayer1.stop();
        mVideoPlayer2.stop();
    }

    private void loadDataIfNeed(final VideoPlayerView mVideoPlayer, final Video mVideo) {
        // A negative id skips the fetch, and the video is shown with whatever fields it already
        // has.
        if (mVideo.id < 0) {
            return;
        }
        // Details are fetched when any one of the cover, video URL, song, author or author name is
        // missing.
        if (TextUtils.isEmpty(mVideo.pic_url)
                || TextUtils.isEmpty(mVideo.getVideoUrl())
                || mVideo.song_data == null
                || mVideo.author == null
                || TextUtils.isEmpty(mVideo.author.name)) {
            String url = String.format(ApiUrls.VIDEO_DETAIL, mVideo.id);
            HttpClient.getInstance().get(url, new RequestCallback() {
                @Override
                public void onPreExecute() {
                    // Resets the bar to the same 2% floor that setProgress uses and shows it while
                    // the request runs.
                    mProgressBar.setProgress(2L);
                    showProgressBar();
                }

                @Override
                public Map<String, String> getParams() {
                    return new HashMap<>();
                }

                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    Video video = apiResponse.getResponse("feed", new TypeToken<Video>() {
                    });
                    if (video != null) {
                        // mVideo is the same object held in mVideo1 or mVideo2, so copying into it
                        // updates the field the rest of the fragment reads.
                        mVideo.pic_url = video.pic_url;
                        mVideo.compressed_video_url = video.compressed_video_url;
                        mVideo.video_url = video.video_url;
                        mVideo.song_data = video.song_data;
                        mVideo.author = video.author;
                        initData();
                        mVideoPlayer.setViewContent(mVideo);
                        // The path is set only if the page is visible now. Otherwise a later
                        // visibility callback sets it.
                        if (isVisibleToUser()) {
                            mVideoPlayer.setVideoPath(mVideo.getVideoUrl());
                        }
                    } else {
                        ToastUtils.Short(R.string.feed_load_music_fail);
                    }
                }

                @Override
                public void onFinished() {
                    hideProgressBar();
                }

                @Override
                public void onFailed(int errorCode, String msg) {
                    // A failure message containing "-303" closes the hosting activity, but only
                    // when this page has no parent fragment and the activity is not already
                    // finishing.
                    if (!TextUtils.isEmpty(msg) && msg.contains("-303") && getParentFragment() == null && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_disc:
                AppHelper.toMusicDetail(getActivity(), mVideo1.song_data);
                break;
            case R.id.iv_avatar_1:
                AppHelper.toUserPage(getActivity(), mVideo1.author);
                break;
            case R.id.iv_avatar_2:
                AppHelper.toUserPage(getActivity(), mVideo2.author);
                break;
            case R.id.iv_vote_1:
                toVote(mVideo1, ivVote1);
                break;
            case R.id.iv_vote_2:
                toVote(mVideo2, ivVote2);
                break;
        }
    }

    /**
     * Without a login, this only opens the login screen. Otherwise the vote is shown as selected
     * before the request is sent, and no outcome clears it: success and codes -100 or -303 apply
     * it again, and other failures only show the server message.
     */
    public void toVote(final Video mVideo, final ImageView ivVote) {
        if (!AppHelper.isLogin()) {
            AppHelper.toLogin(getActivity());
        } else {
            mVideo.voted = true;
            ivVote.setSelected(true);
            String url = String.format(ApiUrls.LIKE, mVideo.id);
            HttpClient.getInstance().post(url, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    return new HashMap<>();
                }

                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    mVideo.voted = true;
                    ivVote.setSelected(true);
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onFailed(int errorCode, String msg) {
                    if (errorCode == -100 || errorCode == -303) {
                        mVideo.voted = true;
                        ivVote.setSelected(true);
                    } else {
                        ToastUtils.Short(msg);
                    }
                }
            }, "vote", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop , " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy , " + this);
        // Both players are released here, so no callback may use them after destruction.
        mVideoPlayer1.release();
        mVideoPlayer2.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showProgressBar() {
        // Skipped while mUserPause is true, so that flag keeps the bar from appearing.
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
}

/*
 * Shows one video of a swipeable feed: it binds the video's author, music, title and counts to the
 * views, plays the video only while this page is really on screen, and handles voting, following,
 * comments, sharing and paid gifts. The arguments bundle is the fragment's only persistent store;
 * it is read in onActivityCreated and onViewStateRestored and rewritten on save and view
 * destruction, so mVideo and the share extras survive recreation. When the passed video lacks
 * fields, loadDataIfNeed fetches the full record, replaces mVideo and binds it again. Vote, follow
 * and gift requests change the screen at once, then correct mVideo and the views from the server
 * reply. A call-state listener mutes playback during calls.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatsAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.GiftItem;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DeltaTimer;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.blur.BlurUtils;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.model.Gift;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftMessage;
import qsbk.app.live.model.GiftUser;
import qsbk.app.live.ui.helper.LiveHelper;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;

/**
 * Registers itself as the click handler, the gift box listener and the player's tap and can-play
 * listener, so all user input from those widgets comes back into this one class.
 */
public class FeedFragment extends BaseFragment implements View.OnClickListener, GiftBox.GiftBoxListener,
        VideoPlayerView.OnDoubleClickListener, VideoPlayerView.OnSingleClickListener,
        VideoPlayerView.VideoCanPlayListener {
    /**
     * Argument keys; "from" and "path" are stored under literal keys of the same name.
     */
    public static final String ARTICLE = "article";
    public static final String POSITION = "position";
    /**
     * Passed to the share screen; unlike the two codes below it is not checked in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SHARE = 100;
    /**
     * Request codes matched in onActivityResult; the login screen instead uses the literal 1001 in
     * several places.
     */
    private final int REQUEST_CODE_USER_PAGE = 101;
    private final int REQUEST_CODE_COMMENT = 102;
    private final int REQUEST_CODE_PAY_ACTIVITY = 103;
    private static final String TAG = FeedFragment.class.getSimpleName();
    protected Video mVideo;
    private int mPosition;
    /**
     * Set true by onPause and by the stop branch of onHiddenChanged; onResume and onHiddenChanged
     * use it to know the player needs its path set again before playback can continue.
     */
    private boolean mOnPaused = false;
    /**
     * When both from and path are non-null, the first onBufferingEnd opens the share screen with
     * them and then nulls both, so that share happens once per argument set.
     */
    private String from;
    private String path;
    /***
     * 声音
     */
    private SimpleDraweeView ivDisc;
    private TextView tvDisc;
    /***
     * 标题
     */
    private TextView tvTitle;
    /***
     * 头像 和 角标
     */
    private SimpleDraweeView mAvatar;
    private ImageView ivRecommend;
    /***
     * 三个按钮
     */
    private LinearLayout mVoteLL;
    private LinearLayout mCommentLL;
    private LinearLayout mGiftLL;
    private LinearLayout mActionLayout;
    private ImageView mVoteIV;
    private TextView mVoteTV,mGiftTV;
    private TextView mCommentTV;
    private ImageView mShareIV;
    private FrameLayout mFollowFL;
    private ImageView mFollowedIV;
    /***
     * 视频播放
     */
    protected VideoPlayerView mVideoPlayerView;
    private CircleProgressView mProgressBar;
    /***
     * 模糊
     */
    private ImageView mBlurredView;
    /**
     * Created with the fragment and used for delayed work: the phone-listener registration, the
     * repeating up-slide tip and opening comments after the blur starts.
     */
    private Handler mHandler = new Handler();
    /***
     * 提示图标
     */
    private ImageView mUpSlideTipsIV;
    /**
     * Gate for the repeating up-slide tip: cleared when the blur covers the video or the page is
     * swiped, set again when the blur fades out in onResume.
     */
    private boolean mContinueAnimation=true;
    /***
     * 用户暂停标志
     */
    private boolean mUserPause = false;

    /**
     * Remembers what a logged-out user tried to do, so doActionAfterLogin can repeat it when the
     * login result (code 1001) comes back OK.
     */
    private static int ACTION_NONE = 0, ACTION_VOTE = 1, ACTION_FOLLOW = 2;
    private int actionBeforeLogin = ACTION_NONE;

    /**
     * 礼物盒子
     */
    private GiftBox mGiftBox;
    /**
     * Set by onGiftItemClick and cleared when the page becomes invisible; doSendGift does nothing
     * while it is null.
     */
    private GiftItem mCurrentGift;
    protected GiftLayout mGiftAnimLayout;
    protected LargeGiftLayout mLargeGiftAnimLayout;
    /**
     * Full factory; from and path go into the arguments so the first finished buffering opens the
     * share screen.
     */
    public static FeedFragment newInstance(Video article, int position, String from, String path) {
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE, article);
        args.putInt(POSITION, position);
        args.putString("from", from);
        args.putString("path", path);
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Leaves from and path absent, so they read back as null and the automatic share in
     * onBufferingEnd never runs.
     */
    public static FeedFragment newInstance(Video article, int position) {
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE, article);
        args.putInt(POSITION, position);
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Reads back exactly the keys saveStateToArguments writes; with no arguments the fields keep
     * their current values.
     */
    private void restoreStateFromArguments() {
        Bundle b = getArguments();
        if (b != null) {
            mVideo = (Video) b.getSerializable(ARTICLE);
            mPosition = b.getInt(POSITION, 0);
            from = b.getString("from");
            path = b.getString("path");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run before loadDataIfNeed and the player setup below, which both dereference
        // mVideo; the ARTICLE argument is therefore required to be non-null.
        restoreStateFromArguments();
        Logger.d(TAG, "onActivityCreated restoreStateFromArguments, " + this);
        super.onActivityCreated(savedInstanceState);
        initListener();
        loadDataIfNeed();
        // Hands the video to the player and lets it ask isVideoCanPlay, so it only starts when
        // this page is the visible one.
        if (mVideoPlayerView != null && mVideo != null) {
            mVideoPlayerView.setViewContent(mVideo);
            mVideoPlayerView.setVideoCanPlayListener(this);
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed;
    }
    @Override
    protected void initView() {
        // Looks up every view of fragment_feed; the gift widgets are prepared here so the box is
        // ready before the first gift click.
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.video_detail);
        ivDisc = (SimpleDraweeView) findViewById(R.id.iv_disc);
        tvDisc = (TextView) findViewById(R.id.tv_disc);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        ivRecommend = (ImageView) findViewById(R.id.iv_recommend);

        mVoteLL = (LinearLayout) findViewById(R.id.ll_vote);
        mVoteIV = (ImageView) findViewById(R.id.iv_vote);
        mVoteTV = (TextView) findViewById(R.id.tv_vote);

        mCommentLL = (LinearLayout) findViewById(R.id.ll_comment);
        mCommentTV = (TextView) findViewById(R.id.tv_comment);

        mShareIV = (ImageView) findViewById(R.id.iv_share);

        mFollowFL = (FrameLayout) findViewById(R.id.fl_follow);
        mFollowedIV = (ImageView) findViewById(R.id.iv_followed);

        mProgressBar = (CircleProgressView) findViewById(R.id.progress_view);

        mBlurredView = (ImageView) findViewById(R.id.blurred_view);

        mUpSlideTipsIV = (ImageView) findViewById(R.id.tips_up_slide);

        // Lets the container that holds the overlay views adjust for a transparent status bar.
        AppServices.addSupportForTransparentStatusBar(findViewById(R.id.dynamic_adjust_position_contain));

        mActionLayout = (LinearLayout) findViewById(R.id.ll_action);

        mLargeGiftAnimLayout = $(R.id.large_gift_anim);
        mGiftAnimLayout = $(R.id.gift_anim);
        // Hides the running count inside the small gift animation.
        mGiftAnimLayout.hideGiftCount(true);

        mGiftBox = $(R.id.gift_box);
        mGiftBox.setGiftType(2);
        mGiftBox.initGiftView();
        mGiftBox.setGiftBoxListener(this);

        mGiftTV = $(R.id.tv_gift);
        mGiftLL = $(R.id.ll_gift);
        mGiftLL.setOnClickListener(this);

    }
    public void setActionLayoutVisible(boolean visible) {
        if (mActionLayout != null) {
            mActionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initData() {
        // Runs once the views exist and again after loadDataIfNeed replaces mVideo, so every view
        // is filled from the current mVideo, which must not be null here.
        updateCoinCount();//更新金币数量
        AppHelper.loadMusic(ivDisc, mVideo.song_data);
        tvDisc.setText(mVideo.getMusicNameAndAuthor());
        if(TextUtils.isEmpty(mVideo.content)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mVideo.content);
        }
        AppHelper.loadAvatar(mAvatar, mVideo.getAuthorAvatar());
        // A recommend_flag of 0 hides the badge; any other value shows it.
        ivRecommend.setVisibility(mVideo.recommend_flag == 0 ? View.GONE : View.VISIBLE);
        updateVoteAndCommentCount();//更新满意和评论数量
        mVoteIV.setSelected(mVideo.voted);
        // The follow button starts hidden; only setFollowActionView reveals it, which runs after a
        // user pause, a vote, a follow request or the blur fading out.
        hideFollowActionView();
        // 关闭正在直播的源 开始可以播放视频源得操作
        if (AppServices.getInstance().isLiving()) {
            LiveHelper.setStopLive();
        }
        // Registration waits 200 ms and only happens if the page is visible then; onDestroy
        // unregisters with LISTEN_NONE.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisibleToUser()) {
                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
                            Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        tm.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }, 200);
    }
    /**
     * Hides the follow button unconditionally and shows the followed mark only for another user
     * who is already followed.
     */
    private void hideFollowActionView() {
        mFollowFL.setVisibility(View.GONE);
        if (mVideo.author == null || mVideo.author.isMe()) {
            mFollowedIV.setVisibility(View.GONE);
        } else {
            mFollowedIV.setVisibility(mVideo.author.isFollow() ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Three cases: no author or the author is the current user hides both views; an already
     * followed author shows only the followed mark; otherwise the follow button appears, except
     * under a UserVideoFragment parent, where the views are left as they are.
     */
    private void setFollowActionView() {
        if (mVideo.author == null || mVideo.author.isMe()) {
            mFollowFL.setVisibility(View.GONE);
            mFollowedIV.setVisibility(View.GONE);
            return;
        }
        if (mVideo.author.isFollow()) {
            mFollowFL.setVisibility(View.GONE);
            mFollowedIV.setVisibility(View.VISIBLE);
            return;
        }
        if (!(getParentFragment() instanceof UserVideoFragment)) {//用户视频过来的不显示关注
            mFollowFL.setVisibility(View.VISIBLE);
            mFollowedIV.setVisibility(View.GONE);
        }
    }
    /**
     * Wires the player's taps and playback progress to the progress ring, the follow button and
     * the tip animation, plus clicks on the other controls.
     */
    private void initListener() {
        mVideoPlayerView.setOnSingleClickListener(this);
        mVideoPlayerView.setOnDoubleClickListener(this);
        mVideoPlayerView.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void hideProgress() {
                hideProgressBar();//隐藏进度
            }

            @Override
            public void onUserPause(boolean userPause) {
                // A user pause also reveals the follow button, giving the paused screen a follow
                // action.
                mUserPause = userPause;
                if (userPause) {
                    hideProgressBar();
                    setFollowActionView();
                }
            }

            @Override
            public void onCompletion() {
                hideProgressBar();
            }

            @Override
            public void onBufferingEnd() {
                hideProgressBar();
                Logger.d(TAG, "onBufferingEnd progressView is GONE");
                showUpSlideTips();
                // Opens the share screen once the video has buffered, using the from and path
                // extras of the first factory; clearing them afterwards stops repeats on later
                // buffering.
                if (from != null && path != null) {
                    AppHelper.toShareVideo(getActivity(), mVideo, from, path);
                    from = path = null;
                }
            }

            @Override
            public void onBufferingStart(int percent, int bufferAndRender) {
                showProgressBar();
                Logger.d(TAG, "onBufferingStart progressView is VISIBLE");
            }

            @Override
            public void onProgressUpdate(int percent, int bufferAndRender) {
                // The ring is only relevant while playback trails buffering. Example: percent 3
                // and bufferAndRender 50 shows the ring (3 is at most 5) and, if not playing yet,
                // sets it to 3; percent 60 with bufferAndRender 50 hides it.
                if (percent < bufferAndRender) {
                    if (percent <= 5) {
                        showProgressBar();
                    }
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        if (!mVideoPlayerView.isVideoPlaying()) {
                            setProgress(percent);
                        } else {
                            hideProgressBar();
                        }
                    }
                } else {
                    hideProgressBar();
                }
                Logger.d(TAG, "onProgressUpdate " + percent + "/" + bufferAndRender + ", progressView is "
                        + (mProgressBar.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
            }

            // Example: percent 0 is raised to 2 so the ring never looks empty; with the ring at
            // 10, a later percent of 7 is ignored, so it never moves backwards.
            private void setProgress(int percent) {
                if (!mUserPause) {
                    if (percent < 2) {
                        percent = 2;//保留２度
                    }
                    if (percent > mProgressBar.getProgress()) {//防止回退
                        mProgressBar.setProgress(percent);
                    }
                }
            }
        });
        ivDisc.setOnClickListener(this);
        mAvatar.setOnClickListener(this);
        mCommentLL.setOnClickListener(this);
        mVoteLL.setOnClickListener(this);
        mShareIV.setOnClickListener(this);
        mFollowFL.setOnClickListener(this);
        // A long press on the music disc opens the music battle screen for the same song, unlike
        // the plain click that opens music details.
        ivDisc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mVideo != null) {
                    AppHelper.toMusicBattle(getActivity(), mVideo.song_data);
                }
                return true;
            }
        });
    }

    /**
     * The preference key is built from the parent fragment's tag, with default true; with no
     * parent, firstShow stays false and the tip is never shown.
     */
    private void showUpSlideTips() {
        boolean firstShow = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            String tag = parent.getTag();
            firstShow = PreferenceUtils.instance().getBoolean(tag + "_show_up_slide_tips", true);
        }
        if (!firstShow || !mContinueAnimation) {
            return;
        }
        // The arrow fades out while rising 25 dp over one second; on its end the arrow hides and
        // the same method runs again 600 ms later while mContinueAnimation holds, forming a loop
        // that onSlide or the blur breaks.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        int dp25 = DisplayUtils.dp2Px(25);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -dp25);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(1000); // 设置动画持续时间
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mUpSlideTipsIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mUpSlideTipsIV.setVisibility(View.GONE);
                if (mContinueAnimation) {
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
        mUpSlideTipsIV.startAnimation(animationSet);
    }

    /**
     * The player asks this before starting, so playback only begins while isVisibleToUser is true.
     */
    @Override
    public boolean isVideoCanPlay() {//视频可以播放时回调
        return isVisibleToUser();
    }
    /**
     * Hiding makes isVisibleToUser false, so it always takes the stop branch and marks the page
     * paused; showing it again restarts from the URL if it was paused or never had a path.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged " + hidden + ", " + this);
        if (mVideoPlayerView != null) {
            if ((mOnPaused || !mVideoPlayerView.hasSetVideoPath()) && isVisibleToUser()) {
                mOnPaused = false;
                mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
            } else {
                mOnPaused = true;
                mVideoPlayerView.stop();
            }
        }
    }
    /**
     * The visible page starts its video and syncs the host's comment bar and pull-to-refresh with
     * the gift box; a page leaving view closes the box, forgets the chosen gift, stops playback
     * and clears the cover.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser() + ", " + this);
        if (mVideoPlayerView != null) {
            if (isVisibleToUser()) {
                mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                if (!isGiftBoxVisible()) {
                    setCommentLayoutVisibility(View.VISIBLE);
                    setSwipeRefreshLayoutEnable(true);
                } else {
                    setCommentLayoutVisibility(View.GONE);
                    setSwipeRefreshLayoutEnable(false);
                }
            } else {
                hideGiftBox();
                mGiftBox.clearGiftCheck();
                mCurrentGift = null;
                mVideoPlayerView.stop();
                mVideoPlayerView.clearCoverView();
            }
        }
    }

    /**
     * Acts only when the gift box is showing and the host reports a height of 0 or more; the box's
     * bottom margin becomes that height and the navigation bar is set non-transparent (passing
     * !giftShowing, which is false here).
     */
    public void setGiftBoxPosition() {
        boolean giftShowing = isGiftBoxVisible();
        int bottomMargin = getNavigationHideHeight();
        if (giftShowing && bottomMargin >= 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGiftBox.getLayoutParams();
            params.bottomMargin = bottomMargin;
            mGiftBox.setLayoutParams(params);
            DisplayUtils.setTransparentNavigationBar(getActivity(), !giftShowing);
        }
    }

    /**
     * Returns -1 when the host is not a BaseVideoDetailActivity, which callers treat as "no
     * adjustment".
     */
    private int getNavigationHideHeight() {
        FragmentActivity parent = getActivity();
        if (parent != null && parent instanceof BaseVideoDetailActivity) {
            return ((BaseVideoDetailActivity) parent).getNavigationHideHeight();
        }
        return -1;
    }

    public boolean isGiftBoxVisible() {
        return mGiftBox != null && mGiftBox.isShowing();
    }

    /**
     * The share button is re-enabled on return; it was disabled on share so that onPause left
     * playback running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume " + isVisibleToUser() + ", " + this);

        mShareIV.setEnabled(true);
        // && binds tighter than ||, so the path is also set whenever none has been set yet, even
        // if the page is not visible.
        if (mOnPaused && isVisibleToUser() || !mVideoPlayerView.hasSetVideoPath()) {
            mOnPaused = false;
            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
        }
        // Positions the action column against the navigation bar on every resume.
        setActionLayoutPosition();

        // A visible blur means the user is returning from the comment screen: it fades out over
        // 300 ms, then frees its bitmap, restarts the tip loop, restores the host's chrome alpha
        // saved in showBlurView and re-evaluates the follow button.
        if (mBlurredView.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mBlurredView.setVisibility(View.GONE);
                    AppServices.releaseImageBitmap(mBlurredView);
                    mContinueAnimation = true;
                    showUpSlideTips();
                    try{
                        if(getActivity() instanceof MainActivity){
                            getActivity().findViewById(R.id.bottom_alpha).setAlpha(mAlpha);
                            getActivity().findViewById(android.R.id.tabhost).setAlpha(1);
                        }else{
                            getActivity().findViewById(R.id.iv_up).setAlpha(1);
                            getActivity().findViewById(R.id.iv_back).setAlpha(1);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    setFollowActionView();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            alphaAnimation.setDuration(300);
            mBlurredView.startAnimation(alphaAnimation);
            DisplayUtils.setTransparentNavigationBar(getActivity());
        }
    }

    /**
     * True only when a video is loaded, the fragment is shown and resumed, and the overridden
     * getUserVisibleHint agrees.
     */
    private boolean isVisibleToUser() {
        return mVideo != null && isVisible() && isResumed() && getUserVisibleHint();
    }

    /**
     * Ignores the hint stored by setUserVisibleHint. Without a parent it returns true; with one,
     * the parent must be shown, resumed and a BaseArticleFragment whose current item equals
     * mPosition. Example: pager at item 3 gives true for position 3 and false for position 4.
     */
    @Override
    public boolean getUserVisibleHint() {
        boolean parentVisible = true;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentVisible = parentFragment != null && !parentFragment.isHidden() && parentFragment.isResumed();
            boolean sameItem = parentFragment instanceof BaseArticleFragment
                    && ((BaseArticleFragment) parentFragment).getCurrentItem() == mPosition;
            parentVisible = parentVisible && sameItem;
        }
        return parentVisible;
    }
    /**
     * Playback is kept running while the share screen is open, since the share click disabled
     * mShareIV.
     */
    @Override
    public void onPause() {
        super.onPause();
        mOnPaused = true;
        if (mShareIV.isEnabled()) {
            mVideoPlayerView.stop();
        }
        Logger.d(TAG, "onPause , " + this);
    }

    /**
     * Fetches the full record only for an id of 0 or more with any of cover, video URL, share,
     * song, author or author name missing. Example: id 42 with null song_data triggers the
     * request; a negative id never does.
     */
    private void loadDataIfNeed() {
        if (mVideo.id >= 0 && (TextUtils.isEmpty(mVideo.pic_url) || TextUtils.isEmpty(mVideo.getVideoUrl())
                || mVideo.share == null || mVideo.song_data == null
                || mVideo.author == null || TextUtils.isEmpty(mVideo.author.name))) {
            String detailUrl = String.format(ApiUrls.VIDEO_DETAIL, mVideo.id);
            HttpClient.getInstance().get(detailUrl, new RequestCallback() {
                @Override
                public void onPreExecute() {
                    // Starts the ring at 2, the same minimum setProgress keeps.
                    mProgressBar.setProgress(2L);
                    showProgressBar();
                }

                @Override
                public Map getParams() {
                    return new HashMap();
                }

                @Override
                public void onSuccess(ApiResponse result) {
                    // On success the fetched "feed" object replaces mVideo entirely and everything
                    // is bound again; playback starts only if the page is visible by then.
                    Video video = result.getResponse("feed", new TypeToken<Video>() {
                    });
                    if (video != null) {
                        mVideo = video;
                        initData();
                        mVideoPlayerView.setViewContent(mVideo);
                        if (isVisibleToUser()) {
                            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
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
                public void onFailed(int errorCode, String errorMsg) {
                    // Per the vote handler's note, -303 means the server has deleted the video;
                    // the activity closes only when this fragment is hosted directly, without a
                    // parent fragment.
                    if (errorCode == -303 && getParentFragment() == null
                            && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Any click while share, song or author is still missing retries the detail load instead
        // of acting, because every case below needs those fields.
        if (mVideo.share == null || mVideo.song_data == null || mVideo.author == null) {
            loadDataIfNeed();
            return;
        }
        switch (v.getId()) {
            case R.id.ll_comment:
                if (!AppHelper.isFastDoubleClick()) {
                    // Playback pauses before the blur captures the current frame; the comment
                    // screen opens from the runnable that showBlurView posts 120 ms later.
                    mVideoPlayerView.pause(false);
                    showBlurView(new Runnable() {
                        @Override
                        public void run() {
                            AppHelper.toVideoComment(getActivity(), mVideo, REQUEST_CODE_COMMENT);
                        }
                    });
                }
                break;
            case R.id.iv_disc:
                AppHelper.toMusicDetail(getActivity(), mVideo.song_data);
                break;
            case R.id.fl_follow:
                requestFollow();
                break;
            case R.id.avatar:
                AppHelper.toUserPage(getActivity(), mVideo.author, REQUEST_CODE_USER_PAGE);
                break;
            case R.id.ll_vote:
                toVote();
                break;
            case R.id.ll_gift:
                showGiftBox();
                break;
            case R.id.iv_share:
                if (!AppHelper.isFastDoubleClick()) {
                    // Disabled until onResume so repeated taps cannot open several share screens
                    // and onPause leaves playback running.
                    mShareIV.setEnabled(false);
                    AppHelper.toShareVideo(getActivity(), mVideo,
                            MediaPathUtils.getLocalVideoFilePath(mVideo.getVideoUrl()), REQUEST_CODE_SHARE);
                    // A missing user is replaced by an empty User only so the stats label can
                    // still be built.
                    User user = AppServices.getInstance().getUserInfoProvider().getUser();
                    if (user == null) {
                        user = new User();
                    }
                    StatsAgent.onEvent(getActivity(), "share_video", Long.toString(mVideo.id), "", "button",
                            user.getOrigin() + "_" + user.getOriginId());
                }
                break;
        }
    }

    /**
     * Shows the followed state immediately; success toggles is_follow and updates the shared
     * follow cache. onFinished re-runs setFollowActionView from is_follow, so a failed request
     * (is_follow unchanged) brings the follow button back.
     */
    private void requestFollow() {
        if (!AppHelper.isLogin()) {
            actionBeforeLogin = ACTION_FOLLOW;
            AppHelper.toLogin(getActivity(), 1001);
            return;
        }
        actionBeforeLogin = ACTION_NONE;
        mFollowedIV.setVisibility(View.VISIBLE);
        mFollowFL.setVisibility(View.GONE);
        String url = ApiUrls.USER_FOLLOW_NEW;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map getParams() {
                Map params = new HashMap();
                params.put("f_source", mVideo.author.getOrigin() + "");
                params.put("f_uid", mVideo.author.getOriginId() + "");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse result) {
                mVideo.author.is_follow = !mVideo.author.is_follow;
                AppController.getInstance().updateFollowCache(mVideo.author);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtils.Short(errorMsg);
            }

            @Override
            public void onFinished() {
                setFollowActionView();
            }
        }, "request_follow", true);
    }

    /**
     * Captures the current frame, blurs it with radius 6 and fades it in over 300 ms, hiding the
     * host's chrome and the tip loop; the original frame is recycled only when a blurred copy
     * replaced it. Out-of-memory is caught, and onAnimEnd is posted after 120 ms whether or not a
     * blur was shown.
     */
    private void showBlurView(final Runnable onAnimEnd) {
        try {
            DeltaTimer dt = new DeltaTimer();
            Bitmap cover = mVideoPlayerView.getCurrentPlayFrame();
            if (cover != null) {
                Bitmap blur = BlurUtils.fastblur(getActivity(), cover, 6);
                if (blur != null) {
                    mBlurredView.setImageBitmap(blur);
                    if (!cover.isRecycled()) {
                        cover.recycle();
                    }
                } else {
                    mBlurredView.setImageBitmap(cover);
                }
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mBlurredView.setVisibility(View.VISIBLE);
                        mContinueAnimation = false;
                        mUpSlideTipsIV.clearAnimation();
                        mUpSlideTipsIV.setVisibility(View.GONE);
                        if (getActivity() instanceof MainActivity) {
                            // Saves the bottom bar's alpha so onResume can restore it after the
                            // blur fades out.
                            mAlpha = getActivity().findViewById(R.id.bottom_alpha).getAlpha();
                            try {
                                getActivity().findViewById(R.id.bottom_alpha).setAlpha(0);
                                getActivity().findViewById(android.R.id.tabhost).setAlpha(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                getActivity().findViewById(R.id.iv_up).setAlpha(0);
                                getActivity().findViewById(R.id.iv_back).setAlpha(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                alphaAnimation.setDuration(300);
                mBlurredView.startAnimation(alphaAnimation);
                Logger.d(TAG, "blur cost " + dt.getDelta());
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        mHandler.postDelayed(onAnimEnd, 120);
    }
    /**
     * Alpha of the host's bottom bar saved in showBlurView and restored in onResume.
     */
    private float mAlpha;

    /**
     * Updates the icon and count optimistically without touching mVideo, then posts LIKE or UNLIKE
     * chosen from the current voted flag. Example: voted false with count 10 shows 11 and posts
     * LIKE; success sets voted true and takes both counts from the server.
     */
    public void toVote() {
        if (!AppHelper.isLogin()) {
            actionBeforeLogin = ACTION_VOTE;
            AppHelper.toLogin(getActivity(), 1001);
            return;
        }
        actionBeforeLogin = ACTION_NONE;
        setFollowActionView();
        // The vote area stays unclickable until onFinished, so a second vote cannot start while
        // one is in flight.
        mVoteLL.setClickable(false);
        mVoteIV.setSelected(!mVideo.voted);
        int count = mVideo.vote_count;
        if (mVideo.voted) {
            --count;
        } else {
            ++count;
        }
        mVoteTV.setText(count + "");

        String url = mVideo.voted ? String.format(ApiUrls.UNLIKE, mVideo.id) : String.format(ApiUrls.LIKE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map getParams() {
                return new HashMap();
            }

            @Override
            public void onSuccess(ApiResponse result) {
                mVideo.voted = !mVideo.voted;
                mVoteIV.setSelected(mVideo.voted);
                mVideo.vote_count = result.getSimpleDataInt("count");
                mVideo.comment_count = result.getSimpleDataInt("comment_count");
                updateVoteAndCommentCount();
            }

            // Per the inline notes, -100 and -101 mean the like or dislike already exists, so
            // voted is flipped and the count moved by one; -303 also flips and adjusts. Any other
            // error restores the old icon, and updateVoteAndCommentCount rewrites the optimistic
            // count from the unchanged mVideo.
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (errorCode == -100) {// 重复赞
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    mVideo.vote_count += 1;
                } else if (errorCode == -101) {// 重复踩
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    mVideo.vote_count -= 1;
                } else if (errorCode == -303) {// 服务器存储该视频已经删除
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    if (mVideo.voted) {
                        mVideo.vote_count += 1;
                    } else {
                        mVideo.vote_count -= 1;
                    }
                } else {
                    mVoteIV.setSelected(mVideo.voted);
                    ToastUtils.Short(errorMsg);
                }
                updateVoteAndCommentCount();
            }

            @Override
            public void onFinished() {
                mVoteLL.setClickable(true);
            }
        }, "vote", true);
    }

    public void updateVoteAndCommentCount() {
        updateVoteAndCommentCount(mVideo);
    }
    /**
     * Writes the two counts straight from the given video's fields into their labels.
     */
    public void updateVoteAndCommentCount(Video video) {
        mVoteTV.setText(video.vote_count + "");
        mCommentTV.setText(video.comment_count + "");
    }

    /**
     * Writes the current video into the arguments so restoreStateFromArguments returns the latest
     * copy, including data fetched by loadDataIfNeed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateToArguments();
        Logger.d(TAG, "onSaveInstanceState saveStateToArguments, " + this);
    }
    /**
     * Requires non-null arguments, which both factories always set.
     */
    public void saveStateToArguments() {
        Bundle b = getArguments();
        b.putSerializable(ARTICLE, mVideo);
        b.putInt(POSITION, mPosition);
        b.putString("from", from);
        b.putString("path", path);
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreStateFromArguments();
        Logger.d(TAG, "onViewStateRestored restoreStateFromArguments, " + this);
    }
    /**
     * Playback stops unconditionally here, unlike onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop , " + this);
        mVideoPlayerView.stop();
    }
    /**
     * Saves again so a fragment whose view is rebuilt later restores the latest video.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateToArguments();
        Logger.d(TAG, "onDestroyView saveStateToArguments, `" + this);
    }
    /**
     * Unregisters the call listener with LISTEN_NONE and releases the player and the three gift
     * widgets; getActivity must still return the host here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy , " + this);
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mVideoPlayerView.release();
        mGiftBox.releaseResource();
        mGiftAnimLayout.releaseResource();
        mLargeGiftAnimLayout.releaseResource();
    }
    /**
     * A comment result overwrites both counts, falling back to 0 if an extra is missing; a
     * user-page result updates the follow flag; an OK login result repeats the pending action; a
     * payment result refreshes the balance whatever its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMENT && resultCode == Activity.RESULT_OK && mVideo != null) {
            mVideo.comment_count = data.getIntExtra("commentCount", 0);
            mVideo.vote_count = data.getIntExtra("voteCount", 0);
            updateVoteAndCommentCount();
        } else if (requestCode == REQUEST_CODE_USER_PAGE && resultCode == Activity.RESULT_OK && mVideo != null) {
            mVideo.author.is_follow = data.getBooleanExtra("is_follow", mVideo.author.is_follow);
            hideFollowActionView();
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            doActionAfterLogin();
        } else if (requestCode == REQUEST_CODE_PAY_ACTIVITY) {//充值
            mGiftBox.setBalanceView(AppServices.getInstance().getUserInfoProvider().getBalance());
        }
    }

    /**
     * Repeats the vote or follow that sent the user to log in; ACTION_NONE does nothing.
     */
    private void doActionAfterLogin() {
        if (actionBeforeLogin == ACTION_VOTE) {
            toVote();
        } else if (actionBeforeLogin == ACTION_FOLLOW) {
            requestFollow();
        }
    }

    /**
     * Mutes the player when a call goes off-hook and restores full volume only on the idle that
     * follows off-hook. Example: ringing, off-hook, idle mutes then restores; ringing then idle, a
     * missed call, changes nothing.
     */
    private PhoneStateListener mVideoPhoneStateListener = new PhoneStateListener() {
        // Previous call state, so an idle after a missed call does not change the volume.
        private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.d(TAG, "live phone state 挂掉");
                    if (mLastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (mVideoPlayerView != null) {
                            mVideoPlayerView.setVolumeRate(1.0);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(TAG, "live phone state 通話中");
                    if (mVideoPlayerView != null) {
                        mVideoPlayerView.setVolumeRate(0.0);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.d(TAG, "live phone state 有来电，号码是：" + incomingNumber);
                    break;
            }
            mLastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    /**
     * A double tap toggles the vote, so a second double tap removes it.
     */
    @Override
    public void doubleClick() {
        toVote();
    }
    /**
     * Returns true when the tap only closed the gift box, consuming it.
     */
    @Override
    public boolean singleClick() {
        return interceptIfShowingGift();
    }

    /**
     * Shown only when the user has not paused, so a manual pause keeps the ring hidden.
     */
    private void showProgressBar() {
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
    /**
     * Closes an open gift box and reports whether it did.
     */
    public boolean interceptIfShowingGift() {
        if (isGiftBoxVisible()) {
            hideGiftBox();
            return true;
        }
        return false;
    }
    /**
     * Restores the action column, the host's comment bar and pull-to-refresh that showGiftBox
     * turned off, and the transparent navigation bar.
     */
    protected void hideGiftBox() {
        mGiftBox.setVisibility(View.GONE);
        mActionLayout.setVisibility(View.VISIBLE);
        setCommentLayoutVisibility(View.VISIBLE);
        setSwipeRefreshLayoutEnable(true);
        DisplayUtils.setTransparentNavigationBar(getActivity());
    }

    /**
     * Hides the action column and disables the host's comment bar and pull-to-refresh while the
     * box is open, then positions it above the navigation bar.
     */
    private void showGiftBox() {
        mGiftBox.setVisibility(View.VISIBLE);
        mActionLayout.setVisibility(View.GONE);
        setCommentLayoutVisibility(View.GONE);
        setSwipeRefreshLayoutEnable(false);
        setGiftBoxPosition();
    }

    /**
     * Only a BaseVideoDetailActivity host has a comment bar; other hosts ignore the call.
     */
    private void setCommentLayoutVisibility(int visibility) {
        FragmentActivity parent = getActivity();
        if (parent instanceof BaseVideoDetailActivity) {
            ((BaseVideoDetailActivity) parent).setCommentLayoutVisibility(visibility);
        }
    }

    /**
     * Same host check as above; pull-to-refresh is disabled while the gift box is open.
     */
    private void setSwipeRefreshLayoutEnable(boolean enable) {
        FragmentActivity parent = getActivity();
        if (parent instanceof BaseVideoDetailActivity) {
            ((BaseVideoDetailActivity) parent).setSwipeRefreshLayoutEnable(enable);
        }
    }

    public Video getArticle() {
        return mVideo;
    }

    /**
     * Stores the tapped gift; doSendGift reads it and its selected flag.
     */
    @Override
    public void onGiftItemClick(GiftItem item) {
        mCurrentGift = item;
    }
    /**
     * Ignores fast repeated taps and sends a logged-out user to log in without recording a pending
     * action. With a gift chosen, a balance below its pr value opens the pay dialog; otherwise the
     * reward request is posted only if the gift is marked selected.
     */
    @Override
    public void doSendGift() {
        if (AppServices.isFastDoubleClick()) {
            return;
        }
        if (!AppHelper.isLogin()) {
            AppHelper.toLogin(getActivity(), 1001);
        } else if (mCurrentGift != null) {
            if (AppServices.getInstance().getUserInfoProvider().getBalance() < mCurrentGift.pr) {
                showToPayDialog();
            } else {
                if (mCurrentGift.selected) {
                    mGiftBox.showProgressBar();
                    String url = String.format(ApiUrls.VIDEO_REWARD, mVideo.id);
                    HttpClient.getInstance().post(url, new RequestCallback() {

                        @Override
                        public Map getParams() {
                            Map params = new HashMap();
                            params.put("gift_id", mCurrentGift.gd + "");
                            return params;
                        }

                        // A reply updates the coin count, the balance and, when present, the vote
                        // and comment counts, then plays the gift animation, which also closes the
                        // box.
                        @Override
                        public void onSuccess(JSONObject result) {
                            mVideo.coin_count = result.optLong("coin_count");
                            updateCoinCount();
                            // 显示动画
                            if (mCurrentGift != null) {
                                showGiftAnimation();
                            }
                            // 更新余额
                            mGiftBox.setBalanceView(result.optLong("balance"));

                            if (result.has("vote_count")) {
                                mVideo.vote_count = result.optInt("vote_count");
                            }
                            if (result.has("comment_count")) {
                                mVideo.comment_count = result.optInt("comment_count");
                            }
                            updateVoteAndCommentCount();
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            // On -1505 the pay dialog opens in addition to the error toast.
                            if (errorCode == -1505) {
                                showToPayDialog();
                            }
                            ToastUtils.Short(errorMsg);
                        }

                        @Override
                        public void onFinished() {
                            if (mGiftBox != null) {
                                mGiftBox.hideProgressBar();
                            }
                        }
                    }, "video_reward", true);
                }
            }
        }
    }

    /**
     * A coin count of 0 or less leaves the label's existing text unchanged.
     */
    private void updateCoinCount() {
        if (mVideo != null && mVideo.coin_count > 0) {
            mGiftTV.setText(mVideo.coin_count + "");
        }
    }

    /**
     * Builds a gift message from the logged-in account and the chosen gift, plays it in the large
     * layout when that layout supports it, otherwise in the regular one, and then closes the gift
     * box.
     */
    private void showGiftAnimation() {
        GiftInfo gift = new GiftInfo();
        gift.p = 6;
        gift.m = new GiftMessage();
        gift.m.m = "送了一个$";

        User user = AccountManager.getInstance().getUser();

        gift.m.u = new GiftUser();
        gift.m.u.or = (int) user.getOrigin();
        gift.m.u.i = user.getOriginId();
        gift.m.u.av = user.headurl;
        gift.m.u.n = user.name;

        gift.m.c = 1;
        gift.m.g = new Gift();
        gift.m.g.i = mCurrentGift.gd;
        gift.m.g.n = mCurrentGift.gn;
        gift.m.g.m = mCurrentGift.ig;

        if (mLargeGiftAnimLayout.isSupportLargeAnim(gift)) {
            mLargeGiftAnimLayout.addGift(gift);
        } else {
            mGiftAnimLayout.addGift(gift);
        }
        hideGiftBox();
    }
    /**
     * The result returns as REQUEST_CODE_PAY_ACTIVITY, which refreshes the gift box balance.
     */
    @Override
    public void toPayActivity() {
        AppServices.getInstance().getUserInfoProvider().toPay(getActivity(), REQUEST_CODE_PAY_ACTIVITY);
    }

    /**
     * The positive button opens the payment screen; the negative one only dismisses.
     */
    private void showToPayDialog() {
        SimpleDialog.DialogBuilder builder = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                toPayActivity();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.live_balance_not_sufficient_hint))
                .positiveAction(getString(R.string.live_charge)).negativeAction(getString(R.string.setting_cancel));
        AppServices.showDialogFragment((BaseActivity) getActivity(), builder);
    }
    /**
     * Called when the page is swiped away: hides the gift box and ends the up-slide tip loop.
     */
    public void onSlide() {
        if (mGiftBox != null) {
            this.mGiftBox.setVisibility(View.GONE);
        }
        if (mUpSlideTipsIV != null) {
            mUpSlideTipsIV.clearAnimation();
        }
        mContinueAnimation = false;
    }

    /**
     * Both the gift box and the action column depend on the navigation bar height, so both are
     * recomputed.
     */
    public void onNavigationBarChanged() {
        setGiftBoxPosition();
        setActionLayoutPosition();
    }

    /**
     * With h the reported height, the margin is h unless the content would overflow. Example: h
     * 100, screen 1920, contentY 2100 gives 1920 + 100 - 2100 = -80, so the margin becomes 100 -
     * 80 = 20; h 0 gives margin 0, and -1 skips everything.
     */
    private void setActionLayoutPosition() {
        int statusBarHeight = getNavigationHideHeight();
        if (statusBarHeight >= 0) {
            int contentY = (ivRecommend.getTop() + ivRecommend.getHeight() * 2 + mActionLayout.getHeight());
            int bottomMargin = statusBarHeight;
            if (DisplayUtils.getScreenHeight() + statusBarHeight - contentY < 0 && statusBarHeight > 0) {
                bottomMargin = statusBarHeight + DisplayUtils.getScreenHeight() + statusBarHeight - contentY;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mActionLayout.getLayoutParams();
            params.bottomMargin = bottomMargin;
            mActionLayout.setLayoutParams(params);
        }
    }

    /**
     * Adds the page position so the lifecycle log lines can tell pages apart.
     */
    @Override
    public String toString() {
        return super.toString() + ", position: " + mPosition;
    }
}

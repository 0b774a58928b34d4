/*
 * Hosts a full-screen detail screen whose content fragment sits in R.id.container, together with a
 * shared comment bar, a volume overlay and swipe-to-close. Subclasses or callers put content in
 * through attachContentFragment. Most other methods then look up the container fragment and, when
 * it is a BaseArticleFragment, reach through it to the FeedFragment page currently shown. The
 * comment bar moves with the soft keyboard through KeyboardUtils callbacks. comment() posts the
 * typed text for the current page's video and pushes the returned vote and comment counts back to
 * that page. A back press first lets the current page consume it while its gift panel is showing;
 * otherwise a video list saves its items and position and the activity finishes.
 */
package qsbk.app.remix.ui.feed;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrListener;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.VolumeHelper;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.core.widget.VolumeControllerView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class BaseVideoDetailActivity extends BaseActivity {
    private final String TAG = BaseVideoDetailActivity.class.getSimpleName();

    private RelativeLayout mCommentLayout;
    private CommonEditText mCommentET;
    private Button mBtnSend;
    private VolumeControllerView mVolumeControllerView;
    /**
     * Created in initView; getNavigationHideHeight reads it, so that method only works after
     * initView has run.
     */
    private KeyboardUtils mKeyBoardUtils;

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedImmersiveNavigationBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed;
    }

    @Override
    protected void initView() {
        // The up arrow from the shared layout is hidden and the back arrow is shown instead, wired
        // to the same back flow as the hardware key.
        findViewById(R.id.iv_up).setVisibility(View.GONE);
        View back = findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        back.setVisibility(View.VISIBLE);
        AppServices.addSupportForTransparentStatusBarMargin(back);

        mCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment);
        mCommentET = (CommonEditText) findViewById(R.id.comment);
        // The filter caps typed comments at 120 characters and is given the comment_too_long
        // string alongside.
        InputFilter[] filters = { new MaxLengthFilter(120, R.string.comment_too_long) };
        mCommentET.setFilters(filters);
        mCommentET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible for any non-empty text, including whitespace only,
                // which is why comment() trims the text and checks it again.
                mBtnSend.setVisibility(s.length() > 0?View.VISIBLE:View.GONE);
            }
        });
        // The watcher above only touches mBtnSend when the text changes, so assigning it here
        // works as long as no text is set before this line.
        mBtnSend = (Button) findViewById(R.id.send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });
        // With a transparent status bar the send button is pushed down by the status bar height,
        // added to whatever top margin the layout already gave it.
        if (AppServices.isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams)mBtnSend.getLayoutParams()).topMargin += DisplayUtils.getStatusBarHeight();
        }

        mKeyBoardUtils = KeyboardUtils.build();
        mKeyBoardUtils.setOnKeyboadHiddenChangedListener(this, new KeyboardUtils.OnKeyboardChangedListener() {
            @Override
            public void onNavigationBarChanged(int navigationBarHeight) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
                // The margin moves by a difference rather than being set outright. For example, if
                // getPreviousKeyboardHeight returns 0 and the navigation bar is now 96 px, the
                // comment bar rises by 96 px.
                layoutParams.bottomMargin += navigationBarHeight - getPreviousKeyboardHeight();
                mCommentLayout.setLayoutParams(layoutParams);
                // The container fragment is told as well, so pages can relayout for the new
                // navigation bar height.
                notifyNavigationBarChanged();
            }

            @Override
            public void onSoftKeyboardHiddenChanged(int softKeyboardHeight, boolean isVisible) {
                // The navigation bar is made transparent while the keyboard is up and restored
                // when it hides.
                DisplayUtils.setTransparentNavigationBar(getActivity(), isVisible);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
                // This is assigned, not added, so any offset added by onNavigationBarChanged is
                // replaced by the keyboard height on every keyboard change.
                layoutParams.bottomMargin = softKeyboardHeight;
                mCommentLayout.setLayoutParams(layoutParams);

                FeedFragment currentFeedFragment = getCurrentFeedFragment();
                if (currentFeedFragment != null) {
                    // The current page's action layout is hidden while typing and shown again when
                    // the keyboard goes away.
                    currentFeedFragment.setActionLayoutVisible(!isVisible);
                }
            }
        });

        mVolumeControllerView = $(R.id.vc);
        AppServices.addSupportForTransparentStatusBarMargin(mVolumeControllerView);

        String networkDetailType = NetworkUtils.getInstance().getNetworkDetailType();
        // Only a known type other than "WiFi" counts as mobile. A null type shows nothing, and the
        // toast appears only if the network is also available.
        if (networkDetailType != null && !networkDetailType.equals("WiFi")) {
            if (NetworkUtils.getInstance().isNetworkAvailable())
                ToastUtils.Short(R.string.netstate_mobile);
        }
    }

    /**
     * Forwards navigation-bar changes to the container fragment. BaseArticleFragment is tested
     * before FeedFragment, and any other fragment type is ignored.
     */
    private void notifyNavigationBarChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentById = fragmentManager.findFragmentById(R.id.container);
        if (fragmentById != null) {
            if (fragmentById instanceof BaseArticleFragment) {
                ((BaseArticleFragment)fragmentById).onNavigationBarChanged();
            } else if (fragmentById instanceof FeedFragment) {
                ((FeedFragment)fragmentById).onNavigationBarChanged();
            }
        }
    }

    @Override
    protected void initData() {
    }

    /**
     * The fragment is added only when no fragment with this tag exists yet, so calling again, for
     * example after fragments are restored, does not stack a second copy. commitAllowingStateLoss
     * lets the add go through even after state has been saved.
     */
    protected void attachContentFragment(Fragment fragment, String tag) {
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, tag)
                    .commitAllowingStateLoss();
        }
    }

    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // A back press that the current page consumes never reaches doBackPressed, so the activity
        // stays open.
        if (!interceptBackPressed()) {
            doBackPressed();
        }
    }

    private void doBackPressed() {
        Fragment feedsFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only a BaseVideoFragment caches its list and position and sets result code 1006, so the
        // caller receives that code only when a video list was the content.
        if (feedsFragment instanceof BaseVideoFragment) {
            ((BaseVideoFragment) feedsFragment).saveListAndPosition();
            setResult(1006);
        }

        finish();
    }

    private boolean interceptBackPressed() {
        Fragment feedsFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (feedsFragment != null) {

            if (feedsFragment instanceof  BaseArticleFragment) {
                // For an article container, the page at the current index is fetched through the
                // adapter's instantiateItem and is then tested exactly like a FeedFragment placed
                // directly in the container.
                feedsFragment = (Fragment) ((BaseArticleFragment) feedsFragment).mAdapter.instantiateItem(((BaseArticleFragment) feedsFragment).mViewPager, ((BaseArticleFragment) feedsFragment).getCurrentItem());
            }

            if (feedsFragment instanceof FeedFragment) {
                // Returning true consumes the back press while the page reports that its gift
                // panel was showing.
                if(((FeedFragment) feedsFragment).interceptIfShowingGift()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a login, this only opens the login screen and leaves the keyboard up. With a login,
     * the keyboard is always hidden at the end, even when there is no video or the text is empty.
     */
    private void comment() {
        if (!AccountManager.getInstance().isLogin()) {
            AppHelper.toLogin(getActivity());
        } else {

            final FeedFragment fragment = getCurrentFeedFragment();
            final Video mVideo = (fragment != null) ? fragment.getArticle() : null;
            // Posting needs a current page whose video has a positive id. Otherwise nothing is
            // sent and no message is shown.
            if (mVideo != null && mVideo.id > 0) {
                final String content = mCommentET.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    showSnackbar(getString(R.string.comment_empty), getString(R.string.comment_ok));
                }
                else {
                    // Send stays disabled until onFinished, which keeps a second tap from posting
                    // the same text again while the request is open.
                    mBtnSend.setClickable(false);
                    String url = String.format(ApiUrls.COMMENT, mVideo.id);
                    HttpClient.getInstance().post(url, new RequestCallback() {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("content", content);
                            // ref_id and reply_to are fixed at "0" for every comment sent from
                            // this bar.
                            params.put("ref_id", "0");
                            params.put("reply_to", "0");
                            return params;
                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            ToastUtils.Short(R.string.comment_success);
                            mCommentET.setText("");
                            KeyboardUtils.hideSoftInput(getActivity());

                            // The server's counts overwrite the video's fields, and the page is
                            // then refreshed from that same Video object.
                            mVideo.vote_count = response.getSimpleDataInt("vote_count");
                            mVideo.comment_count = response.getSimpleDataInt("comment_count");
                            if (fragment!=null) {
                                fragment.updateVoteAndCommentCount(mVideo);
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            showSnackbar(getString(R.string.comment_fail) + ": " + msg, getString(R.string.comment_fail_confirm));
                            // The snackbar shows for every failure. Code -1511 additionally opens
                            // a dialog with the server message, whose positive action starts
                            // mobile binding through the user info provider.
                            if(code == -1511) {
                                SimpleDialog.DialogBuilder dialogBuilder = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                        AppServices.getInstance().getUserInfoProvider().toMobileBind(BaseVideoDetailActivity.this);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };
                                dialogBuilder.message(msg).positiveAction(getString(R.string.bind_now)).negativeAction(getString(R.string.bind_later));
                                AppServices.showDialogFragment(BaseVideoDetailActivity.this, dialogBuilder);
                            }
                        }

                        @Override
                        public void onFinished() {
                            // Re-enables send after success or failure alike, undoing the
                            // setClickable(false) above.
                            mBtnSend.setClickable(true);
                        }
                    }, "comment", true);
                }
            }
            KeyboardUtils.hideSoftInput(getActivity());
        }
    }

    /**
     * Returns the container itself when it is a FeedFragment, or the page the BaseArticleFragment
     * reports as current. It returns null for an empty container or any other fragment type.
     */
    private FeedFragment getCurrentFeedFragment() {
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragmentById != null) {
            if (fragmentById instanceof BaseArticleFragment) {
                return ((BaseArticleFragment) fragmentById).getCurrentFeedFragment();
            } else if (fragmentById instanceof FeedFragment) {
                return (FeedFragment) fragmentById;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeedFragment currentFeedFragment = getCurrentFeedFragment();
        // The comment bar stays hidden on resume if the current page still shows its gift box;
        // onPause always hides it.
        if (currentFeedFragment != null && currentFeedFragment.isGiftBoxVisible()) {
            setCommentLayoutVisibility(View.GONE);
        } else {
            setCommentLayoutVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setCommentLayoutVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Fresco's in-memory image caches are cleared before the activity is torn down.
        Fresco.getImagePipeline().clearMemoryCaches();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-to-close is only attached when this activity is not the task root.
        if (!isTaskRoot()) {
            Slidr.attach(this,AppHelper.getSlidrConfigBuilder().edge(true).listener(new SlidrListener() {
                @Override
                public void onSlideStateChanged(int state) {
                    // Every slide state change is passed to the current page through onSlide.
                    FeedFragment currentFeedFragment = getCurrentFeedFragment();
                    if (currentFeedFragment!=null) {
                        currentFeedFragment.onSlide();
                    }
                }

                @Override
                public void onSlideChange(float percent) {

                }

                @Override
                public void onSlideOpened() {

                }

                @Override
                public void onSlideClosed() {
                    // A finished slide-out goes through onBackPressed, so the gift-panel check,
                    // the list saving and the result code all apply here too.
                    onBackPressed();
                }
            }).build());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys return true, marking the key as handled so the default volume handling
        // is skipped. All other keys go to the superclass.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ajustVolume(AudioManager.ADJUST_RAISE);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ajustVolume(AudioManager.ADJUST_LOWER);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void ajustVolume(int direction) {
        AudioManager audioManager = VolumeHelper.getInstance().getAudioManager();
        // The music stream is adjusted with flags 0, so no system volume UI is requested, and the
        // app's own overlay is then updated with the new current and maximum volume.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);

        mVolumeControllerView.setVolume(VolumeHelper.getInstance().getCurrentVolume(AudioManager.STREAM_MUSIC), VolumeHelper.getInstance().getMaxVolume(AudioManager.STREAM_MUSIC), direction);
    }

    public void setCommentLayoutVisibility(int visibility) {
        mCommentLayout.setVisibility(visibility);
    }

    /**
     * Only a BaseArticleFragment container receives this; any other container ignores the call.
     */
    public void setSwipeRefreshLayoutEnable(boolean swipeRefreshLayoutEnable) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentById = fragmentManager.findFragmentById(R.id.container);
        if (fragmentById instanceof BaseArticleFragment) {
            ((BaseArticleFragment)fragmentById).setSwipeRefreshLayoutEnable(swipeRefreshLayoutEnable);
        }
    }

    public int getNavigationHideHeight() {
        return mKeyBoardUtils.getNavigationHideHeight();
    }
}

/*
 * Shows one user's profile page: a header row followed by a two-column grid of that user's videos,
 * with follow, blacklist, edit and avatar-upload actions. A refresh first applies cached videos
 * when the profile is the signed-in user's own, then queries the profile fields, then loads the
 * first feed page. Later pages are fetched by scrolling, using the last video id and the server's
 * page number as the cursor. The fragment, its adapter and screens started from it share mItems,
 * mUser and mLivingVideo, and results from those screens come back through onActivityResult.
 * Follow state is applied to the UI before the request finishes and is undone if the request
 * fails.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.FamilyInfo;
import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.MessageDialog;
import qsbk.app.core.widget.parallax.ParallaxRecyclerView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.adapter.UserVideoAdapter;
import qsbk.app.remix.ui.feed.UserVideoActivity;
import qsbk.app.remix.ui.widget.SpaceItemDecoration;

/**
 * Adapter position 0 is the profile header, so a video at mItems index i sits at adapter position
 * i + 1. Every insert, remove and scroll call below keeps this offset.
 */
public class UserPageFragment extends BaseFragment {
    private static final String TAG = UserPageFragment.class.getSimpleName();
    /**
     * Request code used when the edit screen is started; its result is matched in
     * onActivityResult.
     */
    public static final int REQUEST_EDIT = 100;
    /**
     * Request code passed when a live stream is opened from the grid; the result can remove the
     * stream or update its author's follow flag.
     */
    public static final int REQUEST_LIVE = 101;

    /**
     * Records what to do once login returns: ACTION_FOLLOW makes doActionAfterLogin send the
     * follow request, and ACTION_NONE does nothing.
     */
    private static int ACTION_FOLLOW = 1;
    private static int ACTION_NONE = 0;

    /**
     * The grid has two columns; the span lookup lets the header at position 0 take both of them.
     */
    private static final int COLUMN_NUM = 2;

    private GridLayoutManager mGridLayoutManager;

    public LinearLayout mActionLL;
    public TextView mActionTV;
    public ImageView mEditIcon;

    private UserVideoAdapter mAdapter;
    private ParallaxRecyclerView mRecyclerView;
    private PopupWindow mPopupWindow;
    private TextView tvBlacklist;

    private TextView mHeaderTitle;
    private View mHeaderBackground;
    private ImageView ivSetting;
    private View divider;
    private TextView tvEmpty;
    private View mContainer;

    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;
    private HeaderHelper headerHelper;

    private ArrayList<Video> mItems = new ArrayList<>();
    private User mUser;

    /**
     * Page number sent with each load; forceRefresh sets it back to 1, and onLoad replaces it with
     * the "page" value from the response.
     */
    private int mPage = 1;

    /**
     * Set by doLoadMore and cleared in onLoad's onFinished, so only one page request is in flight
     * at a time.
     */
    private boolean onLoading = false;
    /**
     * Becomes false when a feed response has an empty or missing "feeds" list, which stops
     * scroll-triggered loading until the next response that has items.
     */
    private boolean hasMore = true;

    /**
     * Cursor for paging: the id of the last video in mItems, or 0 to mean a first page that
     * replaces the list.
     */
    private long mLast = 0;
    /**
     * Scroll distance at which the header starts fading in; initData sets it to half a 48dp row
     * above mHeaderViewVisibleHeight.
     */
    private int mHeaderAvatarBottom = 0;
    private int mHeaderViewVisibleHeight = 0;

    /**
     * Running total of vertical scroll, summed from each onScrolled dy and compared with the two
     * header bounds above.
     */
    private int mTotalDy = 0;
    private Handler mHandler = new Handler();
    /**
     * First entry of the "stream" list from the profile query. It is put at mItems index 0 only
     * when shouldAddLivingVideo holds, which shifts every other video down one index.
     */
    private Video mLivingVideo = null;
    private boolean mPaused; //是否在onPause()之后

    /**
     * Stores the user under the "user" key; onCreate reads it back from the arguments.
     */
    public static UserPageFragment newInstance(User user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        UserPageFragment fragment = new UserPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mUser stays null, and most methods here then dereference it.
        if (getArguments() != null)
            mUser = (User) getArguments().getSerializable("user");
        // The helper's state is read from the saved bundle here and written back in
        // onSaveInstanceState; its captured uri is later used for the camera result.
        headerHelper = new HeaderHelper(getActivity(), savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        headerHelper.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_userpage;
    }

    @Override
    protected void initView() {
        mContainer = findViewById(R.id.dynamic_adjust_position_contain);

        mHeaderBackground = findViewById(R.id.header_background);

        mHeaderTitle = (TextView) findViewById(R.id.tv_title);
        // Only acts when AppHelper.isFastDoubleClick reports a quick repeat, so a double tap on
        // the title scrolls back to the top.
        mHeaderTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppHelper.isFastDoubleClick()) {
                    scrollToTop();
                }
            }
        });

        mHeaderTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppServices.copyToClipboard(getActivity(), mHeaderTitle.getText().toString());
                return true;
            }
        });

        divider = findViewById(R.id.divider);
        ivSetting = (ImageView) findViewById(R.id.ic_setting);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);

        // Starts with the white icon because the header is transparent at scroll position zero;
        // the scroll listener swaps to the dark icon once the header is fully opaque.
        ivSetting.setVisibility(View.VISIBLE);
        ivSetting.setImageResource(R.drawable.ic_more_white);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMenuView();
            }
        });

        //下拉上啦刷新
        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher);

        //列表View
        mRecyclerView = (ParallaxRecyclerView) findViewById(R.id.recyclerview);

        //底部操作栏，关注
        mActionLL = (LinearLayout) findViewById(R.id.ll_action);
        mActionTV = (TextView) findViewById(R.id.btn_action);
        mEditIcon = (ImageView) findViewById(R.id.iv_icon);
    }

    @Override
    protected void initData() {
        final int itemHeight = DisplayUtils.dp2Px(48);
        // The header height is derived from the screen width. For example, a 1080px wide screen
        // gives (int)(1080 / 1.1392405) = 948px, and a transparent status bar takes its height off
        // that.
        mHeaderViewVisibleHeight = (int) (DisplayUtils.getScreenWidth() / 1.1392405f);
        if (AppServices.isSupportForTransparentStatusBar()) {
            int statusBarHeight = DisplayUtils.getStatusBarHeight();
            mHeaderViewVisibleHeight -= statusBarHeight;
            // Under a transparent status bar, the header background view is made as tall as the
            // status bar.
            mHeaderBackground.getLayoutParams().height = statusBarHeight;
        }
        // With 948px visible and a 48dp row of 144px, mHeaderAvatarBottom = 948 - 72 = 876, which
        // is where the fade starts.
        mHeaderAvatarBottom = mHeaderViewVisibleHeight - itemHeight / 2;

        // A pull at the bottom of the refresh layout asks for the next page; while a page is
        // loading the pull does nothing, and doLoadMore clears the spinner itself when no load is
        // needed.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {
            @Override
            public void onRefresh() {
                if (!onLoading) {
                    doLoadMore();
                }
            }
        });

        // The recycler view's own refresh gesture reloads everything, unless the adapter's
        // progress bar is already showing a refresh.
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mAdapter.isShowingProgressBar()) {
                    forceRefresh();
                }
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Adapter position 0 spans both columns; each video takes one.
                return i == 0 ? 2 : 1;
            }
        });


        mAdapter = new UserVideoAdapter(mItems, mUser, getActivity(), headerHelper);
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AppHelper.isFastDoubleClick()) {
                    return;
                }

                // Converts the adapter position to an mItems index by removing the header offset.
                int realPosition = position - 1;
                if (realPosition < mItems.size()) {
                    // With no live stream at index 0, the whole list is handed to the shared cache
                    // so the video screen can page through the same items.
                    if (!shouldAddLivingVideo()) {
                        AppController.getInstance().setTempCachedFeeds(mItems);
                    } else {
                        // Index 0 is the live stream, so it opens the live screen under
                        // REQUEST_LIVE instead of the video pager.
                        if (realPosition == 0) {
                            AppServices.getInstance().getUserInfoProvider().toLive(getActivity(), mLivingVideo, "personallist", position, REQUEST_LIVE);
                            return;
                        } else {
                            // The live entry is dropped from a copy of the list and the index is
                            // shifted to match. For example, adapter position 3 gives index 2,
                            // which becomes 1 in the cached list.
                            List<Video> cachedList = new ArrayList<>(mItems);
                            cachedList.remove(0);
                            AppController.getInstance().setTempCachedFeeds(cachedList);
                            realPosition -= 1;
                        }
                    }

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserVideoActivity.class);
                    intent.putExtra("userId", mUser.getPlatformId());
                    // Passes the current page and index so the video screen can continue from
                    // where this grid stopped; its result comes back under request code 1004.
                    intent.putExtra("page", mPage);
                    intent.putExtra("position", realPosition);
                    AppHelper.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DisplayUtils.dp2Px(2), false));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Each downward scroll offers a page load while no load is running and the last
                // response had items; doLoadMore decides whether the end is near enough.
                if (!onLoading && hasMore) {
                    if (dy > 0) {
                        doLoadMore();
                    }
                }

                mTotalDy += dy;
                // Between mHeaderAvatarBottom and mHeaderViewVisibleHeight the alpha rises
                // linearly from 0 to 1; past the visible height it stays at 1.
                if (mTotalDy > mHeaderAvatarBottom) {
                    float alpha = 1.0f;

                    if (mTotalDy < mHeaderViewVisibleHeight) {
                        // With bounds 876 and 948, a total scroll of 912 gives (912 - 876) / 72 =
                        // 0.5.
                        alpha = (float) (mTotalDy - mHeaderAvatarBottom) / (mHeaderViewVisibleHeight - mHeaderAvatarBottom);
                    }

                    // The icons switch to the dark set only on the change into full opacity. The
                    // title's previous alpha is compared before it is overwritten below, so the
                    // switch happens once per crossing.
                    if (mHeaderTitle.getAlpha() != alpha && alpha == 1.0f) {
                        ivSetting.setImageResource(R.drawable.ic_more);
                        ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_black_normal);
                    }

                    mHeaderBackground.setAlpha(alpha);
                    mHeaderTitle.setAlpha(alpha);
                    divider.setAlpha(alpha);
                } else {
                    // At or above the fade start, the header returns to fully transparent with the
                    // white icons.
                    resetHeader();
                }
            }
        });
        AppServices.weakenRecyclerViewAnimations(mRecyclerView);
        // Starts the first load as soon as the views are set up.
        forceRefresh();
    }

    private void resetHeader() {
        // The title's alpha shows whether the dark icons were in use, so the white ones are
        // restored only when something was faded in.
        if (mHeaderTitle.getAlpha() != 0) {
            ivSetting.setImageResource(R.drawable.ic_more_white);
            ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_white_normal);
        }

        mHeaderBackground.setAlpha(0f);
        mHeaderTitle.setAlpha(0f);
        divider.setAlpha(0f);
    }

    /**
     * Returns early when the activity is missing or finishing, because the views and the activity
     * cast below depend on it.
     */
    private void setFollowButton() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Own profiles hide the follow bar; other profiles show it with a followed or not-followed
        // label, color and icon.
        if (mUser.isMe()) {
            mActionLL.setVisibility(View.GONE);
        } else {
            mActionLL.setVisibility(View.VISIBLE);
            //判断是否已经关注过
            if (mUser.isFollow()) {
                mActionTV.setText(AppServices.getInstance().getAppContext().getString(R.string.user_has_followed));
                mActionTV.setTextColor(AppServices.getInstance().getAppContext().getResources().getColor(R.color.gray));
                mEditIcon.setImageResource(R.drawable.ic_user_followed);
            } else {
                mActionTV.setText(AppServices.getInstance().getAppContext().getString(R.string.user_follow));
                mActionTV.setTextColor(AppServices.getInstance().getAppContext().getResources().getColor(R.color.yellow_FCBD13));
                mEditIcon.setImageResource(R.drawable.ic_user_follow);
            }
            mActionLL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Without login, the pending follow is remembered and the login screen is
                    // opened under request code 1001; onActivityResult then runs
                    // doActionAfterLogin.
                    if (!AppHelper.isLogin()) {
                        actionBeforeLogin = ACTION_FOLLOW;
                        //到登录
                        AppHelper.toLogin(getActivity(), 1001);
                    } else {
                        actionBeforeLogin = ACTION_NONE;
                        // Unfollowing needs a confirm dialog first; following is sent at once.
                        if (mUser.isFollow()) {
                            showConfirmUnfollowUserDialog();
                        } else {
                            requestFollow();
                        }
                    }
                }

            });
            // Copies the profile's follow flag onto the author of each loaded video, so the list
            // matches the button.
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).author.is_follow = mUser.is_follow;
            }
        }
    }

    private void showConfirmUnfollowUserDialog() {
        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(R.style.SimpleDialog) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // requestFollow picks the unfollow endpoint from the current follow flag, so
                // confirming here sends an unfollow.
                requestFollow();
            }
        };
        dialogBuilder.message(getString(R.string.user_unfollow_hint))
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));
        AppServices.showDialogFragment((BaseActivity) getActivity(), dialogBuilder);
    }

    //用户关注或者反关注
    private void requestFollow() {
        final String finalUrl;
        // The endpoint is chosen from the state before the optimistic flip at the end of this
        // method; finalUrl is captured so getParams can pick the matching parameter names.
        if (mUser.isFollow()) {
            finalUrl = ApiUrls.USER_UNFOLLOW_NEW;
        } else {
            finalUrl = ApiUrls.USER_FOLLOW_NEW;
        }

        String url = finalUrl;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (finalUrl.equals(ApiUrls.USER_FOLLOW_NEW)) {
                    params.put("f_source", "" + mUser.getOrigin());
                    params.put("f_uid", "" + mUser.getOriginId());
                } else {
                    params.put("unf_source", "" + mUser.getOrigin());
                    params.put("unf_uid", "" + mUser.getOriginId());
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // By now is_follow has already been flipped, so true means a follow just succeeded
                // and the follower count goes up by one; false means an unfollow and the count
                // goes down.
                if (mUser.isFollow()) {
                    mUser.followed_count += 1;
                } else {
                    mUser.followed_count -= 1;
                }

                updateUserContentUI();

                Intent data = new Intent();
                data.putExtra("is_follow", mUser.is_follow);
                // Returns the new follow flag as the activity result for the screen that opened
                // this profile.
                getActivity().setResult(BaseActivity.RESULT_OK, data);
                AppController.getInstance().updateFollowCache(mUser);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Reverses the optimistic flip made below, and onFinished then redraws the button
                // from the restored flag.
                mUser.is_follow = !mUser.is_follow;
            }

            @Override
            public void onFinished() {
                super.onFinished();
                setFollowButton();
            }
        });
        // Runs right after the request is queued: the flag is flipped and the button redrawn
        // before the server answers, and the callbacks above confirm or reverse it.
        mUser.is_follow = !mUser.is_follow;
        setFollowButton();
    }

    private void showMenuView() {
        // The popup is built once and reused; its label is set from the profile state at that time
        // and later changed by doBlacklist.
        if (mPopupWindow == null) {
            View contentView = View.inflate(getContext(), R.layout.popup_window_user_page, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            tvBlacklist = (TextView) contentView.findViewById(R.id.tv_blacklist);
            if (mUser.isMe()) {
                tvBlacklist.setText(getString(R.string.user_edit));
            } else {
                // For other users the single menu entry either adds to or removes from the
                // blacklist, depending on is_block.
                tvBlacklist.setText(mUser.is_block ? R.string.blacklist_delete : R.string.blacklist_add);
            }
            tvBlacklist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mPopupWindow.dismiss();
                    if (mUser.isMe()) {
                        toEdit();
                    } else if (tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add))) {
                        showConfirmAddToBlacklistDialog();
                    } else {
                        doBlacklist();
                    }
                }
            });

            // The content view has to take focus, or the key listener below would receive no key
            // events while the popup is open.
            mPopupWindow.getContentView().setFocusableInTouchMode(true);
            mPopupWindow.getContentView().setFocusable(true);
            mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // A key-down with code 82 and no repeat closes the open popup and consumes the
                    // event; onKeyDown opens the popup for the same code.
                    if (keyCode == 82 && keyEvent.getRepeatCount() == 0 && keyEvent.getAction() == 0) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        showPopupWindow();
    }

    private void toEdit() {
        Intent intent = new Intent();
        intent.setClass(getContext(), EditActivity.class);
        intent.putExtra("user", mUser);
        // Started through the activity under REQUEST_EDIT, and the edited user arrives as the
        // "user" extra in onActivityResult.
        getActivity().startActivityForResult(intent, REQUEST_EDIT);
    }

    private void showConfirmAddToBlacklistDialog() {
        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(R.style.SimpleDialog) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                doBlacklist();
            }
        };
        dialogBuilder.message(getString(R.string.blacklist_delete_hint))
                .positiveAction(getString(R.string.blacklist_add))
                .negativeAction(getString(R.string.setting_cancel));
        AppServices.showDialogFragment((BaseActivity) getActivity(), dialogBuilder);
    }

    private void doBlacklist() {
        // Whether to add or remove is read from the popup label, so the label must match the
        // server state for the right endpoint to be called.
        final boolean addToBlacklist = tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add));
        String url;
        if (addToBlacklist) {
            url = String.format(ApiUrls.BLACKLIST_ADD, mUser.id);
        } else {
            url = String.format(ApiUrls.BLACKLIST_DELETE, mUser.id);
        }

        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public void onPreExecute() {
                // The progress dialog is only shown and hidden while the activity exists and is
                // not finishing.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (addToBlacklist) {
                        activity.showSavingDialog(R.string.blacklist_add_processing);
                    } else {
                        activity.showSavingDialog(R.string.blacklist_delete_processing);
                    }
                }
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("f_source", "" + mUser.getOrigin());
                params.put("f_uid", "" + mUser.getOriginId());
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                // A successful add also marks the user as not followed, updates the follow cache
                // and redraws the follow button; a removal only flips the label back.
                if (addToBlacklist) {
                    ToastUtils.Short(R.string.blacklist_add_success);
                    tvBlacklist.setText(R.string.blacklist_delete);
                    mUser.is_follow = false;
                    updateFollowCache();
                    setFollowButton();
                } else {
                    ToastUtils.Short(R.string.blacklist_delete_success);
                    tvBlacklist.setText(R.string.blacklist_add);
                }
            }

            @Override
            public void onFinished() {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.hideSavingDialog();
                }
            }
        });
    }

    /**
     * Resets the header at once, because the smooth scroll does not pass through the running total
     * kept by the scroll listener.
     */
    private void scrollToTop() {
        resetHeader();
        // When the grid is deep in the list it first jumps to position 12, so the smooth scroll
        // only animates the last stretch.
        if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > 12) {
            mRecyclerView.scrollToPosition(12);
        }
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Frees the cached thumbnail of each loaded video at the same 180x320 size used by COVER_WIDTH
     * and COVER_HEIGHT.
     */
    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            AppHelper.releaseFrescoCache(AppHelper.getVideoThumbnail(mItems.get(i).getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        }
    }

    private void forceRefresh() {
        // Posted to the refresh layout, so it runs on the UI thread after any pending layout pass.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.showProgressBar();
                ivSetting.setVisibility(View.GONE);

                // Resetting the cursor to 0 and the page to 1 makes the next feed response replace
                // the list rather than append to it.
                mLast = 0;
                mPage = 1;
                //加载个人信息
                loadUserData();
            }
        });


    }

    /**
     * Second step of a refresh. It replaces mItems with the live stream, if any, and the first
     * "feeds" page, takes pic_count from the response's user object, and caches the raw response
     * for the user's own profile.
     */
    private void loadVideoData() {
        String url = String.format(ApiUrls.USER_INFO, mUser.getPlatformId());
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The list is cleared without an adapter notification; updateUserContentUI below
                // calls notifyDataSetChanged once the new items are in place.
                mItems.clear();
                List<Video> livingVideoList = response.getListResponse("stream", new TypeToken<List<Video>>() {
                });
                if (livingVideoList != null && !livingVideoList.isEmpty()) {
                    mLivingVideo = livingVideoList.get(0);
                    // The live entry is added before the feeds, so when present it always sits at
                    // index 0.
                    addLivingVideo();
                } else {
                    mLivingVideo = null;
                }

                List<Video> videoList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = videoList != null && !videoList.isEmpty();
                if (hasMore) {
                    mItems.addAll(videoList);
                }

                // optJSONObject returns null when "user" is absent, and optInt is then called on
                // that result.
                mUser.pic_count = response.parent.optJSONObject("user").optInt("pic_count");

                updateUserContentUI();
                if (mUser.isMe()) {
                    AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, response.response);
                    AccountManager.getInstance().setUser(mUser);
                }
                tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFinished() {
                // Runs on success and on failure, so the progress bar is always taken down and the
                // menu icon that forceRefresh hid comes back.
                mAdapter.hideProgressBar();
                ivSetting.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * First step of a refresh. It shows cached videos first, then copies the profile fields from
     * the query response into mUser and only then starts loadVideoData, so the video load always
     * runs after the profile is filled.
     */
    private void loadUserData() {
        loadCachedVideo();
        String url = String.format(ApiUrls.USER_QUERY);
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("query_source", Long.toString(mUser.getOrigin()));
                params.put("query_source_id", Long.toString(mUser.getOriginId()));
                return params;
            }

            @Override
            public void onSuccess(JSONObject parent) {
                mUser.headurl = parent.optString("avatar");
                mUser.follow_count = parent.optInt("follow_count");
                mUser.followed_count = parent.optInt("followed_count");
                mUser.intro = parent.optString("intro");
                mUser.is_follow = parent.optBoolean("is_follow");
                mUser.level = parent.optInt("level");
                mUser.like_count = parent.optInt("like_count");
                mUser.name = parent.optString("name");
                mUser.coupon_receive = parent.optLong("receive_total");
                mUser.coupon_send = parent.optLong("send_total");
                mUser.origin_id = parent.optLong("origin_id");
                mUser.origin = parent.optLong("origin");
                mUser.nick_id = parent.optLong("nick_id");
                mUser.is_block = parent.optBoolean("is_block");
                // A missing "family_info" clears any family data left from an earlier load.
                JSONObject family = parent.optJSONObject("family_info");
                if (family != null) {
                    mUser.family_info = new FamilyInfo();
                    mUser.family_info.fid = family.optLong("fid");
                    mUser.family_info.n = family.optString("n");
                    mUser.family_info.b = family.optString("b");
                    mUser.family_info.c = family.optInt("c");
                    mUser.family_info.fl = family.optInt("fl");
                } else {
                    mUser.family_info = null;
                }

                // "t" holds URL templates and "cr" holds coupon records. Records are rebuilt only
                // when "t" is present; otherwise the old list is kept.
                JSONObject t = parent.optJSONObject("t");
                JSONArray cr = parent.optJSONArray("cr");
                if (t != null) {
                    String aTemplate = t.optString("a");
                    String gTemplate = t.optString("g");
                    if (mUser.coupon_record != null) {
                        mUser.coupon_record.clear();
                    }

                    try {
                        // cr comes from optJSONArray and can be null while t is present.
                        for (int i = 0; cr != null && i < cr.length(); i++) {
                            JSONObject obj = cr.getJSONObject(i);
                            User.CouponRecord record = new User.CouponRecord();
                            String avatar = obj.optString("a");
                            String gift = obj.optString("g");
                            // The "$" in a template is replaced by the record value, for example a
                            // template "p/$.jpg" with "x1" gives "p/x1.jpg". The avatar template
                            // wins over the gift template, and with neither the record has no
                            // avatar.
                            if (!avatar.isEmpty() && !aTemplate.isEmpty()) {
                                record.avatar = aTemplate.replace("$", avatar);
                            } else if (!gift.isEmpty() && !gTemplate.isEmpty()) {
                                record.avatar = gTemplate.replace("$", gift);
                            }
                            record.coupon = obj.optLong("c");
                            record.id = obj.optLong("b");
                            record.origin = obj.optInt("s");
                            record.origin_id = obj.optLong("p");
                            record.rank = obj.optInt("r");

                            if (mUser.coupon_record == null) {
                                mUser.coupon_record = new ArrayList<>();
                            }
                            mUser.coupon_record.add(record);
                        }
                    } catch (JSONException e) {
                        ToastUtils.Long("Json 解析错误");
                    }
                }

                // A followed user is written to the follow cache, and updateFollowCache also
                // lowers the account's own follow count by one.
                if (mUser.is_follow) {
                    //更新关注缓存
                    updateFollowCache();
                }

                updateUserContentUI();
                loadVideoData();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                mAdapter.hideProgressBar();
                ivSetting.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run right after mItems is cleared so the live stream lands at index 0, which the click
     * handler and onActivityResult rely on.
     */
    private void addLivingVideo() {
        if (shouldAddLivingVideo()) {
            mItems.add(mLivingVideo);
        }
    }

    private boolean shouldAddLivingVideo() {
        // A live stream is only listed when it has an author and that author is not the signed-in
        // user.
        return mLivingVideo != null && mLivingVideo.author != null && !mLivingVideo.author.isMe();
    }

    /**
     * 在关注/取消关注之后更新关注缓存和我的关注数目
     */
    private void updateFollowCache() {
        AppController.getInstance().updateFollowCache(mUser);

        User me = AccountManager.getInstance().getUser();
        if (me != null) {
            // The count is lowered by one on every call, both for a follow found during a refresh
            // and after being blacklisted.
            me.follow_count -= 1;
            AccountManager.getInstance().setUser(me);
        }
    }

    /**
     * Loads the next page when the visible window reaches within two items of the end. For
     * example, 6 children from first position 10 with 18 items gives 16 >= 16, so a load starts.
     */
    private void doLoadMore() {
        int currentCount = mGridLayoutManager.getChildCount();
        int totalCount = mGridLayoutManager.getItemCount();
        int firstVisiblePosition = mGridLayoutManager.findFirstVisibleItemPosition();
        int threshold = 2;

        //只剩2项以内时加载更多
        if ((currentCount + firstVisiblePosition) >= (totalCount - threshold)) {
            onLoading = true;
            // The last video's id becomes the cursor; with an empty list it is 0, and onLoad then
            // treats the response as a first page.
            mLast = getLastArticleTimestamp();
            onLoad();
        } else {
            // Not near the end, so the bottom spinner from a pull is simply cleared.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches a feed page using last_id and page. A cursor of 0 means a first page, which rebuilds
     * the list; otherwise new videos are appended through addArticle.
     */
    private void onLoad() {
        String url = String.format(ApiUrls.USER_VIDEO, mUser.getPlatformId());
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> datas = new HashMap<String, String>();
                datas.put("last_id", mLast + "");
                datas.put("page", mPage + "");
                return datas;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A cursor of 0 means the list is being rebuilt: it is cleared, the live stream is
                // put back at index 0 and, on the own profile, the response replaces the cached
                // first page.
                if (mLast == 0) {
                    mItems.clear();

                    addLivingVideo();
                    mAdapter.notifyDataSetChanged();

                    if (mUser.isMe()) {
                        AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, response.response);
                    }
                }

                mPage = response.parent.optInt("page");
                List<Video> articles = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = articles != null && !articles.isEmpty();
                if (hasMore) {
                    addArticle(articles);
                } else {
                    // "No more content" is only toasted when the user pulled the bottom spinner,
                    // not on loads triggered by scrolling.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
            }

            @Override
            public void onFinished() {
                // Clears the in-flight flag on every outcome so later scrolls can load again.
                onLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Videos already in mItems are skipped. For example, 10 existing items and 4 new ones notify
     * adapter positions 11 to 14.
     */
    private synchronized void addArticle(List<Video> articles) {
        int count = 0;
        int previousCount = mItems.size();
        for (Video article : articles) {
            if (!mItems.contains(article)) {
                mItems.add(article);
                count++;
            }
        }
        // Adapter positions are offset by the header, so the range starts one after the mItems
        // index.
        mAdapter.notifyItemRangeInserted(previousCount + 1, count);
    }

    private void setUserName() {
        mHeaderTitle.setText(mUser.name);
    }

    /**
     * Returns the last item's id, or 0 when the list is empty or that id is not positive.
     */
    private long getLastArticleTimestamp() {
        if (mItems != null && mItems.size() > 0) {
            Video article = mItems.get(mItems.size() - 1);
            if (article != null && article.id > 0) {
                return article.id;
            }
        }
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A changed user from the edit screen replaces mUser; with no user extra, only the UI is
        // refreshed.
        if (requestCode == REQUEST_EDIT && resultCode == BaseActivity.RESULT_OK && data != null) {
            User updateUser = (User) data.getSerializableExtra("user");
            if (updateUser != null) {
                mUser = updateUser;
            }
            updateUserContentUI();
        } else if (requestCode == 1001 && resultCode == BaseActivity.RESULT_OK) {
            if (mUser.isMe()) {
                updateUserContentUI();
            } else {
                doActionAfterLogin();
            }
        } else if (requestCode == 1004) {
            // The video pager reported back: if the item last read there is off screen, the cached
            // list is reloaded and the grid jumps to it. For example, read index 5 with a live
            // stream maps to adapter position 5 + 1 + 1 = 7.
            if (resultCode == 1006) {
                if (!isVisibleToUser()) return;

                int firstPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + firstPosition + ", lastItemPosition: " + lastPosition + ", cachePosition: " + cachePosition);
                int newPosition = cachePosition + 1 + (shouldAddLivingVideo() ? 1 : 0);
                if (newPosition < firstPosition || newPosition > lastPosition) {
                    // The live stream is put back at index 0 before the cached videos, matching
                    // the offset used in newPosition.
                    ArrayList<Video> videoFromCache = AppController.getInstance().getTempCachedFeeds();
                    if (videoFromCache != null) {
                        mItems.clear();
                        addLivingVideo();
                        mItems.addAll(videoFromCache);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(newPosition);
                    // A second notification is posted to run after the scroll has been queued, so
                    // the rows at the new position are bound again.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // A video was deleted on the pager screen: it is removed from the grid at its adapter
            // position (index + 1), the empty hint is updated, and it is also removed from the
            // cached feed.
            if (resultCode == 1005 && data != null) {
                Video tempe = (Video) data.getSerializableExtra("deleteArticle");
                updateUserContentUI();
                int position = mItems.indexOf(tempe);
                if (position != -1) {
                    mItems.remove(position);
                    mAdapter.notifyItemRemoved(position + 1);
                    mAdapter.notifyItemRangeChanged(position + 1, mAdapter.getItemCount());
                    tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
                deleteCachedArticle(tempe);
            }
        } else if (requestCode == REQUEST_LIVE && resultCode == BaseActivity.RESULT_OK && data != null) {
            String liveStreamId = data.getStringExtra("liveStreamId");
            // A missing "liveStatus" extra gives -1, which takes the else branch and only updates
            // the follow flag.
            long liveStatus = data.getIntExtra("liveStatus", -1);
            if (TextUtils.isEmpty(liveStreamId)) {
                return;
            }

            // Status 0 removes the first video whose stream id matches; any other status copies
            // the returned follow flag onto that video's author, keeping the old flag when the
            // extra is absent.
            if (liveStatus == 0) {
                for (int i = 0; i < mItems.size(); i++) {
                    Video video = mItems.get(i);
                    if (video != null && liveStreamId.equals(video.stream_id)) {
                        mItems.remove(i);
                        // As in the deletion case above, adapter positions are one ahead of the
                        // list index because of the header.
                        mAdapter.notifyItemRemoved(i + 1);
                        mAdapter.notifyItemRangeChanged(i + 1, mAdapter.getItemCount());
                        return;
                    }
                }
            } else {
                for (int i = 0; i < mItems.size(); i++) {
                    Video video = mItems.get(i);
                    if (video != null && liveStreamId.equals(video.stream_id)) {
                        video.author.is_follow = data.getBooleanExtra("isFollowLiveUser", video.author.is_follow);
                        return;
                    }
                }
            }
        } else if (requestCode == 1 && resultCode == BaseActivity.RESULT_OK) {
            // Request code 1 carries a picked image uri in the result data, and the image goes to
            // cropping; with no uri a toast says no image was chosen.
            if (data != null && data.getData() != null) {
                beginCrop(data.getData());
            } else {
                ToastUtils.Short(getString(R.string.user_image_empty));
            }
        } else if (requestCode == 0 && resultCode == BaseActivity.RESULT_OK) {
            // Request code 0 has no uri in its result, so the uri recorded by headerHelper is
            // cropped instead.
            beginCrop(headerHelper.getCapturedUri());
        } else if (requestCode == 6709 && resultCode == BaseActivity.RESULT_OK) {
            // The cropped file's path is kept in mSettedAvatarLocalPath because the upload step
            // reads it from there after the token request returns.
            if (Crop.getOutput(data) == null) {
                return;
            }
            String picPath = Crop.getOutput(data).getPath();
            if (!TextUtils.isEmpty(picPath)) {
                mSettedAvatarLocalPath = picPath;
                submitAvatar(mSettedAvatarLocalPath);
            }
        }
    }

    private void beginCrop(Uri source) {
        // The timestamp makes each crop target a new file in the cache directory; any existing
        // file with that name is deleted first.
        File dest = new File(getActivity().getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (dest.exists()) {
            dest.delete();
        }
        // The crop is forced square and limited to 640x640, and its result returns to the
        // activity's onActivityResult.
        Crop.of(source, Uri.fromFile(dest)).asSquare().withMaxSize(640, 640)
                .start(getActivity());
    }

    public void doActionAfterLogin() {
        if (actionBeforeLogin == ACTION_FOLLOW) {
            requestFollow();
        }
    }

    private void deleteCachedArticle(Video tempe) {
        // Removes the deleted video from the cached own-profile feed and writes the cache back as
        // JSON, so the next cached load does not show it.
        FeedResponse feedResponse = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);
        if (feedResponse != null && feedResponse.feeds != null && feedResponse.feeds.size() > 0) {
            int temPosition = feedResponse.feeds.indexOf(tempe);
            if (temPosition != -1) {
                feedResponse.feeds.remove(temPosition);
                AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, AppController.toJson(feedResponse));
            }
        }
    }

    /**
     * Single redraw point for profile data: it updates the title and follow bar, then hands mUser
     * to the adapter and rebinds every row.
     */
    private void updateUserContentUI() {
        setUserName();
        setFollowButton();
        if (mAdapter != null) {
            mAdapter.setUserData(mUser);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Follow changes made on other screens are applied before the redraw.
        restoreFollowStatus();
        updateUserContentUI();
    }

    public void onWindowFocused() {
        // The parallax image is attached once, and only after the adapter has created the header
        // image view.
        if (mAdapter.getParallaxImageView() != null && !mRecyclerView.hasSetParallaxImageView()) {
            mRecyclerView.setImageViewToParallax(mAdapter.getParallaxImageView());
            //设置视差滚动比例
            mRecyclerView.setViewsBounds(1.75);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //当Paused时置为true
        mPaused = true;
    }

    /**
     * 加载缓存
     */
    private void loadCachedVideo() {
        // Cached videos are used only for the signed-in user's own profile, and only when the
        // first cached video's author id matches the account, so another account's cache is never
        // shown.
        if (mUser != null && mUser.isMe()) {
            FeedResponse response = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);

            if (response != null && response.feeds != null && response.feeds.size() > 0) {
                Video firstVideo = response.feeds.get(0);
                if (firstVideo != null && firstVideo.author != null && firstVideo.author.id == AccountManager.getInstance().getUserId()) {
                    mItems.clear();
                    mItems.addAll(response.feeds);
                    mAdapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private boolean isVisibleToUser() {
        return isVisible() && getUserVisibleHint();
    }

    /**
     * 更新关注状态
     */
    private void restoreFollowStatus() {
        // Only runs after at least one onPause, so the first resume uses the freshly loaded data
        // unchanged.
        if (mPaused) {
            if (mUser.isMe()) {
                User user = AccountManager.getInstance().getUser();
                if (user != null) {
                    mUser.follow_count = user.follow_count;
                }
            } else {
                // Another user's follow flag is taken from the shared follow cache keyed by
                // platform id. If it changed, the follower count moves to match; for example, a
                // follow dropped elsewhere lowers followed_count by one.
                Map<Long, Boolean> cache = AppController.getInstance().getFollowCache();
                if (cache.containsKey(mUser.getPlatformId())) {
                    boolean current = mUser.is_follow;
                    mUser.is_follow = cache.get(mUser.getPlatformId());
                    if (current != mUser.isFollow()) {
                        if (current) {
                            mUser.followed_count -= 1;
                        } else {
                            mUser.followed_count += 1;
                        }
                    }
                }
            }
        }
    }

    //处理菜单事件
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 82 with no repeat opens the menu popup, once showMenuView has built it.
        if (i == 82 && keyEvent.getRepeatCount() == 0) {
            showPopupWindow();
            return true;
        }
        return false;
    }

    private void showPopupWindow() {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            if (!AppServices.isSupportForTransparentStatusBar()) {
                DisplayUtils.getStatusBarHeight();
            }
            // The vertical offset of minus the icon height places the popup over the icon rather
            // than below it.
            mPopupWindow.showAsDropDown(ivSetting, 0, -ivSetting.getHeight());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Thumbnails are released when the fragment is destroyed, using the same cover size as
        // when they were requested.
        deleteThumbnailCache();
    }

    public static final String USER_VIDEO_CACHE_KEY = "user_video_cache";
    protected String mSettedAvatarLocalPath = null;
    private int actionBeforeLogin = ACTION_NONE;
    /**
     * Size used to build the thumbnail request when releasing cached covers: 180 by 320 pixels.
     */
    private int COVER_WIDTH = 45 * 4, COVER_HEIGHT = 80 * 4;

    /**
     * Starts the avatar upload chain of token request, then file upload, then profile update; the
     * file path is read later from mSettedAvatarLocalPath.
     */
    public void submitAvatar(String sourfile) {
        // get upload token
        obtainUploadToken();
    }

    public void obtainUploadToken() {
        ((BaseActivity) getActivity()).showSavingDialog(getString(R.string.user_avatar_uploading));
        // The saving dialog shown above stays up until the upload listener hides it, or until this
        // request fails.
        HttpClient.getInstance().post(ApiUrls.UPLOAD_HEAD_TOKEN, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                String token = response.getSimpleDataStr("token");
                String key = response.getSimpleDataStr("key");
                // The token and key from the response are passed with the saved local path; with
                // an empty token nothing is uploaded.
                if (!TextUtils.isEmpty(token)) {
                    uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.hideSavingDialog();
                    activity.showSnackbar(errMsg);
                }
            }
        }, "getUploadToken", true);
    }

    public void uploadAvatarToQiniu(final String path, String key, String token) {

        Map<String, String> qiniuParams = new HashMap<String, String>();
        // Extra upload fields give the profile's platform id and the account's login token.
        qiniuParams.put("user_id", Long.toString(mUser.getPlatformId()));
        qiniuParams.put("token", AccountManager.getInstance().getToken());

        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String content, double percent) {

            }

            @Override
            public void uploadStat(final String url, boolean isSuc, String msg,
                                   JSONObject data) {
                // The upload can finish after the screen has closed, so the listener gives up if
                // the activity is missing or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideSavingDialog();
                if (!isSuc) {
                    ToastUtils.Short(msg);
                    return;
                }

                ((BaseActivity) getActivity()).showSnackbar(getString(R.string.user_avatar_upload_success));
                // The returned url becomes the profile avatar and is saved both in the account and
                // in the login data.
                mUser.headurl = url;
                updateCachedUser();

                // 显示设置的图片
                final SimpleDraweeView mAvatar = (SimpleDraweeView) mAdapter.getParallaxImageView();
                // The local file is shown in the header avatar after a 500ms delay instead of
                // loading the remote url.
                mAvatar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageURI(Uri.parse("file://" + path));
                    }
                }, 500);
            }

        });

        upload.uploadFile(path, key, token, qiniuParams);
    }

    private void updateCachedUser() {
        AccountManager.getInstance().setUser(mUser);
        LoginData.updateLoginData(mUser);
    }

}

/*
 * Shows the comment thread of a video passed in through the "article" intent extra and lets the
 * user read, post, reply to, report and delete comments. Comments are loaded page by page: mLast
 * holds the id of the last loaded comment and goes to the server as last_id, and 0 means the first
 * page, which replaces the list and refreshes the video's totals. Replies are aimed through
 * mRefComment and mReplyTo, and unsent text is kept in mDrafts under the reply target's name, or
 * under DRAFT for a top-level comment. Posting, reporting and deleting update mComments and the
 * adapter in place, and every exit path goes through onBackPressed, which hands the updated
 * comment and vote counts back to the caller.
 */
package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseBlurActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.MaxLengthFilter;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.CommentAdapter;
import qsbk.app.remix.ui.widget.CommentOperationDialog;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

/**
 * The activity is its own retry listener for the empty view and its own click listener for adapter
 * rows.
 */
public class CommentActivity extends BaseBlurActivity implements EmptyPlaceholderView.EmptyClickListener, CommentAdapter.OnItemClickListener {
    /**
     * Shared with CommentAdapter, which gets this list in its constructor, so every change here
     * must be followed by a notify call on the adapter.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    private RecyclerView mCommentList;
    private CommentAdapter mCommentAdapter;
    private EmptyPlaceholderView mEmpty;
    private Button mBtnSend;
    private RelativeLayout llComment;

    private CommonEditText mCommentET;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * True while a page request is running; the scroll and bottom-refresh listeners check it so
     * that only one page load is started at a time.
     */
    private boolean onLoading = false;
    /**
     * Cleared by an empty page or by any failed load, which stops scroll-triggered loading until a
     * later load returns comments.
     */
    private boolean hasMore = true;
    /**
     * Set when the current user wrote the video; authors get a reply/delete sheet on row tap
     * instead of a direct reply.
     */
    private boolean mIsAuthor = false;
    /**
     * Reply target: a non-null value makes the next post a reply and names the draft slot used by
     * addDraft and deleteDraft.
     */
    private User mReplyTo = null;
    private Comment mRefComment = null;
    /**
     * Draft key for a top-level comment, and the fallback hint in showInputBox when no name is
     * given.
     */
    private final String DRAFT = "draft";
    private GestureDetector mGestureDetector;
    private Video mVideo;
    private CommentOperationDialog mCommentOperationDialog;
    /**
     * Unsent text per reply target, keyed by the target's name or DRAFT, so switching between
     * replies keeps what was typed for each.
     */
    private Map<String, String> mDrafts = new HashMap<>();
    /**
     * Paging cursor sent as last_id; 0 asks for the first page and makes onLoad replace the list.
     */
    private long mLast = 0;
    private SlidrInterface slidrInterface;


    /**
     * Swiping the screen down from the top closes the comments through onBackPressed; the scrim is
     * fully transparent, so nothing darkens during the slide.
     */
    private SlidrConfig config = AppHelper.getSlidrConfigBuilder()
            .position(SlidrPosition.TOP)
            .sensitivity(1f)
            .scrimColor(0x00000000)
            .listener(new SlidrListener() {
                @Override
                public void onSlideStateChanged(int i) {

                }

                @Override
                public void onSlideChange(float v) {

                }

                @Override
                public void onSlideOpened() {

                }

                @Override
                public void onSlideClosed() {
                    onBackPressed();
                }
            })
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the slide-to-close behaviour; setSlidrConfig later locks or unlocks it
        // depending on the list's scroll position.
        slidrInterface = Slidr.attach(getActivity(), config);
        // A downward fling closes the screen as a second way out besides the slide.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                if (e1 != null && e2 != null) {
                    // Raw screen coordinates are compared, so the distance does not depend on
                    // which view got the touch; for example a fling from y 300 to y 550 gives 250,
                    // which is over 200 and closes the screen.
                    float y = e2.getRawY() - e1.getRawY();
                    if (y > 200) {
                        onBackPressed();
                        result = true;
                    } else {
                        result = super.onFling(e1, e2, velocityX, velocityY);
                    }
                }
                return result;
            }
        });
        // Posting defers the first page load until the current message finishes; mLast is still 0,
        // so this request replaces the placeholder rows.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only watches; the event is still passed to the default handling below.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * While the list can still scroll up, the slide is locked so a downward drag scrolls the list;
     * only at the very top does dragging down close the screen.
     */
    private void setSlidrConfig() {
        if (mCommentList.canScrollVertically(-1)) {
            slidrInterface.lock();
        } else {
            slidrInterface.unlock();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.comment));
        this.findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) this.findViewById(R.id.refresher);
        mCommentList = (RecyclerView) this.findViewById(R.id.recyclerview);
        mCommentET = (CommonEditText) this.findViewById(R.id.comment);
        // Input is capped at 120 characters, and MaxLengthFilter is given the comment_too_long
        // string to use.
        InputFilter[] filters = {new MaxLengthFilter(120, R.string.comment_too_long)};
        mCommentET.setFilters(filters);
        mBtnSend = (Button) this.findViewById(R.id.send);

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });
        // With a transparent status bar the content reaches under it, so the send button is pushed
        // down by the status bar height.
        if (AppServices.isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams) mBtnSend.getLayoutParams()).topMargin += DisplayUtils.getStatusBarHeight();
        }
        mEmpty = (EmptyPlaceholderView) this.findViewById(R.id.empty);
        llComment = (RelativeLayout) this.findViewById(R.id.ll_comment);
        AppServices.addSupportForTransparentStatusBar(findViewById(R.id.container));
        // Keeps the comment bar above the soft keyboard and the navigation bar by adjusting
        // llComment's bottom margin.
        KeyboardUtils.build().setOnKeyboadHiddenChangedListener(this, new KeyboardUtils.OnKeyboardChangedListener() {
            @Override
            public void onNavigationBarChanged(int navigationHeight) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llComment.getLayoutParams();
                // Adds the difference between the hidden navigation height and the previous
                // keyboard height to the current margin instead of setting an absolute value.
                layoutParams.bottomMargin += this.getNavigationHideHeight() - this.getPreviousKeyboardHeight();
                llComment.setLayoutParams(layoutParams);
            }

            @Override
            public void onSoftKeyboardHiddenChanged(int keyboardHeight, boolean hide) {
                DisplayUtils.setTransparentNavigationBar(getActivity(), hide);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llComment.getLayoutParams();
                // The margin is set outright to the reported keyboard height, so the bar sits
                // right on top of the keyboard when it is shown.
                layoutParams.bottomMargin = keyboardHeight;
                llComment.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mVideo = (Video) intent.getSerializableExtra("article");
        }
        // Without a video or its author nothing can be loaded or checked for ownership, so the
        // screen closes right away.
        if (mVideo == null || mVideo.author == null) {
            finish();
            return;
        }
        mIsAuthor = mVideo.author.isMe();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.BottomRefreshListener() {

            // Pulling up at the bottom asks for more without checking hasMore; doLoadMore still
            // checks how close the list is to its end.
            @Override
            public void onRefresh() {
                if (!onLoading) {
                    doLoadMore();
                }
            }
        });
        // show up to 10 placeholder items until the first page arrives
        int count = mVideo.comment_count < 10 ? mVideo.comment_count : 10;
        // Empty Comment objects stand in as placeholder rows; the first successful load clears
        // them because mLast is still 0 then. For example, comment_count 25 gives 10 rows and
        // comment_count 3 gives 3.
        for (int i = 0; i < count; i++) {
            mComments.add(new Comment());
        }
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCommentAdapter = new CommentAdapter(this, mVideo.author.id, mComments);
        mCommentAdapter.setOnItemClickLitener(this);
        mCommentList.setAdapter(mCommentAdapter);
        mCommentList.setHasFixedSize(true);
        mCommentList.setItemAnimator(new DefaultItemAnimator());
        mCommentList.setLayoutManager(mLinearLayoutManager);
        mCommentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll (dy > 0) can start a load, and only when no load is
                // running and the last page was not empty.
                if (!onLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The slide lock is updated once scrolling stops, when canScrollVertically gives a
                // settled answer.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) setSlidrConfig();
            }
        });
        mCommentET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The send button is shown only while the field holds text; comment() still checks
                // for whitespace-only input after trimming.
                mBtnSend.setVisibility(arg0.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mCommentET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Hides the empty view when the input gets focus so the "no comment" or error
                    // text does not sit behind the typing area.
                    mEmpty.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts the next page only near the end of the list; otherwise it just stops the bottom
     * refresh spinner.
     */
    private void doLoadMore() {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

        // The load starts when the last visible row is within three of the end. For example, with
        // 20 items, the first visible at 12 and 5 visible, 17 >= 17 triggers a load, while the
        // first visible at 10 gives 15 and does not.
        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 3) {
            // The id of the last loaded comment becomes the cursor, so the server returns the
            // comments after it.
            mLast = getLastCommentId();
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onLoad() {
        // Guards against the retry or the posted first load running after initData closed the
        // screen for lack of a video.
        if (mVideo == null) return;
        onLoading = true;
        String url = String.format(ApiUrls.COMMENTS, mVideo.id);
        HttpClient.getInstance().get(url, new RequestCallback() {

            @SuppressWarnings("serial")
            @Override
            public void onSuccess(ApiResponse response) {
                // A cursor of 0 marks the first page: the placeholder or stale rows are dropped
                // and the video's totals are replaced with the server's values.
                if (0 == mLast) {
                    mComments.clear();
                    mVideo.comment_count = Integer.parseInt(response.getSimpleDataStr("total"));
                    mVideo.vote_count = response.getSimpleDataInt("vote_count");
                }
                List comments = response.getListResponse("comments", new TypeToken<List<Comment>>() {
                });
                // An empty or missing page ends paging; the "no more" toast only appears when the
                // user pulled for more with the bottom refresh.
                hasMore = (comments != null && comments.size() > 0);
                if (hasMore) {
                    mComments.addAll(comments);
                } else if (mSwipeRefreshLayout.isRefreshing()) {
                    ToastUtils.Short(getString(R.string.no_more_content));
                }
                if (mCommentAdapter != null) {
                    mCommentAdapter.notifyDataSetChanged();
                }
                // After any successful page the empty view shows the "no comment" text if nothing
                // is listed, and is hidden otherwise.
                if (mComments == null || mComments.isEmpty()) {
                    mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.no_comment));
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("last_id", mLast + "");
                return params;
            }

            @Override
            public void onFinished() {
                onLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int code, String message) {
                if (0 == mLast) {
                    mComments.clear();
                    if (mCommentAdapter != null) {
                        mCommentAdapter.notifyDataSetChanged();
                    }
                }
                // With nothing to show, the error view offers a retry through onEmptyClick and the
                // bottom refresh is turned off; if rows remain, they stay in place and refresh
                // stays enabled.
                if (mComments.isEmpty()) {
                    mEmpty.showError(CommentActivity.this, code, CommentActivity.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setEnabled(true);
                }
                hasMore = false;
            }
        });
    }

    @NonNull
    private long getLastCommentId() {
        return mComments.size() > 0 ? mComments.get(mComments.size() - 1).id : 0;
    }

    private void comment() {
        // Users who are not logged in are sent to login and nothing is posted.
        if (!AccountManager.getInstance().isLogin()) {
            AppHelper.toLogin(getActivity());
        } else {
            final String content = mCommentET.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                showSnackbar(getString(R.string.comment_empty), getString(R.string.comment_ok));

            } else {
                // The button stays unclickable until onFinished, so a second tap cannot post the
                // same comment twice.
                mBtnSend.setClickable(false);
                String url = String.format(ApiUrls.COMMENT, mVideo.id);
                HttpClient.getInstance().post(url, new RequestCallback() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("content", content);
                        // "0" in ref_id and reply_to marks a top-level comment; a reply sends the
                        // tapped comment's id and its author's id.
                        params.put("ref_id", mRefComment != null ? "" + mRefComment.id : "0");
                        params.put("reply_to", mReplyTo == null ? "0" : "" + mReplyTo.id);
                        return params;
                    }


                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The row's text is read back from the field, not from the trimmed value
                        // that was sent.
                        String content = mCommentET.getText().toString();
                        mCommentET.setText("");
                        // hideInputBox stores the now-empty field as a draft, and deleteDraft
                        // below removes that slot and clears the reply target.
                        hideInputBox();
                        Comment newComment = new Comment();
                        newComment.id = response.parent.optLong("id");
                        newComment.content = content;
                        newComment.created_at = System.currentTimeMillis();
                        newComment.author = AccountManager.getInstance().getUser();
                        newComment.reply_to = mReplyTo;
                        if (mComments == null) {
                            mComments = new ArrayList<>();
                        }
                        // The new comment goes at the top, and the range change refreshes every
                        // row below because all their positions moved by one.
                        mComments.add(0, newComment);
                        mCommentAdapter.notifyItemInserted(0);
                        mCommentAdapter.notifyItemRangeChanged(0, mCommentAdapter.getItemCount());
                        mCommentList.scrollToPosition(0);
                        mVideo.vote_count = response.getSimpleDataInt("vote_count");
                        mVideo.comment_count = response.getSimpleDataInt("comment_count");
                        // The sent draft is cleared and the reply target reset, so the next post
                        // is a top-level comment unless a row is tapped again.
                        deleteDraft();
                        mCommentET.setHint(getString(R.string.comment_hint));
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        showSnackbar(getString(R.string.comment_fail) + ": " + message, getString(R.string.comment_fail_confirm));
                        // the account has to be bound to a mobile number before commenting
                        if (code == -1511) {
                            SimpleDialog.DialogBuilder dialog = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    super.onPositiveActionClicked(fragment);
                                    AppServices.getInstance().getUserInfoProvider().toMobileBind(CommentActivity.this);
                                }

                                @Override
                                public void onNegativeActionClicked(DialogFragment fragment) {
                                    super.onNegativeActionClicked(fragment);
                                }
                            };
                            dialog.message(message)
                                    .positiveAction(getString(R.string.bind_now))
                                    .negativeAction(getString(R.string.bind_later));
                            AppServices.showDialogFragment(CommentActivity.this, dialog);
                        }
                    }

                    @Override
                    public void onFinished() {
                        mBtnSend.setClickable(true);
                    }
                }, "comment", true);
            }
            // Runs right after the request is sent, or after the empty-text notice, and saves the
            // field as a draft, so the text is still there if the post fails.
            hideInputBox();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Positions past the end of mComments are ignored.
        if (position < mComments.size()) {
            if (mIsAuthor) {
                showBottomSheet(position);
            } else {
                // Sets the reply target before showInputBox so the right draft slot and hint are
                // picked.
                mRefComment = mComments.get(position);
                mReplyTo = mRefComment.author;
                showInputBox(mReplyTo.name);
            }
        }
    }

    @Override
    public void onItemLongClick(View v, final int position) {
        // Long presses on an empty list or past the end are ignored before anything is read from
        // mComments.
        if (mComments == null || mComments.size() == 0 || position >= mComments.size())
            return;
        String[] reports = {getString(R.string.comment_report_sex_violence), getString(R.string.comment_report_fake_ad), getString(R.string.comment_report_abuse)};
        SimpleDialog.DialogBuilder dialog = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                if (AccountManager.getInstance().isLogin()) {
                    // The report type is the chosen index plus one, so the three reasons map to 1,
                    // 2 and 3; for example the second item sends type 2.
                    reportComment(position, getSelectedIndex() + 1);
                } else {
                    AppHelper.toLogin(CommentActivity.this);
                }
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        // The first reason is selected by default, and the dialog quotes the comment text being
        // reported.
        dialog.items(reports, 0)
                .message(getString(R.string.comment) + ": " + mComments.get(position).content)
                .positiveAction(getString(R.string.comment_report))
                .negativeAction(getString(R.string.comment_cancel));
        AppServices.showDialogFragment(this, dialog);
    }

    /**
     * Opens the input for a reply to hint, or for a top-level comment when hint is empty,
     * restoring that target's saved draft if there is one.
     */
    private void showInputBox(String hint) {
        if (TextUtils.isEmpty(hint)) {
            hint = DRAFT;
        }
        // The field is always cleared first so text meant for one target is never shown under
        // another.
        mCommentET.setText("");
        // A top-level comment with no saved text gets the default hint; any other target either
        // gets its saved draft back or a "reply name:" hint when no draft is stored.
        if (hint.endsWith(DRAFT) && TextUtils.isEmpty(mDrafts.get(DRAFT))) {
            mCommentET.setHint(getString(R.string.comment_hint));
        } else {
            if (!mDrafts.containsKey(hint)) {
                mCommentET.setHint(getString(R.string.comment_detail_reply) + " " + hint + (": "));
            } else {
                mCommentET.setText(mDrafts.get(hint));
            }
        }
        mCommentET.setFocusable(true);
        mCommentET.setFocusableInTouchMode(true);
        mCommentET.requestFocus();
        // Authors reach here from the operation sheet, so the keyboard is shown after a 500 ms
        // delay; others come straight from a row tap and the keyboard is toggled at once.
        if (mIsAuthor) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(CommentActivity.this);
                }
            }, 500);
        } else {
            KeyboardUtils.toggleSoftInput(this);
        }
    }

    /**
     * Saves the field before hiding the keyboard so the text survives closing the input.
     */
    private void hideInputBox() {
        addDraft();
        KeyboardUtils.hideSoftInput(this);
    }

    private void deleteDraft() {
        // Uses the same key rule as addDraft and then clears both reply fields.
        String key = mReplyTo == null ? DRAFT : mReplyTo.name;
        mDrafts.remove(key);
        mReplyTo = null;
        mRefComment = null;
    }

    private void addDraft() {
        String key = mReplyTo == null ? DRAFT : mReplyTo.name;
        // Stores the text even when it is empty, which overwrites any earlier draft for that
        // target.
        mDrafts.put(key, mCommentET.getText().toString());
    }

    /**
     * Sends the report with the chosen type and, once the server accepts it, removes the comment
     * from this list.
     */
    private void reportComment(final int commentPosition, final int reportType) {
        Comment comment = mComments.get(commentPosition);
        // The report URL uses the comment's pic_id together with its id.
        String url = String.format(ApiUrls.REPORT_COMMENT, comment.pic_id, comment.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("tag_id", Long.toString(mVideo.tag_id));
                params.put("creator_id", Long.toString(mVideo.author.id));
                params.put("informer_id", Long.toString(AccountManager.getInstance().getUserId()));
                params.put("type", Integer.toString(reportType));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Removal happens only on success, and it uses the position captured when the
                // dialog opened.
                showSnackbar(getString(R.string.share_report_success));
                removeComment(commentPosition);
            }
        });
    }

    /**
     * Removes a row locally and lowers the video's comment count that onBackPressed returns.
     */
    private void removeComment(int position) {
        mComments.remove(position);
        mCommentAdapter.notifyItemRemoved(position);
        // The rows after the removed one shift up, so their range is refreshed to keep each
        // position in step.
        mCommentAdapter.notifyItemRangeChanged(position, mCommentAdapter.getItemCount());
        mVideo.comment_count--;
    }

    /**
     * Removes the row at once and then asks the server to delete it; onFailed does nothing, so the
     * row stays removed locally whatever the answer.
     */
    private void deleteComment(int position) {
        if (position >= mComments.size() || position < 0) return;
        // The URL is built before removeComment because the comment's id has to be read while it
        // is still in the list.
        String url = String.format(ApiUrls.DELETE_MY_COMMENT, mVideo.id, mComments.get(position).id);
        removeComment(position);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                int err = response.getSimpleDataInt("err");
                // An error code of 0 means the delete worked; any other value is shown together
                // with the server's err_msg.
                if (err == 0) ToastUtils.Short(getString(R.string.comment_delete_success));
                else {
                    ToastUtils.Short(err + response.getSimpleDataStr("err_msg"));
                }
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("commentCount", mVideo.comment_count);
        data.putExtra("voteCount", mVideo.vote_count);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Asks for confirmation before deleting; the position is fixed when the dialog opens.
     */
    private void showDeleteCommentDialog(final int position) {
        SimpleDialog.DialogBuilder dialog = new SimpleDialog.DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                deleteComment(position);
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        dialog.message(getString(R.string.comment_delete_warning))
                .positiveAction(getString(R.string.comment_confirm))
                .negativeAction(getString(R.string.comment_cancel));
        AppServices.showDialogFragment(this, dialog);
    }

    /**
     * The author's sheet offers a reply, set up the same way as a non-author's tap, or a delete
     * that still asks for confirmation.
     */
    private void showBottomSheet(final int position) {
        mCommentOperationDialog = new CommentOperationDialog(this);
        mCommentOperationDialog.setReplyListener(new BaseDialog.ClickCallback() {
            @Override
            public void click() {
                mRefComment = mComments.get(position);
                mReplyTo = mRefComment.author;
                showInputBox(mReplyTo.name);
            }
        });
        mCommentOperationDialog.setDeleteListener(new BaseDialog.ClickCallback() {

            @Override
            public void click() {
                showDeleteCommentDialog(position);
            }
        });
        mCommentOperationDialog.show();
    }

    @Override
    public void onEmptyClick(View view) {
        mEmpty.setVisibility(View.GONE);
        onLoad();
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }
}

/*
 * Provides a base screen whose onCreate fixes the order: system bars first, then the layout, then
 * initView and initData. Subclasses steer the status and navigation bars through the isNeed*
 * hooks. The saving dialog and snackbar are created on first use and reused afterwards. mHandler
 * carries the snackbar's hide timer and any posts from subclasses. onDestroy dismisses the dialog
 * and clears every pending post on mHandler.
 */
package qsbk.app.core.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import qsbk.app.core.R;

/**
 * Base of the app's screens: sets the layout from getLayoutId, then calls initView and initData,
 * and offers the up button, title, saving dialog and snackbar that the screens share.
 */
public abstract class BaseActivity extends FragmentActivity {

    private static final long SNACKBAR_DURATION = 3000;

    /**
     * The handler is built with the constructing thread's looper (the main one for an activity).
     * It is public so subclasses can post on it; onDestroy removes everything still queued.
     */
    public Handler mHandler = new Handler();

    private Dialog mSavingDialog;
    private View mSnackbar;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the earlier timer when a new bar
     * replaces the old one.
     */
    private final Runnable mHideSnackbar = new Runnable() {
        @Override
        public void run() {
            hideSnackbar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and bar colours are set before setContentView, so the first layout pass
        // already accounts for them.
        setUpSystemBars();
        setContentView(getLayoutId());
        // initView runs before initData so data code can rely on the views being found.
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Whether the status bar is tinted with the app colour.
     */
    protected boolean isNeedSystemBarTintEnable() {
        return true;
    }

    /**
     * Whether the layout is drawn under a transparent status bar.
     */
    protected boolean isNeedImmersiveStatusBar() {
        return false;
    }

    /**
     * Whether the layout is drawn under a transparent navigation bar.
     */
    protected boolean isNeedImmersiveNavigationBar() {
        return false;
    }

    protected boolean isNeedHideStatusBar() {
        return false;
    }

    protected boolean isNeedHideNavigationBar() {
        return false;
    }

    /**
     * Colour resource of the navigation bar.
     */
    protected int getNavigationBarColor() {
        return R.color.black;
    }

    /**
     * Builds the system UI flags from the hooks and applies them all in one setSystemUiVisibility
     * call. Before Lollipop, only hiding the status bar and navigation bar takes effect.
     */
    private void setUpSystemBars() {
        Window window = getWindow();
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (isNeedHideStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isNeedHideNavigationBar()) {
            uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // Setting the status and navigation bar colours requires
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // An immersive status bar takes priority over tinting. For example, the defaults plus
            // immersive give the flags LAYOUT_STABLE | LAYOUT_FULLSCREEN and a transparent status
            // bar.
            if (isNeedImmersiveStatusBar()) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (isNeedSystemBarTintEnable()) {
                window.setStatusBarColor(getResources().getColor(R.color.core_status_bar));
            }
            if (isNeedImmersiveNavigationBar()) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else {
                window.setNavigationBarColor(getResources().getColor(getNavigationBarColor()));
            }
        }
        window.getDecorView().setSystemUiVisibility(uiFlags);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        // The cast is unchecked, so a mismatched T fails with ClassCastException where the caller
        // assigns the result.
        return (T) findViewById(id);
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Makes the up button go back.
     */
    protected void setUp() {
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setOnUpClickListener(View.OnClickListener listener) {
        // Layouts without iv_up are allowed; the listener is then dropped.
        View up = findViewById(R.id.iv_up);
        if (up != null) {
            up.setOnClickListener(listener);
        }
    }

    /**
     * Shows the title in the layout's title view, or as the window title when there is none.
     */
    public void setTitle(String title) {
        View view = findViewById(R.id.tv_title);
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        } else {
            super.setTitle(title);
        }
    }

    public void showSavingDialog(int resId) {
        showSavingDialog(getString(resId));
    }

    public void showSavingDialog(String message) {
        showSavingDialog(message, true);
    }

    /**
     * Shows a progress dialog with the message; a second call only replaces the message.
     */
    public void showSavingDialog(String message, boolean cancelable) {
        // Showing a dialog on a finishing activity would fail, so the call is ignored.
        if (isFinishing()) {
            return;
        }
        // The dialog is built once and reused, so repeated calls only change its text and cancel
        // setting.
        if (mSavingDialog == null) {
            mSavingDialog = new Dialog(this, R.style.SimpleDialog);
            mSavingDialog.setContentView(R.layout.core_saving_dialog);
        }
        TextView text = (TextView) mSavingDialog.findViewById(R.id.tv_message);
        text.setText(message);
        // An empty or null message hides the text, leaving only the progress view.
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        mSavingDialog.setCancelable(cancelable);
        // Touching outside never closes the dialog, even when the back key may.
        mSavingDialog.setCanceledOnTouchOutside(false);
        if (!mSavingDialog.isShowing()) {
            mSavingDialog.show();
        }
    }

    public void hideSavingDialog() {
        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
        }
    }

    public void showSnackbar(String message) {
        showSnackbar(message, null);
    }

    /**
     * Shows the message in a bar at the bottom of the screen for a few seconds; the action, when
     * given, closes the bar at once.
     */
    public void showSnackbar(String message, String action) {
        // The content view is a FrameLayout, which is why FrameLayout.LayoutParams with bottom
        // gravity place the bar at the bottom.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content == null || isFinishing()) {
            return;
        }
        // Removes any earlier bar and its timer, so only one bar is shown and the full duration
        // starts again.
        hideSnackbar();
        View bar = LayoutInflater.from(this).inflate(R.layout.core_snackbar, content, false);
        ((TextView) bar.findViewById(R.id.tv_snackbar_text)).setText(message);
        TextView actionView = (TextView) bar.findViewById(R.id.tv_snackbar_action);
        if (TextUtils.isEmpty(action)) {
            actionView.setVisibility(View.GONE);
        } else {
            actionView.setText(action);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSnackbar();
                }
            });
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(bar, lp);
        mSnackbar = bar;
        // After SNACKBAR_DURATION (3000 ms), mHideSnackbar removes the bar, unless a new bar or
        // the action cancels it first.
        mHandler.postDelayed(mHideSnackbar, SNACKBAR_DURATION);
    }

    private void hideSnackbar() {
        // The timer is cancelled even when no bar is shown, so a stale post cannot remove a later
        // bar.
        mHandler.removeCallbacks(mHideSnackbar);
        if (mSnackbar != null) {
            ViewGroup parent = (ViewGroup) mSnackbar.getParent();
            if (parent != null) {
                parent.removeView(mSnackbar);
            }
            mSnackbar = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open dialog from outliving its window.
        hideSavingDialog();
        // Clears the snackbar timer and any subclass posts, so none runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

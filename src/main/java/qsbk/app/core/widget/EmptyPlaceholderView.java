/*
 * Every public state method goes through setState. setState shows the view and sets the spinner,
 * image, text and optional action button together, so one state never leaves parts of another
 * behind. Error states check the network themselves, and the login state uses the AppServices user
 * provider.
 */
package qsbk.app.core.widget;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.core.R;
import qsbk.app.core.utils.AppServices;

/**
 * Stands in place of an empty list: a progress spinner while loading, a text when there is
 * nothing to show, or an error with a button that retries (or logs in).
 */
public class EmptyPlaceholderView extends LinearLayout {

    /** Request code of the login started from the not-logged-in state. */
    public static final int REQUEST_CODE_LOGIN = 1001;

    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mActionView;

    public interface EmptyClickListener {
        void onEmptyClick(View view);
    }

    public EmptyPlaceholderView(Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The inflated layout must have the four ids looked up below; a missing one leaves a null
        // field that setState would dereference.
        LayoutInflater.from(context).inflate(R.layout.core_empty_placeholder, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.empty_progress);
        mImageView = (ImageView) findViewById(R.id.empty_image);
        mTextView = (TextView) findViewById(R.id.empty_text);
        mActionView = (TextView) findViewById(R.id.empty_action);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Loading: only the spinner is shown.
     */
    public void showProgressBar() {
        setState(true, false, null, null, null);
    }

    /**
     * Only the text is shown.
     */
    public void setTextOnly(String text) {
        setState(false, false, text, null, null);
    }

    public void setTextOnly(int resId) {
        setTextOnly(getContext().getString(resId));
    }

    /**
     * The empty picture above a text of several lines.
     */
    public void setMultilineText(int resId) {
        setState(false, true, getContext().getString(resId), null, null);
    }

    /**
     * Hidden when there is content, otherwise the "nothing here" text.
     */
    public void setEmptyContent(boolean hasContent) {
        if (hasContent) {
            hide();
        } else {
            // So setEmptyContent(false) shows the "nothing here" text with no image and no button.
            setTextOnly(R.string.core_empty_nothing);
        }
    }

    public void showError(Activity activity, int code, EmptyClickListener listener) {
        showError(activity, code, null, listener);
    }

    /**
     * The error (the message, or the code when there is none) with a retry button that calls the
     * listener.
     */
    public void showError(Activity activity, int code, String message, EmptyClickListener listener) {
        // A missing or finishing activity is ignored, so late load callbacks can call this safely.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text;
        // The text is picked in order: no network first, then the given message, then the code.
        // For example, with the network up, a null message and code 500, the load-failed text is
        // formatted with 500.
        if (!isNetworkAvailable(activity)) {
            text = activity.getString(R.string.core_empty_network_error);
        } else if (!TextUtils.isEmpty(message)) {
            text = message;
        } else {
            text = activity.getString(R.string.core_empty_load_failed, code);
        }
        setState(false, true, text, activity.getString(R.string.core_empty_retry), listener);
    }

    /**
     * Shows the network error with a retry button when there is no network.
     *
     * @return whether there was no network
     */
    public boolean showIfNetworkNotWell(Activity activity, EmptyClickListener listener) {
        // Returns false and changes nothing when there is a network, so the caller goes on with
        // its normal content.
        if (activity == null || isNetworkAvailable(activity)) {
            return false;
        }
        setState(false, true, activity.getString(R.string.core_empty_network_error),
                activity.getString(R.string.core_empty_retry), listener);
        return true;
    }

    /**
     * Shows the text with a button that opens the login when no user is logged in.
     *
     * @return whether no user was logged in
     */
    public boolean showIfUserNotLogin(int resId, final Activity activity) {
        if (activity == null || AppServices.getInstance().getUserInfoProvider().isLogin()) {
            return false;
        }
        setState(false, true, activity.getString(resId), activity.getString(R.string.core_empty_login),
                new EmptyClickListener() {
                    @Override
                    public void onEmptyClick(View view) {
                        // Login starts from the given activity with REQUEST_CODE_LOGIN.
                        AppServices.getInstance().getUserInfoProvider().toLogin(activity, REQUEST_CODE_LOGIN);
                    }
                });
        return true;
    }

    private void setState(boolean progress, boolean image, String text, String action, final EmptyClickListener listener) {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(progress ? VISIBLE : GONE);
        mImageView.setVisibility(image ? VISIBLE : GONE);
        mTextView.setText(text);
        // The text is hidden only while loading, so every other state shows it, even when empty.
        mTextView.setVisibility(progress ? GONE : VISIBLE);
        // The button appears only with both a label and a listener. In any other case it is hidden
        // and its old click listener cleared, so an earlier retry can't fire.
        if (action != null && listener != null) {
            mActionView.setText(action);
            mActionView.setVisibility(VISIBLE);
            mActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets this placeholder, not the button.
                    listener.onEmptyClick(EmptyPlaceholderView.this);
                }
            });
        } else {
            mActionView.setVisibility(GONE);
            mActionView.setOnClickListener(null);
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so the error states show the network
        // message.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

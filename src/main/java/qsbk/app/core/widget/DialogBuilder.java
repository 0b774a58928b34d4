/*
 * The builder's fields are read by the dialog built in build(). DialogFragment and show() are two
 * ways to display it. Button clicks come back through onPositiveClick and onNegativeClick. close()
 * picks the fragment or the own dialog, depending on which one shows it.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Describes a dialog with a title, a message, an optional single-choice list and a positive and a
 * negative button. Handed to AppServices.showDialogFragment it is shown in a DialogFragment; made
 * with a Context it can also be shown at once with show().
 * <p>
 * A button with a click listener calls only that listener; otherwise it calls
 * onPositiveActionClicked or onNegativeActionClicked, which close the dialog.
 */
public class DialogBuilder {

    /**
     * Set only by the two-argument constructor. show() uses it, so a builder made with only a
     * style can be shown only through a DialogFragment.
     */
    protected Context mContext;
    protected int mStyleRes;

    protected String mTitle;
    protected String mMessage;
    protected String mPositiveAction;
    protected String mNegativeAction;
    protected View.OnClickListener mPositiveListener;
    protected View.OnClickListener mNegativeListener;
    protected String[] mItems;
    /**
     * -1 means no item is checked.
     */
    protected int mSelectedIndex = -1;
    protected boolean mCancelable = true;

    /**
     * Applied only on the show() path; a dialog built for a DialogFragment doesn't get it.
     */
    private DialogInterface.OnKeyListener mOnKeyListener;
    /**
     * Built once by show() and kept. Later builder changes reach it only through setTitle and
     * setOnKeyListener.
     */
    private Dialog mDialog;

    public DialogBuilder(int styleRes) {
        mStyleRes = styleRes;
    }

    public DialogBuilder(Context context, int styleRes) {
        this(styleRes);
        mContext = context;
    }

    public DialogBuilder title(String title) {
        mTitle = title;
        return this;
    }

    public DialogBuilder message(String message) {
        mMessage = message;
        return this;
    }

    public DialogBuilder positiveAction(String action) {
        mPositiveAction = action;
        return this;
    }

    public DialogBuilder negativeAction(String action) {
        mNegativeAction = action;
        return this;
    }

    public DialogBuilder positiveActionClickListener(View.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    public DialogBuilder negativeActionClickListener(View.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }

    public DialogBuilder cancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * A single-choice list with the item at selectedIndex checked.
     */
    public DialogBuilder items(String[] items, int selectedIndex) {
        mItems = items;
        mSelectedIndex = selectedIndex;
        return this;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Package-private, so only code in this package can move the checked item that
     * getSelectedIndex returns.
     */
    void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    /**
     * Called when the positive button is clicked; closes the dialog.
     */
    public void onPositiveActionClicked(DialogFragment fragment) {
        close(fragment);
    }

    /**
     * Called when the negative button is clicked or the dialog is cancelled; closes the dialog.
     */
    public void onNegativeActionClicked(DialogFragment fragment) {
        close(fragment);
    }

    /**
     * A fragment-hosted dialog is closed through its fragment, allowing state loss so a call after
     * onSaveInstanceState doesn't throw. Otherwise the dialog from show() is closed, if there is
     * one.
     */
    private void close(DialogFragment fragment) {
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    /**
     * A set listener replaces the default, so the dialog stays open unless the listener closes it.
     */
    void onPositiveClick(View v, DialogFragment fragment) {
        if (mPositiveListener != null) {
            mPositiveListener.onClick(v);
        } else {
            onPositiveActionClicked(fragment);
        }
    }

    void onNegativeClick(View v, DialogFragment fragment) {
        if (mNegativeListener != null) {
            mNegativeListener.onClick(v);
        } else {
            onNegativeActionClicked(fragment);
        }
    }

    /**
     * Makes the dialog; fragment is the DialogFragment that shows it, or null.
     */
    public Dialog build(Context context, DialogFragment fragment) {
        // Overridden by subclasses such as MessageDialog.DialogBuilder to build a different dialog
        // from the same fields.
        return new SimpleDialog(context, mStyleRes, this, fragment);
    }

    /**
     * Shows the dialog with the Context given at construction.
     */
    public void show() {
        // Built only on the first call, so repeated show() calls reuse the same dialog and its
        // state.
        if (mDialog == null) {
            mDialog = build(mContext, null);
            mDialog.setCancelable(mCancelable);
            if (mOnKeyListener != null) {
                mDialog.setOnKeyListener(mOnKeyListener);
            }
        }
        mDialog.show();
    }

    public void dismiss() {
        // Does nothing when show() was never called or the dialog is already hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
        if (mDialog != null) {
            mDialog.setOnKeyListener(listener);
        }
    }

    /**
     * Changes the title, also of the dialog already shown.
     */
    public void setTitle(String title) {
        mTitle = title;
        // Only a dialog from show() is updated; one hosted by a DialogFragment keeps its title.
        if (mDialog instanceof SimpleDialog) {
            ((SimpleDialog) mDialog).updateTitle();
        }
    }

    /**
     * Adds nothing to DialogBuilder; it only offers the style-only constructor under the name
     * Builder.
     */
    public static class Builder extends DialogBuilder {

        public Builder(int styleRes) {
            super(styleRes);
        }
    }
}

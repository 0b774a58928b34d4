/*
 * Holds a DialogBuilder and returns its built dialog, with this fragment passed in so buttons
 * close through it. The builder lives only in a field and isn't saved in the arguments, so a
 * fragment restored by the system has none.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Shows the dialog of a DialogBuilder. Cancelling it (back key, touch outside) counts as the
 * negative action. Recreated without its builder (after the activity was), it closes.
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {

    private DialogBuilder mBuilder;

    /**
     * Takes this factory; a no-argument constructor call would leave mBuilder null.
     */
    public static DialogFragment newInstance(DialogBuilder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBuilder != null) {
            // Cancelable comes from the builder, so mCancelable=false blocks back key and outside
            // touch.
            setCancelable(mBuilder.mCancelable);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mBuilder == null) {
            // Nothing to show without a builder.
            dismissAllowingStateLoss();
            // A default dialog is still returned because this method must return one; the
            // dismissal above closes it.
            return super.onCreateDialog(savedInstanceState);
        }
        return mBuilder.build(getActivity(), this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mBuilder != null) {
            // Runs the negative default, which closes through this fragment, unless a negative
            // listener was set, in which case onNegativeClick isn't involved.
            mBuilder.onNegativeActionClicked(this);
        }
    }
}

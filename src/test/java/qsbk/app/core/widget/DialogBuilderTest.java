/*
 * Covers the two ways the dialog widget is shown. Through DialogFragment, a
 * SimpleDialog.DialogBuilder receives button and cancel events as onPositiveActionClicked or
 * onNegativeActionClicked with the fragment, and the positive one closes the dialog. Shown
 * directly, a DialogBuilder takes a View.OnClickListener per button that replaces the default
 * action, so the dialog stays open. It also covers the single-choice items, whose selected index
 * the builder tracks, and updating text after showing.
 */
package qsbk.app.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogBuilderTest {

    /**
     * Records which fragment reached each callback and then calls super, so the builder's own
     * handling, such as closing, still runs.
     */
    static class RecordingBuilder extends SimpleDialog.DialogBuilder {
        DialogFragment positive;
        DialogFragment negative;

        RecordingBuilder() {
            // Every builder here uses R.style.SimpleDialog, so the dialog inflates the views the
            // tests look up by id.
            super(R.style.SimpleDialog);
        }

        @Override
        public void onPositiveActionClicked(DialogFragment fragment) {
            positive = fragment;
            super.onPositiveActionClicked(fragment);
        }

        @Override
        public void onNegativeActionClicked(DialogFragment fragment) {
            negative = fragment;
            super.onNegativeActionClicked(fragment);
        }
    }

    /**
     * executePendingTransactions makes the fragment create its dialog now rather than on a later
     * pass, and the idle lets posted work finish before getDialog is read.
     */
    private DialogFragment show(FragmentActivity activity, DialogBuilder builder) {
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void positiveButtonReportsTheChosenItemAndCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecordingBuilder builder = new RecordingBuilder();
        // The second argument is the initially selected item, which getSelectedIndex reports as 0
        // before any click.
        builder.items(new String[]{"Spam", "Fake ad"}, 0).message("Report this video")
                .positiveAction("Report").negativeAction("Cancel");
        DialogFragment fragment = show(activity, builder);
        Dialog dialog = fragment.getDialog();

        assertEquals("Report this video", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        RadioGroup items = (RadioGroup) dialog.findViewById(R.id.rg_items);
        assertEquals(2, items.getChildCount());
        assertEquals(0, builder.getSelectedIndex());

        // A click on the second radio button moves the builder's selection to index 1.
        items.getChildAt(1).performClick();
        assertEquals(1, builder.getSelectedIndex());

        dialog.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(fragment, builder.positive);
        assertNull(builder.negative);
        // Going through the fragment, the positive action closes the dialog after calling the
        // builder.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingCountsAsTheNegativeAction() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecordingBuilder builder = new RecordingBuilder();
        builder.message("Delete?").positiveAction("Delete").negativeAction("Cancel");
        DialogFragment fragment = show(activity, builder);

        // Cancelling, for example with the back key or outside touch, reaches the builder as the
        // negative action with the same fragment.
        fragment.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(fragment, builder.negative);
        assertNull(builder.positive);
    }

    @Test
    public void shownDirectlyAButtonListenerReplacesTheAction() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] clicked = {false};
        DialogBuilder direct = new DialogBuilder(activity, R.style.SimpleDialog);
        direct.title("Log in again").positiveAction("Go").positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        }).cancelable(false);
        direct.show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        // No negativeAction was given, so that button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_negative).getVisibility());
        // setTitle after show changes the title view of the dialog already on screen.
        direct.setTitle("Session expired");
        assertEquals("Session expired", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        dialog.findViewById(R.id.btn_positive).performClick();

        assertTrue(clicked[0]);
        // The listener replaced the default action, so the click does not close the dialog.
        assertTrue(dialog.isShowing());
    }
}

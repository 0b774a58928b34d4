/*
 * Checks which parts of EmptyPlaceholderView are visible in each state. The spinner, the message
 * text and the action button are toggled so that only what a state needs shows. An error shows its
 * code and a button that calls back with the placeholder itself. With no active network, the
 * network error text and its button are shown. An empty-content switch shows a message when there
 * is nothing and hides the whole view when there is content.
 */
package qsbk.app.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qsbk.app.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmptyPlaceholderViewTest {

    private Activity activity;
    private EmptyPlaceholderView empty;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built on its own without a parent, which is enough to inspect its child views by id.
        empty = new EmptyPlaceholderView(activity);
    }

    private int visibility(int id) {
        return empty.findViewById(id).getVisibility();
    }

    private String text() {
        return ((TextView) empty.findViewById(R.id.empty_text)).getText().toString();
    }

    @Test
    public void loadingShowsOnlyTheSpinnerAndATextReplacesIt() {
        // Hidden first to show that showProgressBar makes the whole view visible again.
        empty.hide();
        empty.showProgressBar();

        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.empty_progress));
        assertEquals(View.GONE, visibility(R.id.empty_text));

        // Text-only replaces the spinner and leaves the action button hidden.
        empty.setTextOnly("No results");

        assertEquals(View.GONE, visibility(R.id.empty_progress));
        assertEquals(View.GONE, visibility(R.id.empty_action));
        assertEquals("No results", text());
    }

    @Test
    public void errorShowsTheCodeAndItsButtonRetries() {
        final View[] clicked = {null};
        empty.showError(activity, 500, new EmptyPlaceholderView.EmptyClickListener() {
            @Override
            public void onEmptyClick(View view) {
                clicked[0] = view;
            }
        });

        // The message includes the numeric code, 500 here.
        assertTrue(text().contains("500"));
        assertEquals(View.VISIBLE, visibility(R.id.empty_action));
        empty.findViewById(R.id.empty_action).performClick();
        // The listener receives the placeholder view itself, not the button that was clicked.
        assertSame(empty, clicked[0]);
    }

    @Test
    public void withoutNetworkTheNetworkErrorIsShown() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active network, so nothing is shown and a null listener is
        // accepted.
        assertFalse(empty.showIfNetworkNotWell(activity, null));

        // With no active network info the method treats the network as bad.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Returns true when it took over the view to show the network error.
        assertTrue(empty.showIfNetworkNotWell(activity, new EmptyPlaceholderView.EmptyClickListener() {
            @Override
            public void onEmptyClick(View view) {
            }
        }));
        assertEquals(activity.getString(R.string.core_empty_network_error), text());
        assertEquals(View.VISIBLE, visibility(R.id.empty_action));
    }

    @Test
    public void emptyContentHidesWhenThereIsContent() {
        // false means there is no content, so the view appears with the nothing-here text.
        empty.setEmptyContent(false);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.core_empty_nothing), text());

        // With content the placeholder hides entirely.
        empty.setEmptyContent(true);
        assertEquals(View.GONE, empty.getVisibility());
    }
}

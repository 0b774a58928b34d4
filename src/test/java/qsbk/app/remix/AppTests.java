/*
 * Helpers that tests call from the test thread to move the main looper forward and to read or act
 * on the app's view tree. await and settle alternate idling the looper with short real sleeps.
 * next builds the screen that a started intent names. texts and tap reach views through a
 * depth-first walk that skips whatever is not shown.
 */
package qsbk.app.remix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the app's tests and the start do with the running app: let time pass, follow it to the next screen, read it. */
public class AppTests {

    /** Lets the app run (its clock and the server's replies) until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass moves the looper's clock 100 ms ahead and runs what falls due; the
            // condition is checked only afterwards, so even a condition that already holds costs
            // one pass.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in ten seconds");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for two seconds of its clock, answering what it asks the server meanwhile. */
    public static void settle() {
        // 20 passes of 100 ms make the two seconds of app clock; with the 30 ms sleeps, at least
        // 0.6 real seconds also pass.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // Reading the intent removes it from the shadow's record of started activities, so each
        // started screen is followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            // setup() takes the new screen through create, start and resume before it is returned.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Taps the text on the activity's screen as a finger would, on the nearest clickable view around the text. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not on the screen: " + texts(activity));
        }
        // Climbs until a view is clickable or its parent is no longer a View; in the second case
        // the top view is clicked as it is.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Taps the view a moment after what came before, as a finger would (the app ignores a tap within half a second of the last). */
    public static void tap(View view) {
        try {
            // The wait is on the test thread, so the main looper does not run during it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    /** A finger's tap on the middle of the view, given to the activity's window (it reaches the view only where it is on screen), then {@link #settle()}. */
    public static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (0, 100) that is 200 by 50 gives x 100 and y
        // 125.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // Both events go to the decor view, so whichever view is at that point receives them.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        settle();
    }

    private static View find(View view, String text) {
        // A hidden view and everything under it are skipped, so only text a person could see can
        // match.
        if (!view.isShown()) {
            return null;
        }
        // The whole text must match, and the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

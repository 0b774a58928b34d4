/*
 * Opens and closes the soft keyboard through InputMethodManager. It reports keyboard and
 * navigation bar changes by checking the window's visible frame on each global layout. The
 * listener measures how much of the window's bottom is covered: an offset below
 * KEYBOARD_MIN_HEIGHT_DP counts as the navigation bar, a larger one as the keyboard above it. The
 * navigation height is kept both in this instance and in the listener, so the keyboard height can
 * be reported without the bar's part. The listener's fields let a screen read the last offset
 * afterward.
 */
package qsbk.app.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and tells a screen when the keyboard or the navigation bar
 * comes or goes (by watching how much of the window is visible).
 */
public class KeyboardUtils {
    /** Below this a change of the visible height is the navigation bar, above it the keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    /**
     * The last bottom offset taken as the navigation bar, subtracted from later larger offsets to
     * get the keyboard's own height; starts at 0.
     */
    private int mNavigationHideHeight;

    public static KeyboardUtils build() {
        return new KeyboardUtils();
    }

    /** How far the bottom of the window is hidden by the navigation bar. */
    public int getNavigationHideHeight() {
        return mNavigationHideHeight;
    }

    public void setOnKeyboadHiddenChangedListener(Activity activity, final OnKeyboardChangedListener listener) {
        final View root = activity.getWindow().getDecorView();
        // Each call adds another layout listener to the decor view, and nothing here removes it.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // -1 never equals a measured offset, so the first layout always reports.
            private int mLastHidden = -1;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // The root height minus the visible frame's bottom is the part of the window
                // hidden at the bottom, never below 0. For example, a 1920 px root whose frame
                // ends at 1800 gives 120.
                int hidden = Math.max(0, root.getRootView().getHeight() - visible.bottom);
                // Layouts that leave the offset unchanged are ignored, so callbacks fire only on a
                // change.
                if (hidden == mLastHidden) {
                    return;
                }
                mLastHidden = hidden;
                // At density 3 the threshold is 300 px. An offset of 120 is taken as the
                // navigation bar, and a later offset of 920 is a keyboard of 920 - 120 = 800 px.
                if (hidden < DisplayUtils.dp2Px(KEYBOARD_MIN_HEIGHT_DP)) {
                    // only the navigation bar hides the bottom
                    if (listener.mKeyboardVisible) {
                        // A keyboard that was showing is reported closed first, so the screen sees
                        // it go before the navigation change.
                        listener.mKeyboardVisible = false;
                        listener.onSoftKeyboardHiddenChanged(0, false);
                        listener.mPreviousKeyboardHeight = 0;
                    }
                    mNavigationHideHeight = hidden;
                    listener.mNavigationHideHeight = hidden;
                    listener.onNavigationBarChanged(hidden);
                    listener.mPreviousKeyboardHeight = hidden;
                } else {
                    // Uses the navigation height this instance last saw; if the keyboard shows
                    // before any small offset was seen, the full offset is reported.
                    int keyboardHeight = hidden - mNavigationHideHeight;
                    listener.mKeyboardVisible = true;
                    listener.onSoftKeyboardHiddenChanged(keyboardHeight, true);
                    listener.mPreviousKeyboardHeight = keyboardHeight;
                }
            }
        });
    }

    public static void showSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Needs a focused view; without one nothing is shown.
        if (imm != null && focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only an Activity has a current focus to take the window token from; any other context
        // does nothing.
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void toggleSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Shows the keyboard when it is hidden and hides it when it is shown, without needing
            // a focused view.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Hears keyboard and navigation bar changes. getPreviousKeyboardHeight is the bottom offset
     * last reported (the keyboard's height, or what the navigation bar hid), so a screen can move
     * its views by the difference.
     */
    public abstract static class OnKeyboardChangedListener {
        /**
         * These fields are written only by the layout listener in the enclosing class, which may
         * set a nested class's private fields.
         */
        private int mNavigationHideHeight;
        private int mPreviousKeyboardHeight;
        private boolean mKeyboardVisible;

        /** The navigation bar now hides navigationHeight pixels at the bottom. */
        public abstract void onNavigationBarChanged(int navigationHeight);

        /** The keyboard appeared (visible, keyboardHeight high) or went away (height 0). */
        public abstract void onSoftKeyboardHiddenChanged(int keyboardHeight, boolean visible);

        public int getNavigationHideHeight() {
            return mNavigationHideHeight;
        }

        public int getPreviousKeyboardHeight() {
            return mPreviousKeyboardHeight;
        }
    }
}

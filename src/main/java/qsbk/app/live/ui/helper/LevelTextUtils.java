/*
 * Shows a user's level as a white badge on a background chosen from the level; a level of 0 or
 * below hides the badge instead.
 */
package qsbk.app.live.ui.helper;

import android.graphics.Color;
import android.widget.TextView;

import qsbk.app.live.R;

/**
 * Shows a user's level as a small badge, white on a plate whose colour steps up every ten levels.
 */
public class LevelTextUtils {
    private static final int[] LEVEL_BACKGROUNDS = {R.drawable.live_level_bg_1, R.drawable.live_level_bg_2,
            R.drawable.live_level_bg_3, R.drawable.live_level_bg_4, R.drawable.live_level_bg_5};

    public static void setLevelText(TextView textView, int level) {
        // Hiding here and setting VISIBLE below keeps a recycled row right when its level moves
        // between zero and positive.
        if (level <= 0) {
            textView.setVisibility(TextView.GONE);
            return;
        }
        textView.setVisibility(TextView.VISIBLE);
        textView.setText(textView.getContext().getString(R.string.live_level, level));
        textView.setTextColor(Color.WHITE);
        // Each background covers ten levels, capped at the last; e.g. level 25 gives 24/10 = 2,
        // the third plate, and level 41 and above all use the fifth.
        textView.setBackgroundResource(LEVEL_BACKGROUNDS[Math.min((level - 1) / 10, LEVEL_BACKGROUNDS.length - 1)]);
    }
}

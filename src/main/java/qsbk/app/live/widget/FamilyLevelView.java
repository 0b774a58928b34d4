/*
 * Inflates a layout holding the family name text, then sets that text's background plate from the
 * family level.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import qsbk.app.live.R;

/**
 * A family badge: the family's short name on a plate whose colour shows the family level.
 */
public class FamilyLevelView extends FrameLayout {
    private static final int[] LEVEL_BACKGROUNDS = {R.drawable.live_family_level_bg_1, R.drawable.live_family_level_bg_2,
            R.drawable.live_family_level_bg_3};
    private final TextView mName;

    public FamilyLevelView(Context context) {
        this(context, null);
    }

    public FamilyLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.live_family_level_view, this);
        mName = (TextView) findViewById(R.id.tv_family_name);
    }

    public void setLevelAndName(int level, String name) {
        mName.setText(name);
        // Clamps the level into the three plates: level 1 or below uses the first, 2 the second, 3
        // and above the third. E.g. level 0 gives max(0, -1) = 0.
        int index = Math.max(0, Math.min(level - 1, LEVEL_BACKGROUNDS.length - 1));
        mName.setBackgroundResource(LEVEL_BACKGROUNDS[index]);
    }
}

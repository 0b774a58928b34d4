/*
 * Shows three dice faces side by side, inflated from a layout, and sets each face's image from a
 * list of values in 1 to 6.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import qsbk.app.live.R;

public class GameDiceView extends LinearLayout {
    /**
     * Holds the three die ImageViews in layout order, filled by init.
     */
    private ImageView[] dices = new ImageView[3];

    /**
     * Face images indexed by die value minus one.
     */
    private int[] diceImageRes = {
            R.drawable.live_game_ypdx_dice_1
            , R.drawable.live_game_ypdx_dice_2
            , R.drawable.live_game_ypdx_dice_3
            , R.drawable.live_game_ypdx_dice_4
            , R.drawable.live_game_ypdx_dice_5
            , R.drawable.live_game_ypdx_dice_6
    };

    public GameDiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GameDiceView(Context context) {
        this(context,null);
    }

    public GameDiceView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    private void init () {
        setOrientation(HORIZONTAL);
        View rootView = View.inflate(getContext(), R.layout.live_game_dice_view,this);
        dices[0] = (ImageView) rootView.findViewById(R.id.iv_dice_1);
        dices[1] = (ImageView) rootView.findViewById(R.id.iv_dice_2);
        dices[2] = (ImageView) rootView.findViewById(R.id.iv_dice_3);
    }

    public void setDiceValue(List<Integer> diceValues) {
        // Needs at least three values, and only the first three are used. A value outside 1 to 6
        // leaves that die's current image unchanged; for example, [2, 7, 5] sets the first and
        // third dice to 2 and 5.
        if (diceValues == null || diceValues.size() < 3) return;

        for (int i = 0; i < 3; i++) {
            if (diceValues.get(i) > 6 || diceValues.get(i) <= 0) continue;

            dices[i].setImageResource(diceImageRes[diceValues.get(i) - 1]);
        }
    }
}

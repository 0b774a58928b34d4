/*
 * Builds a row of four equally wide chip buttons in code rather than from a layout. A click
 * selects exactly one chip by its selected state, which the chip background and text colour state
 * list display. getBetOptionId turns the chosen index into the option id that the bet message
 * carries.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.live.R;

/**
 * The chips a viewer bets with; one is chosen at a time. The chosen option id is 1 for the
 * smallest chip up to 4 for the largest.
 */
public class GameBetButton extends LinearLayout implements View.OnClickListener {
    /**
     * The chip values are only labels; a bet sends the option id, not the amount.
     */
    private static final long[] CHIPS = {10, 100, 1000, 10000};
    private final TextView[] mOptions = new TextView[CHIPS.length];
    private int mSelected;

    public GameBetButton(Context context) {
        this(context, null);
    }

    public GameBetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < CHIPS.length; i++) {
            mOptions[i] = new TextView(context);
            mOptions[i].setText(String.valueOf(CHIPS[i]));
            mOptions[i].setGravity(Gravity.CENTER);
            mOptions[i].setBackgroundResource(R.drawable.live_game_chip_bg);
            mOptions[i].setTextColor(getResources().getColorStateList(R.color.live_game_chip_text));
            mOptions[i].setOnClickListener(this);
            // A width of 0 with weight 1 splits the row evenly among the four chips.
            addView(mOptions[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The smallest chip starts selected, so an option id is always available.
        select(0);
    }

    private void select(int index) {
        mSelected = index;
        for (int i = 0; i < mOptions.length; i++) {
            mOptions[i].setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the chips.
        for (int i = 0; i < mOptions.length; i++) {
            if (mOptions[i] == v) {
                select(i);
            }
        }
    }

    public long getBetOptionId() {
        // E.g. the 1000 chip at index 2 gives option id 3.
        return mSelected + 1;
    }
}

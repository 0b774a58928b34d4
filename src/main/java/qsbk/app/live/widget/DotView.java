/*
 * Draws a centred horizontal row of page dots as plain views with background drawables. The
 * setters for drawables, gap and size only take effect at the next setDotCount, which rebuilds
 * every dot. setSelectedDot repaints the backgrounds and remembers the index, so a rebuild keeps
 * the selection.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import qsbk.app.live.R;

/**
 * A row of page dots, one of them selected.
 */
public class DotView extends LinearLayout {
    private int mDotNormal = R.drawable.live_dot_normal;
    private int mDotSelected = R.drawable.live_dot_selected;
    /**
     * Gap placed before every dot except the first.
     */
    private int mLeftMargin;
    private int mDotHeight = LayoutParams.WRAP_CONTENT;
    private int mDotWide = LayoutParams.WRAP_CONTENT;
    private int mSelected;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotNormal(int resId) {
        mDotNormal = resId;
    }

    public void setDotSelected(int resId) {
        mDotSelected = resId;
    }

    public void setLeftMargin(int margin) {
        mLeftMargin = margin;
    }

    public void setDotHeight(int height) {
        mDotHeight = height;
    }

    public void setDotWide(int wide) {
        mDotWide = wide;
    }

    public void setDotCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            // Each dot gets its own params with the current width and height.
            LayoutParams lp = new LayoutParams(mDotWide, mDotHeight);
            lp.leftMargin = i == 0 ? 0 : mLeftMargin;
            addView(new View(getContext()), lp);
        }
        // The selection survives a rebuild when it still fits; e.g. selected 4 with a new count of
        // 3 falls back to dot 0. A count of 0 leaves no children.
        setSelectedDot(mSelected < count ? mSelected : 0);
    }

    /**
     * An index outside the children is stored but paints every dot as normal.
     */
    public void setSelectedDot(int index) {
        mSelected = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundResource(i == index ? mDotSelected : mDotNormal);
        }
    }
}

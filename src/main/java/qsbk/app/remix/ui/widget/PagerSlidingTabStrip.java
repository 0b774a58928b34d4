/*
 * Draws a row of tabs for a ViewPager and keeps it in step with the pager. setViewPager stores the
 * pager and click listener, registers a PageListener and builds one TextView per page in
 * mTabsContainer. While the pager moves, PageListener writes the page position and fraction into
 * mCurrentPosition and mCurrentPositionOffset. onDraw uses those fields to place the indicator,
 * and scrollToChild uses them to keep the current tab centred. updateTabStyles recolours the tab
 * text when a page is selected and after each text setter. The pager must already have its adapter
 * when setViewPager is called, since the tabs are built from it right away.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of a ViewPager (titled by the adapter's page titles), with
 * an indicator under the current tab that follows the pager while it scrolls, a thin underline
 * across the strip, and dividers between the tabs. Tapping a tab shows its page and tells the
 * listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface ITabOnClickListener {
        void onTabClickListener(int position);
    }

    /**
     * The only child of the scroll view; tab positions index directly into its children.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mRectPaint;
    private final Paint mDividerPaint;

    private ViewPager mPager;
    private ITabOnClickListener mTabOnClickListener;
    private int mTabCount;
    private int mCurrentPosition;
    /**
     * Holds 0 at rest and a fraction between 0 and 1 while the pager scrolls from mCurrentPosition
     * towards the next page.
     */
    private float mCurrentPositionOffset;

    /**
     * ARGB defaults, used until the matching resource setter replaces them.
     */
    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mDividerColor = 0x1A000000;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mDividerPadding;
    private int mTabPadding;
    private int mTextSize;
    private int mTextColor = 0xFF666666;
    private int mSelectedTextColor = 0xFF666666;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the container to the strip's width when all the tabs together
        // are narrower than the view.
        setFillViewport(true);
        // Needed for onDraw to be called at all: view groups skip their own drawing by default,
        // and onDraw paints the indicator, underline and dividers.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Sizes are given in dp and sp and converted to pixels. At density 3, for example, the
        // indicator is 6 px, the underline 3 px, the divider inset 36 px and the tab padding 48
        // px. The text uses scaledDensity, so the user's font scale applies.
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (2 * density);
        mUnderlineHeight = (int) density;
        mDividerPadding = (int) (12 * density);
        mTabPadding = (int) (16 * density);
        mTextSize = (int) (14 * getResources().getDisplayMetrics().scaledDensity);

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.FILL);
        mDividerPaint = new Paint();
        mDividerPaint.setAntiAlias(true);
        mDividerPaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager pager, ITabOnClickListener listener) {
        mPager = pager;
        mTabOnClickListener = listener;
        pager.addOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    /**
     * Throws away and rebuilds every tab from the adapter. The indicator is reset to the pager's
     * current item with no offset, so it snaps into place.
     */
    private void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        mTabCount = adapter.getCount();
        for (int i = 0; i < mTabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null page title gives an empty tab rather than a missing one, so tab indexes still
            // match page indexes.
            addTab(i, title != null ? title.toString() : "");
        }
        mCurrentPosition = mPager.getCurrentItem();
        mCurrentPositionOffset = 0;
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        // The listener is told about the tap before the pager is moved to that page.
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabOnClickListener != null) {
                    mTabOnClickListener.onTabClickListener(position);
                }
                mPager.setCurrentItem(position);
            }
        });
        // Each tab is as wide as its title plus padding; the strip scrolls once the tabs together
        // are wider than the view.
        mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void updateTabStyles() {
        // Uses the pager's current item rather than mCurrentPosition, which during a drag holds
        // the left-hand page instead of the selected one.
        int selected = mPager != null ? mPager.getCurrentItem() : 0;
        for (int i = 0; i < mTabCount; i++) {
            View v = mTabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tab.setTextColor(i == selected ? mSelectedTextColor : mTextColor);
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        if (mTabCount == 0) {
            return;
        }
        View child = mTabsContainer.getChildAt(position);
        if (child != null) {
            // Centres the target tab, with offset moving the target along during a drag. For
            // example, on a 1080 px strip, a tab at left 500 and width 200 gives scrollTo(500 -
            // 440) = 60, which puts the tab's centre at 540. HorizontalScrollView clamps the
            // value, so edge tabs stop at the strip's ends.
            scrollTo(child.getLeft() + offset - (getWidth() - child.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || mTabCount == 0) {
            return;
        }
        final int height = getHeight();

        // The indicator runs under the current tab, moving towards the next one as the pager
        // scrolls.
        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        if (currentTab != null) {
            float lineLeft = currentTab.getLeft();
            float lineRight = currentTab.getRight();
            // While scrolling, both edges are blended towards the next tab. For example, at offset
            // 0.25 with the current tab spanning 0–200 and the next 200–360, the indicator runs
            // from 50 to 240.
            if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
                View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
                lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
                lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
            }
            mRectPaint.setColor(mIndicatorColor);
            canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
        }

        mRectPaint.setColor(mUnderlineColor);
        // The underline spans the whole container, including tabs scrolled out of view.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        mDividerPaint.setColor(mDividerColor);
        // Dividers sit at the right edge of every tab except the last, inset by mDividerPadding at
        // the top and bottom.
        for (int i = 0; i < mTabCount - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                // The scroll offset is scaled by the current tab's width, so the strip slides
                // smoothly as the page fraction grows.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Once the pager settles, the strip snaps to centre the selected tab with no
                // leftover drag offset.
                scrollToChild(mPager.getCurrentItem(), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Text colours change only on selection, not while a drag is under way.
            updateTabStyles();
        }
    }

    public void setIndicatorColorResource(int resId) {
        // The colour setters take resource ids and only redraw. The text setters below go through
        // updateTabStyles instead, because those values live on the tab TextViews.
        mIndicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        mUnderlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        mDividerColor = getResources().getColor(resId);
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        mIndicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        mUnderlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
        updateTabStyles();
    }

    public void setTextColorResource(int resId) {
        mTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public void setSelectedTabTextColorResource(int resId) {
        mSelectedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }
}

/*
 * Backs a looping carousel pager. With n real pages (n > 1) the pager sees 3n virtual positions,
 * and each maps to real index position % n. After every update pass, finishUpdate checks whether
 * the pager rests on either outermost virtual position and moves it without animation into the
 * middle round. The pager is passed in so finishUpdate can read and set its current item.
 */
package qsbk.app.remix.ui.widget.carousel;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of a looping carousel. With more than one real page it offers three rounds of them, and
 * when the pager settles on the first or the last virtual page it jumps without animation to the
 * same real page in the middle round, so the user can swipe on in either direction. Subclasses
 * work with real page indexes only.
 */
public abstract class CarouselPagerAdapter<V extends ViewPager> extends PagerAdapter {

    private static final int ROUNDS = 3;

    protected V mViewPager;

    public CarouselPagerAdapter(V viewPager) {
        mViewPager = viewPager;
    }

    public abstract int getRealDataCount();

    /**
     * Creates the view of real page position, adds it to the container and returns it.
     */
    public abstract Object instantiateRealItem(ViewGroup container, int position);

    @Override
    public int getCount() {
        int realCount = getRealDataCount();
        // A single page, or none, is not repeated and cannot loop; with 4 real pages the pager
        // gets 12 positions.
        return realCount > 1 ? realCount * ROUNDS : realCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 4 real pages, virtual position 9 gives 9 % 4 = real page 1.
        return instantiateRealItem(container, position % getRealDataCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page, since one real page sits at
        // several virtual positions.
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        int realCount = getRealDataCount();
        if (realCount > 1) {
            int position = mViewPager.getCurrentItem();
            // With 4 real pages, virtual 0 (real 0) jumps to 4, also real 0, and virtual 11 (real
            // 3) jumps to 7, also real 3.
            if (position == 0) {
                mViewPager.setCurrentItem(realCount, false);
            } else if (position == getCount() - 1) {
                mViewPager.setCurrentItem(realCount * 2 - 1, false);
            }
        }
    }
}

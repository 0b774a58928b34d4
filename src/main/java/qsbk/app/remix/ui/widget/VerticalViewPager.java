/*
 * Makes the support ViewPager page up and down. Construction installs a transformer that cancels
 * each page's sideways offset and shifts it vertically by the same fraction, and it turns off
 * overscroll. Every touch event goes through swapXY before ViewPager's own gesture code sees it,
 * so vertical drags drive the horizontal paging logic. On the intercept path the event is swapped
 * back afterwards, so children that later receive the same MotionEvent see its real coordinates.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down: the pages are moved vertically by a page transformer, and
 * touches reach the pager with x and y swapped so vertical drags turn the pages.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The first argument reverses the drawing order of the pages.
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Pages more than one page away from the current one are hidden so they never show
            // behind it.
            if (position < -1 || position > 1) {
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // Cancels the horizontal slide and moves the page by the same fraction of its
                // height instead.
                view.setTranslationX(view.getWidth() * -position);
                // At position 0.5 (half a page along) the page is pulled back by half its width
                // and pushed down by half its height, so it slides vertically only.
                view.setTranslationY(position * view.getHeight());
            }
        }
    }

    /** The pages run up and down, so the pager scrolls vertically where a ViewPager scrolls sideways. */
    @Override
    public boolean canScrollVertically(int direction) {
        return canScrollHorizontally(direction);
    }

    /**
     * Maps the touch point from the vertical layout onto the horizontal one the pager works in.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            // Scaling by the size ratio keeps the relative place of the touch: on a 1080x1920 view
            // a touch at y=960 becomes x=540.
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The mapping is its own inverse (x becomes y·w/h, which maps back to x), so a second swap
        // restores the original point.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}

/*
 * Measures and draws text as one StaticLayout rather than through a TextView. onMeasure builds the
 * layout for the current text and available width, or takes it from a cache shared by all
 * instances and keyed by text plus width; onDraw paints it inside the padding. The text size is
 * static too, so changing it on one view changes it for all views and empties the cache.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 不使用布局，直接计算字符串布局并绘制的View
 */
public class TextLayoutView extends View {
    /**
     * The size is in unscaled units that getStaticLayout multiplies by display density; 18 at
     * density 3 gives 54 px.
     */
    private static float textSize = 18;
    private int mColor = Color.TRANSPARENT;

    /**
     * Holds up to 200 layouts. The key includes text and width but not size, which is why a size
     * change evicts every entry.
     */
    private static LruCache<CharSequence, StaticLayout> QIUSHI_LAYOUT_CACHE = new LruCache<>(200);

    public TextLayoutView(Context context) {
        super(context);
    }

    public TextLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextSize(float size) {
        // The cache is evicted only when a nonzero size actually changes, so setting the same size
        // keeps the cached layouts.
        if (textSize != 0 && textSize != size) {
            textSize = size;
            invalidateLayoutCache();
        } else {
            textSize = size;
        }
    }

    private static void invalidateLayoutCache() {
        QIUSHI_LAYOUT_CACHE.evictAll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (mLayout != null) {
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // The color is set on the layout's paint at each draw, because a cached layout and its
            // paint may be reused by another view with another color.
            mLayout.getPaint().setColor(mColor);
            mLayout.draw(canvas);
        }
        canvas.restore();
    }

    public void setTextColor(int color) {
        mColor = color;
    }

    private StaticLayout mLayout;
    private CharSequence text;
    private int mLayoutWidth;

    public void setText(CharSequence text) {
        this.text = text;
        // Dropping the layout makes the next onMeasure fetch or build one for the new text.
        mLayout = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        if (mLayout == null || mLayoutWidth != width) {
            mLayoutWidth = width;
            CharSequence text = TextUtils.isEmpty(this.text) ? "" : this.text;
            String key = text + String.valueOf(width);
            mLayout = QIUSHI_LAYOUT_CACHE.get(key);
            if (mLayout == null)
                mLayout = getStaticLayout(text, width);
        }

        int w = mLayout.getWidth() + getPaddingLeft() + getPaddingRight();
        int h = mLayout.getHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private StaticLayout getStaticLayout(CharSequence text, int width) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize * getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);
        // The layout width is the text's natural width capped at the available width. Short text
        // gets a narrow centered box, and long text wraps.
        int textWidth = Math.min((int) Math.ceil(Layout.getDesiredWidth(text, paint)), width);
        // Extra line spacing is density × 1.5 truncated to an int; at density 3 that is 4 px.
        StaticLayout staticLayout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, (int) (getResources().getDisplayMetrics().density * 1.5), false);
        String key = text + String.valueOf(width);
        QIUSHI_LAYOUT_CACHE.put(key, staticLayout);
        return staticLayout;
    }
}

/*
 * Adds spacing around the items of a RecyclerView that uses a GridLayoutManager. Items whose span
 * size is not 1 get no offsets. Other items get space on top or bottom, and side space split by
 * their span index, with the outer edges included or left out.
 */
package qsbk.app.remix.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = SpaceItemDecoration.class.getSimpleName();
    private int mSpace;
    private boolean mHasOutsideBorder = true;

    public SpaceItemDecoration() {
        // The default gap is 8 dp, converted to pixels for the screen density.
        mSpace = DisplayUtils.dp2Px(8);
    }

    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    public SpaceItemDecoration(boolean hasOutsideBorder) {
        this.mHasOutsideBorder = hasOutsideBorder;
    }

    public SpaceItemDecoration(int space,boolean hasOutsideBorder){
        this.mSpace = space;
        this.mHasOutsideBorder = hasOutsideBorder;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemPosition = parent.getChildAdapterPosition(view);
        // The cast needs the RecyclerView to use a GridLayoutManager; any other layout manager
        // throws ClassCastException here.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
        boolean isFullSpan = spanSizeLookup.getSpanSize(itemPosition) == 1?false:true;
        if(isFullSpan){
            outRect.set(0,0,0,0);
        }else{
            // Span index 0 is treated as the left column, and every other index gets the
            // right-column offsets.
            int spanIndex = spanSizeLookup.getSpanIndex(itemPosition,layoutManager.getSpanCount());
            if(mHasOutsideBorder){
                if(spanIndex == 0){
                    // With mSpace 16, column 0 gets left 16 and right 8, and the other column gets
                    // left 8 and right 16. The inner gap (8 + 8) then matches the outer edges.
                    outRect.set(mSpace,mSpace,mSpace/2,0);
                }else{
                    outRect.set(mSpace/2,mSpace,mSpace,0);
                }
            }else{
                // Without an outside border, only the inner half-gaps and the bottom space remain,
                // so items touch the parent's sides and top.
                if(spanIndex == 0){
                    outRect.set(0,0,mSpace/2,mSpace);
                }else{
                    outRect.set(mSpace/2,0,0,mSpace);
                }
            }
        }
    }
}

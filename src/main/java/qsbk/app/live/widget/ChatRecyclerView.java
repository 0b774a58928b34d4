/*
 * RecyclerView that takes over a gesture once a move step is clearly horizontal, then consumes the
 * rest of that gesture itself. It also draws no bottom fading edge.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChatRecyclerView extends RecyclerView {
    public ChatRecyclerView(Context context) {
        super(context);
    }

    public ChatRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //水平滑动明显大于竖直滑动时拦截触摸事件
    int lastX, lastY;
    /**
     * Set when a horizontal step is claimed, cleared on every ACTION_DOWN, and read by
     * onTouchEvent.
     */
    boolean intercept = false;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Raw screen coordinates are used, so the deltas ignore this view's own position and
        // scrolling.
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                intercept = false;
                lastY = y;
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured per move event, not from the down point. A step counts as
                // horizontal when |dx| > 5 px and |dy|*10 < |dx|. For example, dx 20 with dy 1
                // qualifies, but dx 20 with dy 2 does not.
                int dx = x - lastX;
                int dy = y - lastY;
                lastY = y;
                lastX = x;
                if(Math.abs(dx) > 5) {
                    if(Math.abs(dy) * 10 < Math.abs(dx)) {
                        intercept = true;
                        // Returning here skips RecyclerView's own intercept handling for this
                        // event.
                        return true;
                    }else
                        intercept = false;
                }
                break;
            default:
                break;
        }
        ret = super.onInterceptTouchEvent(event);
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(intercept) {	//已拦截水平滑动时直接消费事件
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        // A strength of zero means no fade is drawn at the bottom edge.
        return 0;
    }
}

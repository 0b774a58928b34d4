/*
 * Turns a touch sequence on this row into either a click or a slide. ACTION_DOWN records the start
 * point. On ACTION_UP, a horizontal travel of at least 20 dp in either direction calls onSlide,
 * and anything shorter calls onClick, ignoring vertical travel. A cancelled gesture calls neither.
 * DOWN, UP and CANCEL return true, while every other action returns false.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import qsbk.app.core.utils.DisplayUtils;

public class SlideItemLayout extends LinearLayout {
	private OnSlideItemListener mOnSlideItemListener;
	private float mFirstY;
	private float mFirstX;
	private boolean mIntercept=false;

	public SlideItemLayout(Context context) {
		this(context, null);
	}

	public SlideItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSlideItemListener(OnSlideItemListener listener) {
		mOnSlideItemListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				mFirstX = x;
				mFirstY = y;

				break;
			// A cancelled gesture fires neither a click nor a slide.
			case MotionEvent.ACTION_CANCEL :
				break;
			case MotionEvent.ACTION_UP :
			{

				float dx = x - mFirstX;
				float dy = y - mFirstY;
				//滑动大于20dp算是滑动，否则算是点击
				if (Math.abs(dx) >= DisplayUtils.dp2Px(20)) {// 如果沿X方向移动,则认定为侧滑,
					if (mOnSlideItemListener != null) {
						mOnSlideItemListener.onSlide();
					}
				}
				else {
					// 点击条目
					if (mOnSlideItemListener != null) {
						mOnSlideItemListener.onClick();
					}
				}
			}				break;
			default :
				// Any other action, such as moves, is reported as not handled.
				result = false;
				break;
		}
		return result;
	}

	public interface OnSlideItemListener {
		void onClick();

		void onSlide();
	}
}

/*
 * Animates a solid bar that grows from the left edge by OFFSET pixels every REFRESH_INTERNAL
 * milliseconds until it spans the view's width. Its color comes from styleable index 0 and
 * defaults to opaque red. Becoming visible starts the ticking. Hiding or detaching the view, or
 * reaching full width, clears continueRefresh so the next tick does not reschedule itself. mWidth
 * is never reset, so showing the view again resumes from the current width.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

public class DefaultView extends View{
	
	private final static int OFFSET = 15;
	
	private final static int REFRESH_INTERNAL = 40;
	
	private int mProgressColor = 0xFFFF0000;
	
	private float mWidth;
	
	private Paint mProgressPaint;
	
	private Handler mHandler = new Handler();
	
	private float mMaxWidth;
	
	private boolean continueRefresh = true;
	
	public DefaultView(Context context) {
		this(context, null);
	}
	
	public DefaultView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public DefaultView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// Attribute index 0 of the DefaultView styleable overrides the default progress color.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultView, defStyle, 0);
		mProgressColor = a.getColor(0, mProgressColor);
		a.recycle();
		
		mProgressPaint = new Paint();
		mProgressPaint.setColor(mProgressColor);
		mProgressPaint.setStyle(Paint.Style.FILL);
	}
	
	private Runnable mRefreshRunable = new Runnable() {
		@Override
		public void run() {
			// The cap is re-read on every tick, so a resize during the animation changes where it
			// stops. Example: with width 100 the bar goes 0, 15, … 90, then 90 + 15 > 100 clamps
			// it to 100 and stops.
			mMaxWidth = getWidth();
			if(mWidth + OFFSET > mMaxWidth){
				mWidth = mMaxWidth;
				/**
				 * 到达最大宽度, 不继续刷新
				 */
				continueRefresh = false;
			}
			else{
				mWidth = mWidth + OFFSET;
			}
			invalidate();
			
			if(continueRefresh){
				// Rescheduling goes through View.postDelayed, while onVisibilityChanged uses
				// mHandler; both queue the same runnable.
				postDelayed(mRefreshRunable, REFRESH_INTERNAL);
			}
		}
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, mWidth, getHeight(), mProgressPaint);
	}
	
	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(visibility == View.VISIBLE){
			continueRefresh = true;
			// If the bar is already full, this starts a single tick that re-clamps to the width
			// and stops again.
			mHandler.postDelayed(mRefreshRunable, REFRESH_INTERNAL);
		}
		else{
			continueRefresh = false;
		}
	};
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the flag is cleared, so an already-queued tick still runs once but does not post
		// another.
		continueRefresh = false;
	}
}

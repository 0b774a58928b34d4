/*
 * Draws a video-recording progress bar. mProgress, in the same units as the segments' endTime, is
 * scaled against mMaxRecordTime to the padded content width. With segment data, each segment is
 * filled up to its end, followed by a divider line. A tail then runs from the last divider to the
 * current progress. While progress is at or below mMinLength, fills use the highlight paint
 * instead of the progress paint. setProgress clamps the value and skips unchanged ones. While
 * attached, it posts at most one pending invalidation, with mRefreshIsPosted merging rapid
 * updates. setVideoRecordDatas and setMaxRecordTime do not redraw on their own.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import qsbk.app.remix.R;
import qsbk.app.remix.model.VideoRecordData;

public class RecordProgressView extends View {

	private int mDividerColor = 0;
	/**
	 * A dimension in pixels once read from attributes. It is used both as the divider stroke width
	 * and as the gap each divider takes out of its segment.
	 */
	private float mDividerWidth = 3;
	private int mProgressColor = 0xFFFFFFFF;
	private int mHighLightColor = 0xFFFF0000;
	/**
	 * Threshold against mProgress. The bar switches from the highlight paint to the progress paint
	 * only once progress is strictly greater than this.
	 */
	private int mMinLength = 3000;
	private long mMaxRecordTime;
	/**
	 * Read from attributes and returned by getMax, but drawing and clamping use mMaxRecordTime
	 * instead.
	 */
	private int mMax = 100;

	private TextPaint mProgressPaint, mDividerPaint, mHighLightPaint;

	private ArrayList<VideoRecordData> videoRecordDatas;

	private long mProgress;
	private boolean mLastSegmentSelected;

	private RefreshProgressRunnable mRefreshProgressRunnable;
	/**
	 * True while a RefreshProgressRunnable is queued. It stops repeated setProgress calls from
	 * queuing more than one invalidation.
	 */
	private boolean mRefreshIsPosted;

	/**
	 * Once set to true it cannot be cleared, and every setProgress call is then rejected.
	 */
	private boolean mIndeterminate;

	private boolean mAttached;

	public RecordProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	public RecordProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RecordProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RecordProgressView, defStyle, 0);

		// Styleable indices 0 to 5 map in order to divider color, divider width, progress color,
		// highlight color, minimum length and max.
		mDividerColor = a.getColor(0, mDividerColor);
		mDividerWidth = a.getDimension(1, mDividerWidth);
		mProgressColor = a.getColor(2, mProgressColor);
		mHighLightColor = a.getColor(3, mHighLightColor);
		mMinLength = a.getInt(4, mMinLength);
		mMax = a.getInt(5, mMax);
		a.recycle();

		// Set up a default TextPaint object
		mProgressPaint = new TextPaint();
		mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setTextAlign(Paint.Align.LEFT);

		mDividerPaint = new TextPaint();
		mDividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mDividerPaint.setTextAlign(Paint.Align.LEFT);

		mHighLightPaint = new TextPaint();
		mHighLightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mHighLightPaint.setTextAlign(Paint.Align.LEFT);

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();

	}

	/**
	 * Copies the color and width fields into the paints. It does not call invalidate, so a
	 * setter's change shows only on the next draw.
	 */
	private void invalidateTextPaintAndMeasurements() {
		mProgressPaint.setColor(mProgressColor);

		mDividerPaint.setColor(mDividerColor);
		mDividerPaint.setStrokeWidth(mDividerWidth);

		mHighLightPaint.setColor(mHighLightColor);
		mHighLightPaint.setStrokeWidth(mDividerWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		int contentWidth = getWidth() - paddingLeft - paddingRight;
		int contentHeight = getHeight() - paddingTop - paddingBottom;

		/** 计算进度条*/
		int progressLength = 0;
		if (mMaxRecordTime > 0) {
			// Uses long integer division before the cast. Example: content width 300, progress
			// 4500 and max 15000 give 300 * 4500 / 15000 = 90 px.
			progressLength = (int) (contentWidth * mProgress / mMaxRecordTime);
		}

		if (videoRecordDatas != null && mMaxRecordTime > 0) {//有分段数据

			float start = 0;
			float lastSegmentEndPosition = 0;
			VideoRecordData record = null;
			long end = 0;
			for (int i = 0; i < videoRecordDatas.size(); i++) {
				record = videoRecordDatas.get(i);
				end = record.endTime;
				// Example: with width 300, max 15000, divider 3 and endTime 5000, the end position
				// is 100 and length is 97. The fill covers 0 to 97, the divider is centred at
				// 98.5, and the next start is 100.
				lastSegmentEndPosition = (float) (contentWidth * end / mMaxRecordTime);

				float length = (lastSegmentEndPosition - mDividerWidth) > 0 ? (lastSegmentEndPosition - mDividerWidth) : 0;
                //总时长大于最短时长显示白色
				if(mProgress>mMinLength){
					canvas.drawRect(paddingLeft + start, paddingTop, paddingLeft + length,
							contentHeight, mProgressPaint);
				}
				else{
					canvas.drawRect(paddingLeft + start, paddingTop, paddingLeft + length,
							contentHeight, mHighLightPaint);
				}

				// Centred in the dividerWidth gap between this segment's fill and the next start.
				canvas.drawLine(paddingLeft + length + mDividerWidth / 2, paddingTop, paddingLeft + length + mDividerWidth / 2, contentHeight, mDividerPaint);

				start = length + mDividerWidth;
			}

			if (mLastSegmentSelected && record != null) {
				// Starts at the previous segment's end position, or at 0 for a single segment. The
				// highlight then covers the last segment, including its divider.
				float startX = (videoRecordDatas.size() - 2) >= 0 ? (contentWidth * videoRecordDatas.get(videoRecordDatas.size() - 2).endTime / mMaxRecordTime) : 0;
				canvas.drawRect(paddingLeft + startX, paddingTop, (float) (paddingLeft + contentWidth * record.endTime / mMaxRecordTime), contentHeight, mHighLightPaint);
			}

			// end is the last segment's endTime, or 0 for an empty list, in which case the tail
			// starts at 0.
			if (mProgress > end) {//大于最后一个断点
                //总时长大于最短时长显示白色
                if(mProgress>mMinLength) {
					canvas.drawRect(paddingLeft + start, paddingTop, paddingLeft + progressLength,
							contentHeight, mProgressPaint);
				}
				else {
					canvas.drawRect(paddingLeft + start, paddingTop, paddingLeft + progressLength,
							contentHeight, mHighLightPaint);
				}
			}

		}
		else{
			//总时长大于最短时长显示白色
			if(mProgress>mMinLength) {
				canvas.drawRect(paddingLeft, paddingTop, paddingLeft + progressLength,
						contentHeight, mProgressPaint);
			}
			else {
				canvas.drawRect(paddingLeft, paddingTop, paddingLeft + progressLength,
						contentHeight, mHighLightPaint);
			}
		}
	}

	public void setVideoRecordDatas(ArrayList<VideoRecordData> videoRecordDatas) {
		this.videoRecordDatas = videoRecordDatas;
	}

	public void setMaxRecordTime(long maxRecordTime) {
		this.mMaxRecordTime = maxRecordTime;
	}

	/**
	 * Sets the progress color
	 *
	 * @param color The progress color
	 */
	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidateTextPaintAndMeasurements();
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidateTextPaintAndMeasurements();
	}

	public void setDividerWidth(float width) {
		mDividerWidth = width;
		invalidateTextPaintAndMeasurements();
	}

	public int getMax() {
		return mMax;
	}

	public synchronized boolean isIndeterminate() {
		return mIndeterminate;
	}

	public synchronized void setIndeterminate(boolean indeterminate) {
		// Only allows a change from false to true. Example: after setIndeterminate(true), a call
		// to setIndeterminate(false) leaves it true.
		if (!mIndeterminate && indeterminate != mIndeterminate) {
			// Keep the indeterminate mode if we are not allowed to switch
			mIndeterminate = indeterminate;
		}
	}

	/**
	 * 获取进度,需要转换成百分比再使用
	 */
	public long getProgress() {
		return mProgress;
	}

	public synchronized boolean setProgress(long progress) {
		if (mIndeterminate) {
			return false;
		}

		// With mMaxRecordTime still 0, every value clamps to 0, so setMaxRecordTime should come
		// before setProgress.
		progress = constrain(progress, 0, mMaxRecordTime);

		if (progress == mProgress) {
			// No change from current
			return false;
		}
		mProgress = progress;
		refreshProgress();
		return true;
	}

	private long constrain(long amount, long low, long high) {
		return amount < low ? low : (amount > high ? high : amount);
	}

	private void refreshProgress() {
		if (mRefreshProgressRunnable == null) {
			mRefreshProgressRunnable = new RefreshProgressRunnable();
		}

		// Before attachment nothing is posted. onAttachedToWindow instead invalidates once when
		// the view is attached.
		if (mAttached && !mRefreshIsPosted) {
			post(mRefreshProgressRunnable);
			mRefreshIsPosted = true;
		}
	}

	private synchronized void doRefreshProgress() {
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIndeterminate) {
		}
		synchronized (this) {
			doRefreshProgress();
		}
		mAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mIndeterminate) {
		}
		if (mRefreshProgressRunnable != null) {
			// Dropping the queued runnable and clearing the flag lets refreshProgress post again
			// after a later attach.
			removeCallbacks(mRefreshProgressRunnable);
			mRefreshIsPosted = false;
		}
		super.onDetachedFromWindow();
		mAttached = false;
	}

	public boolean isLastSegmentSelected() {
		return mLastSegmentSelected;
	}

	public void setLastSegmentSelected(boolean lastSegmentSelected) {
		this.mLastSegmentSelected = lastSegmentSelected;
		// Redraws so the highlight on the last segment appears or disappears.
		refreshProgress();
	}

	/**
	 * 是否达到最小时间
	 */
	public boolean isMeetMinLength() {
		// Checks the recorded progress against the minimum length.
		return mMaxRecordTime > 0 && mMinLength > 0 && mProgress >= mMinLength;
	}

	private class RefreshProgressRunnable implements Runnable {

		@Override
		public void run() {
			// Locks the view, like the synchronized setProgress, so clearing mRefreshIsPosted
			// cannot interleave with a post decision made in setProgress.
			synchronized (RecordProgressView.this) {
				doRefreshProgress();
				mRefreshIsPosted = false;
			}
		}
	}
}

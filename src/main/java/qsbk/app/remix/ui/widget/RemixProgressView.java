/*
 * Draws a segmented timeline with a thin cursor at the current progress. mSegmentInfos is read as
 * pairs of (color index, end time). Each segment is filled to its scaled end, with a gap of
 * mProgressWidth between segments, and the final pair always reaches the full content width.
 * Progress is either pushed through setProgress or polled from an OnProgressUpdateListener every
 * 120 ms. Redraws are merged into one posted runnable while attached, the same way as in
 * RecordProgressView.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.R;

/**
 * 进度条和分段显示的View.
 */
public class RemixProgressView extends View {

	/** 默认颜色值 */
	private int mProgressColor = R.color.white;
	/** 默认颜色值2 */
	public static int[] mSegmentColors = { R.color.remix_progress_1, R.color.remix_progress_2, R.color.remix_progress_3, R.color.remix_progress_4 };

	/**
	 * One paint per entry of mSegmentColors, sized when the view is created. A color array set
	 * later must not be longer than the one present at init.
	 */
	private TextPaint[] mSegmentPaints;
	private TextPaint mProgressPaint;

	/**
	 * Flat pairs: each even index selects an entry in mSegmentPaints, and each odd index is that
	 * segment's end time in mMaxVideoDuration units.
	 */
	private int[] mSegmentInfos;
	/**进度条的最大值*/
	private long mMaxVideoDuration;
	/** 当前进度 */
	private long mProgress;
	/** 进度条的粗细 */
	private int mProgressWidth;

	private ProgressUpdateRunnable mProgressUpdateRunnable;
	private OnProgressUpdateListener mProgressUpdateListener;
	private RefreshProgressRunnable mRefreshProgressRunnable;
	/** 视图是否已经依附在Window上 */
	private boolean mAttached;
	/** 界面刷新是否挂起 */
	private boolean mRefreshIsPosted;
	/** 不做任何的正向展示 */
	private boolean mIndeterminate;

	public RemixProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	public RemixProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RemixProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// 给进度条颜色和进度条宽度赋值
		mSegmentPaints = new TextPaint[mSegmentColors.length];
		for (int i = 0; i < mSegmentColors.length; i++) {
			// Set up a default TextPaint object
			mSegmentPaints[i] = new TextPaint();
			mSegmentPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			mSegmentPaints[i].setTextAlign(Paint.Align.LEFT);
		}

		mProgressPaint = new TextPaint();
		mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setTextAlign(Paint.Align.LEFT);

		// 2 dp in pixels. It is both the cursor width and the gap left between segments.
		mProgressWidth = DisplayUtils.dp2Px(2);

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	private void invalidateTextPaintAndMeasurements() {
		for (int i = 0; i < mSegmentColors.length; i++) {
			// mSegmentColors and mProgressColor hold color resource ids, which are resolved here
			// through the view's resources.
			mSegmentPaints[i].setColor(getResources().getColor(mSegmentColors[i]));
		}
		mProgressPaint.setColor(getResources().getColor(mProgressColor));
		mProgressPaint.setStrokeWidth(mProgressWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 获取内容距离视图边框的间距
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		// 总的内容宽度,水平方向
		int contentWidth = getWidth() - paddingLeft - paddingRight;
		// 总的内容高度,竖直方向
		int contentHeight = getHeight() - paddingTop - paddingBottom;

		float start = 0;
		float lastSegmentEndPosition = 0;

		if (mMaxVideoDuration > 0) {
			int len = 0;

			if (mSegmentInfos != null) {

				len = mSegmentInfos.length;
			}
			// An odd-length array drops its last element, and a single element draws no segments.
			for (int i = 0; i < len && (i + 1) < len; i += 2) {
				int color = mSegmentInfos[i];
				int size = mSegmentInfos[i + 1];
				// Example: width 300, max 10000, width 4 and pairs {0,2000, 1,5000}. The first
				// segment ends at 60 - 2 = 58, the next starts at 62, and the last is forced to
				// end at 300 - 2 = 298.
				if (i == len - 2) {// 最后一个是直接加到最后的
					lastSegmentEndPosition = contentWidth;
				}
				else {
					// Long integer division happens before the float cast, so positions are whole
					// pixels.
					lastSegmentEndPosition = (float) (contentWidth * size / mMaxVideoDuration);
				}

				// mProgressWidth / 2 is integer division, and the trim is skipped when it would
				// leave a zero or negative end.
				if (lastSegmentEndPosition - mProgressWidth / 2 > 0) {
					lastSegmentEndPosition -= mProgressWidth / 2;
				}
				// The color value is used directly as an index, so it must lie within
				// mSegmentPaints.
				canvas.drawRect(paddingLeft + start, paddingTop, paddingLeft + lastSegmentEndPosition, contentHeight, mSegmentPaints[color]);
				start = lastSegmentEndPosition + mProgressWidth;
			}

			//画当前
			lastSegmentEndPosition = (float) (contentWidth * mProgress / mMaxVideoDuration);
			// Example: progress 5000 with max 10000 and width 300 puts the cursor at 150 to 154.
			canvas.drawRect(paddingLeft + lastSegmentEndPosition, paddingTop, paddingLeft + lastSegmentEndPosition + mProgressWidth, contentHeight, mProgressPaint);
		}
	}

	/**
	 * 设置分段信息
	 *
	 * @param segmentInfos int[2*n] 存储颜色分段，偶数为颜色的判断值，奇数为分段的结束时间
	 */
	public void setSegmentInfos(int[] segmentInfos) {
		this.mSegmentInfos = segmentInfos;
		refreshProgress();
	}

	public void setMaxVideoDuration(long maxVideoDuration) {
		this.mMaxVideoDuration = maxVideoDuration;
	}

	public long getMaxVideoDuration() {
		return mMaxVideoDuration;
	}

	/**
	 * 设置分段颜色
	 *
	 * @param colors int[] 存放颜色值
	 */
	public void setSegmentColors(int[] colors) {
		// mSegmentColors is static, so this changes the array that every instance reads, but only
		// this instance's paints are updated.
		mSegmentColors = colors;
		invalidateTextPaintAndMeasurements();
	}

	public synchronized boolean isIndeterminate() {
		return mIndeterminate;
	}

	public synchronized void setIndeterminate(boolean indeterminate) {
		if (!mIndeterminate && indeterminate != mIndeterminate) {
			// 不再指示器模式, 我们不允许去改变
			mIndeterminate = indeterminate;
		}
	}

	public long getProgress() {
		return mProgress;
	}

	/**
	 * 设置当前进度
	 */
		public synchronized boolean setProgress(long progress) {
		if (mIndeterminate) {
			return false;
		}

		// With mMaxVideoDuration still 0, every value clamps to 0.
		progress = constrain(progress, 0, mMaxVideoDuration);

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

		// Before attachment nothing is posted, and onAttachedToWindow invalidates once instead.
		if (mAttached && !mRefreshIsPosted) {
			post(mRefreshProgressRunnable);
			mRefreshIsPosted = true;
		}
	}

	public synchronized void doRefreshProgress() {
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIndeterminate) {
			// 不做任何的正在展示
		}
		synchronized (this) {
			doRefreshProgress();
		}
		mAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mIndeterminate) {
			// 不做任何的正在展示
		}
		if (mRefreshProgressRunnable != null) {
			// Lets a later attach post a refresh again.
			removeCallbacks(mRefreshProgressRunnable);
			mRefreshIsPosted = false;
		}
		super.onDetachedFromWindow();
		mAttached = false;
	}

	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		mProgressUpdateListener = listener;
		if (mProgressUpdateListener != null) {
			if (mProgressUpdateRunnable == null) {
				mProgressUpdateRunnable = new ProgressUpdateRunnable();
			}
			// Each call with a listener queues the shared runnable once more. Setting the listener
			// to null ends the polling, because the runnable then skips reposting.
			postDelayed(mProgressUpdateRunnable, 100);
		}
	}

	private class ProgressUpdateRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (RemixProgressView.this) {
				if (mProgressUpdateListener != null) {
					// While the view is not visible, polling continues but the progress is neither
					// queried nor applied.
					if (getVisibility() == VISIBLE) {
						long progress = mProgressUpdateListener.onProgressUpdate();
						setProgress(progress);
					}
					// Reschedules every 120 ms for as long as a listener is set.
					postDelayed(mProgressUpdateRunnable, 120);
				}
			}
		}
	}

	/**
	 * 绘制界面.
	 */
	private class RefreshProgressRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (RemixProgressView.this) {
				doRefreshProgress();
				// Runs under the view's lock, so clearing the flag does not race with setProgress
				// deciding whether to post.
				mRefreshIsPosted = false;
			}
		}
	}

	public interface OnProgressUpdateListener {
		long onProgressUpdate();
	}
}

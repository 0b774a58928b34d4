/*
 * Draws a round button whose inside shows a moving sine wave, filled to a level set by setPercent,
 * with a highlight image on top. The first onDraw reads the size, builds the wave samples and an
 * offscreen bitmap, and starts a 50 ms handler loop. Each tick shifts the wave's start index and
 * invalidates the view. Each frame paints a disc, the wave and a ring into the offscreen bitmap.
 * The loop stops when the view is hidden or detached and restarts when it is visible again after
 * the first draw.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

public class SendContinueButton extends View {
	
	/**
	 * 前景色
	 */
	private int mForegroundColor = Color.rgb(253, 170, 46);
	/**
	 * 背景色
	 */
	private int mBackgroundColor = Color.rgb(253, 219, 46);
	/**
	 * Fill level: 1 puts the wave's baseline at y = 0, 0.5 with height 200 puts it at y = 100.
	 */
	private float mPercent = 1f;
	
	public int mWidth;// 宽高
	public int mHeight;
	private float center;// 中心点
	private float radius;// 半径
	
	private int mCircleWidth = DisplayUtils.dp2Px(4);// 圆环的宽度
	/**
	 * Posts run on the looper of the thread that constructs the view.
	 */
	private Handler mHandler = new Handler();
	private Runnable mWaveRunnable;
	Path path1 = new Path();

	public SendContinueButton(Context context) {
		this(context, null);
	}

	public SendContinueButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SendContinueButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mForegroundPaint.setColor(mForegroundColor);// 画笔颜色
		mForegroundPaint.setStyle(Style.FILL);// 实心圆
		mForegroundPaint.setAntiAlias(true);// 抗锯齿
		// SRC_IN keeps wave pixels only where the disc is already in the bitmap, so the wave is
		// clipped to the circle; the disc must be painted first.
		mForegroundPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));//交集 显示上层图像

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);// 画笔颜色
		mBackgroundPaint.setStrokeWidth(mCircleWidth);// 圆环宽度
		mBackgroundPaint.setAntiAlias(true);// 抗锯齿

		highlightBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.live_gift_highlight);
	}
	
	private Bitmap bitmap;
	
	private Canvas bitmapCanvas;

	private Bitmap highlightBitmap;

	private Paint mBackgroundPaint;
	private Paint mForegroundPaint = new Paint();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Zero means not yet set up; the size is read once here and not re-read later.
		if (mWidth == 0) {
			mWidth = getWidth();// 获取宽高
			mHeight = getHeight();
			center = mWidth / 2;// 中心点
			radius = center - mCircleWidth;// 半径
			
			initWavePoints();
			bitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			loadWave();
		}

		mBackgroundPaint.setStyle(Style.FILL);
		// The offscreen bitmap is copied to the screen before this frame's shapes are painted into
		// it.
		canvas.drawBitmap(bitmap, 0, 0, mBackgroundPaint);
		bitmapCanvas.drawCircle(center, center, radius, mBackgroundPaint);
		
		canvas.drawBitmap(highlightBitmap, 0, 0, new Paint());
		setWavePath(path1, waveIndex1, wavePoints1);
		bitmapCanvas.drawPath(path1, mForegroundPaint);

		mBackgroundPaint.setStyle(Style.STROKE);// 空心圆环
		// Width 100 and ring 8 give radius 46, so the stroke spans 42 to 50 and meets the disc's
		// edge at 42.
		bitmapCanvas.drawCircle(center, center, center - mCircleWidth / 2, mBackgroundPaint);// 画空心圆环
	}

	/**
	 * 波形采样点之间的水平间隔
	 */
	public int mStep = DisplayUtils.dp2Px(2);

	private int[] wavePoints1;

	/**
	 * 绘制波形的起始点
	 */

	private int waveIndex1;

	private void setWavePath(Path path, int waveIndex, int[] points) {
		path.reset();// 重置路径 
		path.moveTo(0, mHeight);
		int n = points.length;
		for (int i = 0; i < n; i++) {
			// Rotates the samples: with n = 100 and waveIndex 8, the path starts at sample 8 and
			// wraps to 0 after 99.
			int index = (waveIndex + i) % n;
			path.lineTo(i * mStep, points[index] + mHeight * (1-mPercent));
		}
		// 一定要连接到最后一个点，保证path区域封闭
		int index = (waveIndex + n - 1) % n;
		path.lineTo(mWidth, points[index] + mHeight* (1-mPercent) );
		path.lineTo(mWidth, mHeight);
		path.close();
	}
	
	public void setPercent(float percent) { 
		mPercent = percent;
	}

	/**
	 * 初始化波浪线
	 */
	private void initWavePoints() {
		// Spreads one full sine period over the 2 * width / step samples.
		double omega = Math.PI * mStep / mWidth;
		int amplitude = DisplayUtils.dp2Px( 6);
		if (wavePoints1 == null)
			wavePoints1 = new int[2 * mWidth / mStep];
		for (int i = 0; i < wavePoints1.length; ++i) {
			wavePoints1[i] = (int) (amplitude * Math.sin(omega * i));
		}
		waveIndex1 = 0;
	}

	/**
	 * 启动不断轮询
	 */
	private void loadWave() {
		if (mWaveRunnable == null) {
			mWaveRunnable = new Runnable() {
				@Override
				public void run() {
					invalidate();
					waveIndex1+=4;
					if (wavePoints1 != null && waveIndex1 >= wavePoints1.length) {
						waveIndex1 = 0;
					}
					loadWave();
				}
			};
		}
		// Clears any pending post first, so repeated calls keep a single loop running.
		mHandler.removeCallbacks(mWaveRunnable);
		mHandler.postDelayed(mWaveRunnable, 50);
	}
	
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// The wave data and bitmap exist only after the first draw, so the loop is not restarted
		// before then.
		if(visibility == View.VISIBLE && mWidth != 0){
			loadWave();
		}else {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 移除
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacksAndMessages(null);
	}
}

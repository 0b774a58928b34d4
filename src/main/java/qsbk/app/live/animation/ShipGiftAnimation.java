/*
 * Plays a ship gift: a full-width ship sails left to right across the upper third while two
 * translucent water layers rise from the bottom edge, scroll, and later sink. The ship and the
 * panel run identical translation sets. The water is driven by self-reposting Runnables
 * (raiseWave, then loadWave) that change the shared waveHeight, waveIndex1/2 and point arrays and
 * call invalidate, so onDraw rebuilds both paths from that state. A call delayed by 6500 ms starts
 * declineWave, which lowers the water and calls postNextAnim; the ship's own end only removes the
 * ship view and stops the scrolling loop.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class ShipGiftAnimation extends BaseGiftAnimation{
	
	private int shipWidth;
	private int shipHeight;
	private Point[] wavePoints1;
	private Point[] wavePoints2;
	
	private Path path1 = new Path();
	private Path path2 = new Path();
	
	private int waveHeight = 0;
	private int waveIndex1;
	private int waveIndex2;
	private Paint paint = new Paint();
	
	private Runnable mWaveRunnable;
	private Runnable mRaiseWaveRunnable;
	private Runnable mDeclieWaveRunnbale;
	
	@Override
	public void attach(Context context, LargeGiftLayout parent) {
		super.attach(context, parent);
		shipWidth = mWidth;
		// With mWidth 1080 the ship is 1080x584 (0.541 ratio, truncated).
		shipHeight = (int) (mWidth * 0.541);
		paint.setColor(Color.rgb(0, 255, 242));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public long getGiftId() {
		return 8;
	}
	
	@Override
	protected void setUserInfoPosition(View view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
		// Places the panel directly above the ship with the same horizontal centre: a left margin
		// of -(shipWidth+width)/2 puts its centre at -shipWidth/2, the ship's centre. Both start
		// off the left edge and, driven by the same animator, move as one.
		lp.topMargin = mHeight/3 - view.getHeight();
		lp.leftMargin = -(shipWidth+view.getWidth())/2;
		view.setVisibility(View.VISIBLE);
		view.setLayoutParams(lp);
		
	}

	@Override
	public void onLoadAnim(GiftInfo info) {
		
		Bitmap ship_full_bmp = getGiftBitmap(R.drawable.live_ship_full);
		
		if(termAnimIfBitmapInvalid(info,ship_full_bmp)) {
			return;
		}
		loadWaterAnim();
		final ImageView ship_full = new ImageView(context);
		ship_full.setImageBitmap(ship_full_bmp);
		setShipFullPosition(ship_full);
		
		AnimatorSet ship_full_anim_set = getShipFullAnimator(ship_full);
		// The second call builds a separate set with identical timing, so ship and panel stay
		// aligned.
		AnimatorSet ship_user_info_anim_set = getShipFullAnimator(parent.mUserInfoLayout);
		
		ship_full_anim_set.addListener(new AnimatorListenerAdapter() {	
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				removeAnimView(ship_full);
				removeCallbacks(mWaveRunnable);
			}
		});		
		
		ship_full_anim_set.start();
		ship_user_info_anim_set.start();
		// 6500 ms is 500 ms before the ship's 7000 ms crossing ends, so the water starts sinking
		// while the ship is still visible.
		postDelayed(new Runnable() {
			public void run() {
				loadDeclineWaveAnim();
			}
		}, 6500);
	}
	
	private void loadWaterAnim(){
		initWavePoints();
		raiseWave();
	}
	
	private void initWavePoints() {
		// two full sine periods across the width
		double waveLength = 4 * Math.PI;
		double omega = waveLength/mWidth;
		if(wavePoints1 == null) {
			// One point per 5 px (216 points for a width of 1080). The arrays are allocated once
			// and reused, but the points are rebuilt and both indices reset on every load.
			wavePoints1 = new Point[mWidth/5];
		}
		for(int i=0;i<wavePoints1.length;i++) {
			wavePoints1[i] = new Point();
			wavePoints1[i].x = i*5;
			// y sits on the bottom edge with a 15 px amplitude; layer 1 is raised 10 px and layer
			// 2 is phase-shifted by 200 px, so both start at the bottom edge until raiseWave lifts
			// them.
			wavePoints1[i].y = (int) (mHeight + 15 * Math.sin(omega*wavePoints1[i].x) - 10);
		}
		
		if(wavePoints2 == null) {
			wavePoints2 = new Point[mWidth/5];
		}
		for(int i=0;i<wavePoints2.length;i++) {
			wavePoints2[i] = new Point();
			wavePoints2[i].x = i*5;
			wavePoints2[i].y = (int) (mHeight + 15 * Math.sin(omega*(wavePoints2[i].x-200))) ;
		}
		waveIndex1 = 0;
		waveIndex2 = 0;
	}
	
	private void setShipFullPosition(View view) {
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(shipWidth, shipHeight);
		lp1.topMargin = mHeight/3;
		lp1.leftMargin = -shipWidth;
		((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(lp1);
		addView(view);
	}
	
	private AnimatorSet getShipFullAnimator(View view) {
		
		AnimatorSet mShipAnimatorSet = new AnimatorSet();
		
		AnimatorSet shipAnimatorslow = new AnimatorSet();
		// X runs from 0 to mWidth+shipWidth, from a start at -shipWidth to just past the right
		// edge. Half the distance is covered in the first 1000 ms, only 1/8 more over 5000 ms, and
		// the last 3/8 in 1000 ms; Y sinks mHeight/8 in the same proportions. With a width of
		// 1080, X is 1080 at 1 s, 1350 at 6 s and 2160 at 7 s.
		ObjectAnimator translationXslow1 = ObjectAnimator.ofFloat(view, "translationX", 0,(mWidth+shipWidth)*1/2);
		ObjectAnimator translationYslow1 = ObjectAnimator.ofFloat(view, "translationY", 0,(mHeight/8)*1/2);
		shipAnimatorslow.setDuration(1000);
		shipAnimatorslow.playTogether(translationXslow1,translationYslow1);
		
		AnimatorSet shipAnimatorfast = new AnimatorSet();
		ObjectAnimator translationXfast1 = ObjectAnimator.ofFloat(view, "translationX", (mWidth+shipWidth)*1/2,(mWidth+shipWidth)*5/8);
		ObjectAnimator translationYfast1 = ObjectAnimator.ofFloat(view, "translationY", (mHeight/8)*1/2,(mHeight/8)*5/8);
		shipAnimatorfast.setDuration(5000);
		shipAnimatorfast.playTogether(translationXfast1,translationYfast1);
		
		
		AnimatorSet shipAnimatorslow2 = new AnimatorSet();
		ObjectAnimator translationXslow2 = ObjectAnimator.ofFloat(view, "translationX", (mWidth+shipWidth)*5/8,mWidth+shipWidth);
		ObjectAnimator translationYslow2 = ObjectAnimator.ofFloat(view, "translationY", (mHeight/8)*5/8,mHeight/8);
		shipAnimatorslow2.setDuration(1000);
		shipAnimatorslow2.playTogether(translationXslow2,translationYslow2);
		
		mShipAnimatorSet.playSequentially(shipAnimatorslow, shipAnimatorfast, shipAnimatorslow2);
		
		mShipAnimatorSet.setTarget(view);
		return mShipAnimatorSet;
	}
	
	private void loadDeclineWaveAnim() {
		declineWave();
	}
	
	private void declineWave() {
		if(mDeclieWaveRunnbale == null) {
			mDeclieWaveRunnbale = new Runnable() {
				@Override
				public void run() {
					invalidate();
					// Lowers both layers 20 px per tick until waveHeight falls below -40. From the
					// 780 reached in the raise example, that takes 42 ticks to reach -60, leaving
					// the water 60 px below its start. waveHeight is then reset and postNextAnim
					// is called once.
					if(waveHeight < -40) {
						waveHeight = 0;
						postNextAnim();
					}else {
						waveHeight -= 20;
						updateWavePoints(wavePoints1,20);
						updateWavePoints(wavePoints2,20);
						declineWave();
					}
				}
			};
		}
		// The delay is integer milliseconds: 8000/1920 = 4 ms, and it becomes 0 for heights above
		// 8000.
		postDelayed(mDeclieWaveRunnbale, 8000/mHeight);
	}
	
	/**
	 * Screen y grows downward, so a negative height raises the points.
	 */
	private void updateWavePoints(Point[] wavePoints,int height) {
		for(int i=0;i<wavePoints.length;i++) {
			wavePoints[i].y += height;
		}
	}
	
	private void setWavePath(Path path,int index,Point[] wavePoints) {
		path.moveTo(0, mHeight);
		for(int i=0;i<wavePoints.length-1;i++) {
			// Output x = i*5 takes the y of point (index+i) modulo the length, so advancing the
			// index shifts the shape left while x stays fixed. The path then closes through both
			// bottom corners, giving a filled area under the wave.
			path.lineTo(i*5, wavePoints[(index+i)%wavePoints.length].y);
		}
		path.lineTo(mWidth, mHeight);
		path.close(); 
	}
	
	private void raiseWave() {
		if(mRaiseWaveRunnable == null) {
			mRaiseWaveRunnable = new Runnable() {
				@Override
				public void run() {
					invalidate();
					// With mHeight 1920 the limit is 768, which is passed at 780 after 39 ticks;
					// control then passes to loadWave.
					if(waveHeight > mHeight*2/5) {
						loadWave();
					}else {
						waveHeight += 20 ;
						updateWavePoints(wavePoints1, -20);
						updateWavePoints(wavePoints2, -20);
						raiseWave();
					}
				}
			};
		}
		postDelayed(mRaiseWaveRunnable, 8000/mHeight);
	}
	
	private void loadWave() {
		if(mWaveRunnable == null) {
			mWaveRunnable = new Runnable() {
				@Override
				public void run() {
					invalidate();
					// Every 100 ms both layers scroll 5 points (25 px); an index that reaches the
					// length restarts at 0. The loop runs until removeCallbacks is called on it.
					waveIndex1 += 5;
					waveIndex2 += 5;
					if(waveIndex1 >= wavePoints1.length) {
						waveIndex1 = 0;
					}
					if(waveIndex2 >= wavePoints2.length) {
						waveIndex2 = 0;
					}
					loadWave();
				}
			};
		}
		
		postDelayed(mWaveRunnable, 100);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		// setWavePath only appends segments, so both paths are reset each frame; layer 2 is drawn
		// second and more opaque (128 against 77).
		path1.reset();
		path2.reset();
		setWavePath(path1,waveIndex1,wavePoints1);	
		setWavePath(path2,waveIndex2,wavePoints2);
		
		paint.setAlpha(77);
		canvas.drawPath(path1, paint);
		paint.setAlpha(128);
		canvas.drawPath(path2, paint);
	}
	
	@Override
	public void releaseResource() {
		removeCallbacks(mWaveRunnable);
		removeCallbacks(mRaiseWaveRunnable);
		removeCallbacks(mDeclieWaveRunnbale);
	}
	
}

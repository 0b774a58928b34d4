/*
 * Plays a rocket gift: a large rocket with a flame under it, two smaller rockets at the bottom
 * corners and the sender's info panel all start just below the bottom edge and are flown up and
 * out through the top, over a LiveRocketBackground whose alpha is animated. attach must run first,
 * because every size used for layout and travel is derived there from mWidth. onLoadAnim creates
 * and positions the views, builds one AnimatorSet per view from the private get...Animator helpers
 * and starts them together. The big rocket's set is scheduled to end no earlier than any other;
 * when it ends, it removes every view and then calls postNextAnim.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.LiveRocketBackground;

public class RocketGiftAnimation extends BaseGiftAnimation{
	
	/**
	 * Pixel sizes, each a fixed fraction of mWidth set in attach, so they stay zero until attach
	 * runs.
	 */
	private int rocketWidth;
	private int rocketHeight;
	private int rocketFireHeight;
	private int rocketFireWidth;
	private int rocketSmallWidth; 
	private int rocketSmallHeight;
	
	@Override
	public void attach(Context context, LargeGiftLayout parent) {
		super.attach(context, parent);
		// With mWidth = 1080 this gives a 540x945 rocket, a 216x561 flame and 270x810 side
		// rockets; each step uses integer division, e.g. 216*13/5 = 561.
		rocketWidth = mWidth/2;
		rocketHeight = rocketWidth*7/4;
		rocketFireWidth = mWidth/5;
		rocketFireHeight = rocketFireWidth*13/5;
		rocketSmallWidth = mWidth/4;
		rocketSmallHeight = rocketSmallWidth*3;
	}
	
	@Override
	public long getGiftId() {
		return 16;
	}
	
	@Override
	protected void setUserInfoPosition(View view) {
		// Uses the panel's current size, so the panel must already be laid out (getWidth/getHeight
		// are 0 before that); the negative bottom margin puts its top edge on the parent's bottom
		// edge, centred horizontally, ready for getUserInfoAnimator to lift it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
		lp.bottomMargin = -view.getHeight();
		lp.leftMargin = (mWidth-view.getWidth())/2;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setVisibility(View.VISIBLE);
		view.setLayoutParams(lp);
	}

	@Override
	public void onLoadAnim(GiftInfo info) {
		
		Bitmap rocket_big_bmp = getGiftBitmap(R.drawable.live_rocket_big);
		Bitmap rocket_fire_bmp = getGiftBitmap(R.drawable.live_rocket_fire);
		Bitmap rocket_left_bmp = getGiftBitmap(R.drawable.live_rocket_small);
		Bitmap rocket_right_bmp = getGiftBitmap(R.drawable.live_rocket_small);
		
		// When the check reports a problem, the method returns before any view is created or
		// animator started, so nothing is left on screen.
		if(termAnimIfBitmapInvalid(info,rocket_big_bmp, rocket_fire_bmp)) {
			return;
		}
		
		final ImageView iv_rocket_left = new ImageView(context);
		iv_rocket_left.setImageBitmap(rocket_left_bmp);
		setRocketLeftPosition(iv_rocket_left);

		final ImageView iv_rocket_right = new ImageView(context);
		iv_rocket_right.setImageBitmap(rocket_right_bmp);
		setRocketRightPosition(iv_rocket_right);
		
		final LiveRocketBackground iv_rocket_bg = new LiveRocketBackground(context);
		iv_rocket_bg.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
		iv_rocket_bg.show(0);
		addView(iv_rocket_bg);
		// The three alpha animators are 0 to 0.3 over 320 ms, 0.3 held for 4040 ms, and 0.3 to 0
		// over 320 ms; they are added with playTogether, so all three start at the same moment.
		ObjectAnimator bg1 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA, 0,0.3f);
		bg1.setDuration(320);
		ObjectAnimator bg2 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA,0.3f,0.3f);
		bg2.setDuration(4040);
		ObjectAnimator bg3 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA,0.3f,0);
		bg3.setDuration(320);
		AnimatorSet background_anim_set= new AnimatorSet();
		background_anim_set.playTogether(bg1,bg2,bg3);
		background_anim_set.start();
		
		final ImageView iv_rocket_fire = new ImageView(context);
		iv_rocket_fire.setImageBitmap(rocket_fire_bmp);
		setRocketFirePosition(iv_rocket_fire);
		
		final ImageView iv_rocket_big = new ImageView(context);
		iv_rocket_big.setImageBitmap(rocket_big_bmp);
		setRocketPosition(iv_rocket_big);
		
		//userinfo
		AnimatorSet user_info_set = getUserInfoAnimator(parent.mUserInfoLayout);
		
		AnimatorSet rocket_big_anim_set = getRocketBigAnimator(iv_rocket_big);
		AnimatorSet rocket_fire_anim_set = getRocketFireAnimator(iv_rocket_fire);		
		AnimatorSet rocket_left_anim_set = getRocketLeftAnimator(iv_rocket_left);
		AnimatorSet rocket_right_anim_set = getRocketRightAnimator(iv_rocket_right);
		
		// Teardown is attached only to the big rocket: its set lasts 5000 ms (travel 5000 ms,
		// scaling 4480 ms), which matches the side rockets and the panel and is longer than the
		// flame's 3600 ms and the background's 4040 ms. clear() runs before the background is
		// removed, and postNextAnim runs last, after every view is gone.
		rocket_big_anim_set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				removeAnimView(iv_rocket_big);
				removeAnimView(iv_rocket_fire);
				removeAnimView(iv_rocket_left);
				removeAnimView(iv_rocket_right);
				iv_rocket_bg.clear();
				removeAnimView(iv_rocket_bg);
				postNextAnim();
			}
		});		
		// All five sets start back to back with no start delays, so their timelines share the same
		// zero.
		user_info_set.start();
		rocket_big_anim_set.start();
		rocket_fire_anim_set.start();
		rocket_left_anim_set.start();
		rocket_right_anim_set.start();
	}
	
	/**
	 * Pins the view to the bottom-left corner and pushes it one full height below the bottom edge,
	 * so it starts hidden; setRocketRightPosition does the same for the right corner.
	 */
	private void setRocketLeftPosition(ImageView view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rocketSmallWidth, rocketSmallHeight);
		lp.bottomMargin = -rocketSmallHeight;
		lp.leftMargin = 0;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		view.setLayoutParams(lp);
		addView(view);
	}
	
	private void setRocketRightPosition(ImageView view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rocketSmallWidth, rocketSmallHeight);
		lp.bottomMargin = -rocketSmallHeight;
		lp.rightMargin = 0;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.setLayoutParams(lp);
		addView(view);
	}
	
	/**
	 * The flame's bottom sits rocketHeight + rocketFireHeight/2 + panel height below the parent's
	 * bottom, so the flame straddles the rocket's lower edge: its upper half overlaps the rocket
	 * and its lower half hangs below. Reads the panel's height, so the panel must be laid out.
	 */
	private void setRocketFirePosition(ImageView view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rocketFireWidth, rocketFireHeight);
		final int margin_bottom = -(rocketHeight + rocketFireHeight/2 + parent.mUserInfoLayout.getHeight());
		lp.bottomMargin = margin_bottom;
		lp.leftMargin = (mWidth - rocketFireWidth)/2;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(lp);
		addView(view);
	}
	
	/**
	 * The rocket's top edge lands one panel-height below the parent's bottom, which is directly
	 * under the panel placed by setUserInfoPosition; it is centred horizontally.
	 */
	private void setRocketPosition(ImageView view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rocketWidth, rocketHeight);
		final int margin_bottom = -(rocketHeight + parent.mUserInfoLayout.getHeight());
		lp.bottomMargin = margin_bottom;
		lp.leftMargin = (mWidth - rocketWidth)/2;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(lp);
		addView(view);
	}
	
	
	/**
	 * Pairs the shared travel path with a scale sequence: 0 to 0.89 in 48 ms, 0.89 to 1.03 over
	 * 3392 ms, and 1.03 to 1.17 over 1040 ms. Scaling ends at 4480 ms, so the rocket holds 1.17
	 * for the last 520 ms of travel.
	 */
	private AnimatorSet getRocketBigAnimator(final View view) {
		AnimatorSet rocketBigPosAnim = getRocketBigPosAnimator(view);
		
		AnimatorSet rocket_big_scale_anim_set1 = new AnimatorSet();
		ObjectAnimator scalex1 = ObjectAnimator.ofFloat(view, "scaleX", 0,0.89f);
		ObjectAnimator scaley1 = ObjectAnimator.ofFloat(view, "scaleY", 0,0.89f);
		rocket_big_scale_anim_set1.setDuration(48);
		rocket_big_scale_anim_set1.playTogether(scalex1,scaley1);

		AnimatorSet rocket_big_scale_anim_set2 = new AnimatorSet();
		ObjectAnimator scalex2 = ObjectAnimator.ofFloat(view, "scaleX", 0.89f,1.03f);
		ObjectAnimator scaley2 = ObjectAnimator.ofFloat(view, "scaleY", 0.89f,1.03f);
		rocket_big_scale_anim_set2.setDuration(3392);
		rocket_big_scale_anim_set2.playTogether(scalex2,scaley2);

		AnimatorSet rocket_big_scale_anim_set3 = new AnimatorSet();
		ObjectAnimator scalex3 = ObjectAnimator.ofFloat(view, "scaleX", 1.03f,1.17f);
		ObjectAnimator scaley3 = ObjectAnimator.ofFloat(view, "scaleY", 1.03f,1.17f);
		rocket_big_scale_anim_set3.setDuration(1040);
		rocket_big_scale_anim_set3.playTogether(scalex3,scaley3);
				
		AnimatorSet rocketBigScaleAnim = new AnimatorSet();
		rocketBigScaleAnim.playSequentially(rocket_big_scale_anim_set1, rocket_big_scale_anim_set2, rocket_big_scale_anim_set3);
				
		AnimatorSet rocketBigAnim  = new AnimatorSet();
		rocketBigAnim.playTogether(rocketBigPosAnim,rocketBigScaleAnim);
		rocketBigAnim.setTarget(view);
		return rocketBigAnim;
	}
	
	/**
	 * The flame reuses the big rocket's travel path, so the two stay locked together, and only its
	 * height scales. It flares to 2.68 over 1120 ms, drops to 1 in 280 ms, holds for 2000 ms, then
	 * flares to 2.68 in 200 ms. That ends at 3600 ms, and it stays at 2.68 while travel continues
	 * to 5000 ms.
	 */
	private AnimatorSet getRocketFireAnimator(final View view) {
		AnimatorSet rocketBigPosAnim = getRocketBigPosAnimator(view);
		
		ObjectAnimator scaley1 = ObjectAnimator.ofFloat(view, "scaleY", 0,2.68f);
		scaley1.setDuration(1120);
		
		ObjectAnimator scaley2 = ObjectAnimator.ofFloat(view, "scaleY", 2.68f,1f);
		scaley2.setDuration(280);
		
		ObjectAnimator scaley3 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1);
		scaley3.setDuration(2000);
		
		ObjectAnimator scaley4 = ObjectAnimator.ofFloat(view, "scaleY", 1, 2.68f);
		scaley4.setDuration(200);
		
		AnimatorSet rocketFireScaleYAnim = new AnimatorSet();
		rocketFireScaleYAnim.playSequentially(scaley1,scaley2,scaley3,scaley4);
		
		AnimatorSet rocketFireAnim = new AnimatorSet();
		rocketFireAnim.playTogether(rocketBigPosAnim,rocketFireScaleYAnim);
		rocketFireAnim.setTarget(view);
		
		return rocketFireAnim;
	}
	
	/**
	 * The distance is the screen height plus everything stacked below the bottom edge (rocket,
	 * lower half of the flame, panel), so the last step carries the flame's bottom to the top
	 * edge. Example: mHeight 1920, rocket 945, flame 561, panel 100 gives a total of 3245. The
	 * view reaches -1442 after 720 ms (int math truncates -12980/9 toward zero), eases back to
	 * -1081 over 3460 ms, then goes to -3245 in 820 ms.
	 */
	private AnimatorSet getRocketBigPosAnimator(final View view) {
		final int totalHeight = mHeight + rocketHeight + rocketFireHeight/2 + parent.mUserInfoLayout.getHeight();
		final int bottom_margin = -totalHeight ;
		ObjectAnimator translate_y_1 = ObjectAnimator.ofFloat(view, "translationY", 0f, bottom_margin*4/9);
		translate_y_1.setDuration(720);
		
		ObjectAnimator translate_y_2 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*4/9, bottom_margin/3);
		translate_y_2.setDuration(3460);
		
		ObjectAnimator translate_y_3 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin/3, bottom_margin);
		translate_y_3.setDuration(820);
		
		AnimatorSet rocketBigAnim = new AnimatorSet();
		rocketBigAnim.playSequentially(translate_y_1,translate_y_2,translate_y_3);
		return rocketBigAnim;
	}
	
	/**
	 * Uses the same total and endpoints as getRocketBigPosAnimator, but the slow phase ends at
	 * 11/30 of the distance (-1189 in that example) rather than 1/3 (-1081).
	 */
	private AnimatorSet getUserInfoAnimator(final View view) {
		final int totalHeight = mHeight + rocketHeight + rocketFireHeight/2 + parent.mUserInfoLayout.getHeight();
		final int bottom_margin = -totalHeight ;
		ObjectAnimator translate_y_1 = ObjectAnimator.ofFloat(view, "translationY", 0f, bottom_margin*4/9);
		translate_y_1.setDuration(720);
		
		ObjectAnimator translate_y_2 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*4/9, bottom_margin*11/30);
		translate_y_2.setDuration(3460);
		
		ObjectAnimator translate_y_3 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*11/30, bottom_margin);
		translate_y_3.setDuration(820);
		
		AnimatorSet userInfoAnim = new AnimatorSet();
		userInfoAnim.playSequentially(translate_y_1,translate_y_2,translate_y_3);
				
		return userInfoAnim;
	}
	
	/**
	 * The distance is the screen height plus the rocket's own height, which carries it from just
	 * below the bottom edge to just past the top. With mHeight 1920 and height 810, it reaches
	 * -910 after 1160 ms, -1001 after 3220 ms more, and -2730 after 620 ms, 5000 ms in all. Scale
	 * holds at 0.7 for 1440 ms, then grows to 0.88 over 1400 ms and stays there.
	 */
	private AnimatorSet getRocketLeftAnimator(final View view) {
		int totalHeight = mHeight + rocketSmallHeight;
		final int bottom_margin = -totalHeight ;
		ObjectAnimator translate_y_1 = ObjectAnimator.ofFloat(view, "translationY", 0f, bottom_margin*3/9);
		translate_y_1.setDuration(1160);
		
		ObjectAnimator translate_y_2 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*3/9, bottom_margin*11/30);
		translate_y_2.setDuration(3220);
		
		ObjectAnimator translate_y_3 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*11/30, bottom_margin);
		translate_y_3.setDuration(620);
		
		AnimatorSet moveLeftAnim = new AnimatorSet();
		moveLeftAnim.playSequentially(translate_y_1,translate_y_2,translate_y_3);
		
		AnimatorSet scaleLeftAnim = new AnimatorSet();
		AnimatorSet scale_left_1 = new AnimatorSet();
		ObjectAnimator scale_x_left_1 = ObjectAnimator.ofFloat(view, "scaleX", 0.7f,0.7f);
		ObjectAnimator scale_y_left_1 = ObjectAnimator.ofFloat(view, "scaleY", 0.7f,0.7f);
		scale_left_1.setDuration(1440);
		scale_left_1.playTogether(scale_x_left_1,scale_y_left_1);
		
		AnimatorSet scale_left_2 = new AnimatorSet();
		ObjectAnimator scale_x_left_2 = ObjectAnimator.ofFloat(view, "scaleX", 0.7f,0.88f);
		ObjectAnimator scale_y_left_2 = ObjectAnimator.ofFloat(view, "scaleY", 0.7f,0.88f);
		scale_left_2.setDuration(1400);
		scale_left_2.playTogether(scale_x_left_2,scale_y_left_2);
		
		scaleLeftAnim.playSequentially(scale_left_1,scale_left_2);
		
		AnimatorSet rocketLeftAnim = new AnimatorSet();
		rocketLeftAnim.playTogether(moveLeftAnim,scaleLeftAnim);
		rocketLeftAnim.setTarget(view);
		return rocketLeftAnim;
	}
	
	/**
	 * Differs from the left rocket in two ways. Its slow phase drifts back down from -910 to -819
	 * (9/30) instead of up. It also scales from 0 to 1.12 in 720 ms, then shrinks to 0.56 over
	 * 3080 ms, so the two side rockets move out of step.
	 */
	private AnimatorSet getRocketRightAnimator(final View view) {
		int totalHeight = mHeight + rocketSmallHeight;
		final int bottom_margin = -totalHeight ;
		ObjectAnimator translate_y_1 = ObjectAnimator.ofFloat(view, "translationY", 0f, bottom_margin*3/9);
		translate_y_1.setDuration(1160);
		
		ObjectAnimator translate_y_2 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*3/9, bottom_margin*9/30);
		translate_y_2.setDuration(3220);
		
		ObjectAnimator translate_y_3 = ObjectAnimator.ofFloat(view, "translationY", bottom_margin*9/30, bottom_margin);
		translate_y_3.setDuration(620);
		
		AnimatorSet moveRightAnim = new AnimatorSet();
		moveRightAnim.playSequentially(translate_y_1,translate_y_2,translate_y_3);
		
		AnimatorSet scaleRightAnim = new AnimatorSet();
		AnimatorSet scale_right_1 = new AnimatorSet();
		ObjectAnimator scale_x_right_1 = ObjectAnimator.ofFloat(view, "scaleX", 0f,1.12f);
		ObjectAnimator scale_y_right_1 = ObjectAnimator.ofFloat(view, "scaleY", 0f,1.12f);
		scale_right_1.setDuration(720);
		scale_right_1.playTogether(scale_x_right_1,scale_y_right_1);
		
		AnimatorSet scale_right_2 = new AnimatorSet();
		ObjectAnimator scale_x_right_2 = ObjectAnimator.ofFloat(view, "scaleX", 1.12f,0.56f);
		ObjectAnimator scale_y_right_2 = ObjectAnimator.ofFloat(view, "scaleY", 1.12f,0.56f);
		scale_right_2.setDuration(3080);
		scale_right_2.playTogether(scale_x_right_2,scale_y_right_2);
		
		scaleRightAnim.playSequentially(scale_right_1,scale_right_2);
		
		AnimatorSet rocketRightAnim = new AnimatorSet();
		rocketRightAnim.playTogether(moveRightAnim,scaleRightAnim);
		rocketRightAnim.setTarget(view);
		return rocketRightAnim;
	}
	
}

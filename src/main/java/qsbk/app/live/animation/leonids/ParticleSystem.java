/*
 * Adds a full-size ParticleView to the activity's content view when emission starts. It removes
 * the view once the last particle has expired and emission has stopped. A Runnable posted on that
 * view every 16 ms advances a simulated clock, adds particles at the emission rate and drops those
 * older than the time to live. onDraw then computes each particle's position, fade and rotation
 * from its age. Call the chained setters before oneShot or emitWithGravity, because each particle
 * copies the ranges when it is created.
 */
package qsbk.app.live.animation.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Particles of one picture over the activity's content: each starts at the emitter with a random
 * speed, angle, scale and spin, moves under an acceleration, fades out at the end of its life and
 * disappears. Speeds are in dp per millisecond, accelerations in dp per square millisecond, angles
 * in degrees (0 points right, 90 down) and spins in degrees per second.
 */
public class ParticleSystem {
    /**
     * The fixed step of the simulated clock and the delay between ticks, about 60 frames a second.
     */
    private static final long FRAME_MS = 16;

    private final ViewGroup mParent;
    private final Bitmap mBitmap;
    private final int mMaxParticles;
    /**
     * Life of each particle in ms. It decides when a particle is removed and scales the
     * interpolated time in onDraw.
     */
    private final long mTimeToLive;
    /**
     * Converts the dp values from the setters into pixels for each particle.
     */
    private final float mDensity;
    private final Random mRandom = new Random();
    private final List<Particle> mParticles = new ArrayList<>();

    private float mSpeedMin, mSpeedMax;
    private int mAngleMin = 0, mAngleMax = 360;
    private float mScaleMin = 1, mScaleMax = 1;
    private float mRotationSpeedMin, mRotationSpeedMax;
    private float mAcceleration;
    private int mAccelerationAngle;
    private long mFadeOutMs;
    private Interpolator mFadeOutInterpolator = new LinearInterpolator();
    private Interpolator mTimeInterpolator = new LinearInterpolator();

    private ParticleView mView;
    /**
     * Simulated time in ms, advanced by FRAME_MS per tick rather than read from the clock, so a
     * late tick slows the motion instead of making it jump.
     */
    private long mTime;
    private boolean mEmitting;
    private float mEmitPerMs;
    /**
     * Fractional particles carried from frame to frame, so that low rates still emit.
     */
    private float mToEmit;
    /**
     * Emitter bounds relative to mParent: left, top, right, bottom.
     */
    private final int[] mEmitter = new int[4];
    private int mGravity;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    };

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        mParent = (ViewGroup) activity.findViewById(android.R.id.content);
        // Decoded once and shared by every particle; a null result means addParticle adds nothing.
        mBitmap = BitmapFactory.decodeResource(activity.getResources(), drawableRedId);
        mMaxParticles = maxParticles;
        mTimeToLive = timeToLive;
        mDensity = activity.getResources().getDisplayMetrics().density;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
        mAngleMin = minAngle;
        mAngleMax = maxAngle;
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        // Also resets the angle range to the full circle.
        return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mScaleMin = minScale;
        mScaleMax = maxScale;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        mRotationSpeedMin = minRotationSpeed;
        mRotationSpeedMax = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAcceleration = acceleration;
        mAccelerationAngle = angle;
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        mFadeOutMs = milliseconds;
        mFadeOutInterpolator = interpolator;
        return this;
    }

    /**
     * Throws num particles at once from the middle of the emitter; the interpolator shapes how
     * each one travels through its life.
     */
    public void oneShot(View emitter, int num, Interpolator interpolator) {
        // Stays set for later particles too, including those from emitWithGravity.
        mTimeInterpolator = interpolator;
        // Gravity.CENTER puts every particle at the middle of the emitter.
        locateEmitter(emitter, Gravity.CENTER);
        start();
        for (int i = 0; i < num; i++) {
            // All these particles share the current mTime as their start, so they move and fade
            // together; any beyond mMaxParticles are dropped.
            addParticle();
        }
    }

    /**
     * Keeps throwing particlesPerSecond particles from the emitter's edge named by gravity until
     * stopEmitting.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
        locateEmitter(emitter, gravity);
        // For example, 30 per second is 0.03 per ms, or 0.48 per 16 ms frame, which gives roughly
        // one particle every two frames.
        mEmitPerMs = particlesPerSecond / 1000f;
        mEmitting = true;
        start();
    }

    public void stopEmitting() {
        mEmitting = false;
    }

    public void cancel() {
        mEmitting = false;
        mParticles.clear();
        stop();
    }

    private void locateEmitter(View emitter, int gravity) {
        int[] location = new int[2];
        int[] parentLocation = new int[2];
        // Both positions are taken in window coordinates, so their difference places the emitter
        // inside mParent, where the particle view draws.
        emitter.getLocationInWindow(location);
        mParent.getLocationInWindow(parentLocation);
        mEmitter[0] = location[0] - parentLocation[0];
        mEmitter[1] = location[1] - parentLocation[1];
        mEmitter[2] = mEmitter[0] + emitter.getWidth();
        mEmitter[3] = mEmitter[1] + emitter.getHeight();
        mGravity = gravity;
    }

    private void start() {
        if (mView == null) {
            mView = new ParticleView(mParent.getContext());
            mParent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The tick loop starts only with a new view; later calls while it runs just add to the
            // same loop.
            mView.postDelayed(mTick, FRAME_MS);
        }
    }

    private void stop() {
        if (mView != null) {
            // The pending tick is removed before the view goes, so no frame runs afterwards.
            mView.removeCallbacks(mTick);
            mParent.removeView(mView);
            mView = null;
        }
    }

    private float random(float min, float max) {
        // Uniform in [min, max); when min equals max the value is fixed.
        return min + mRandom.nextFloat() * (max - min);
    }

    private void addParticle() {
        if (mParticles.size() >= mMaxParticles || mBitmap == null) {
            return;
        }
        Particle particle = new Particle();
        int left = mEmitter[0], top = mEmitter[1], right = mEmitter[2], bottom = mEmitter[3];
        // Gravity is split so each axis can be matched on its own. TOP or BOTTOM pins y to that
        // edge and spreads x across the width. LEFT or RIGHT pins x and spreads y. With neither,
        // the particle starts at the middle.
        int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        particle.x0 = horizontal == Gravity.LEFT ? left : horizontal == Gravity.RIGHT ? right
                : (vertical == Gravity.TOP || vertical == Gravity.BOTTOM) ? random(left, right) : (left + right) / 2f;
        particle.y0 = vertical == Gravity.TOP ? top : vertical == Gravity.BOTTOM ? bottom
                : (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) ? random(top, bottom) : (top + bottom) / 2f;
        // Angle 0 moves right and 90 moves down, because screen y grows downwards. For example,
        // 0.2 dp/ms at 90 degrees and density 3 gives vy of 0.6 px/ms and vx of about 0.
        double angle = Math.toRadians(random(mAngleMin, mAngleMax));
        float speed = random(mSpeedMin, mSpeedMax) * mDensity;
        particle.vx = (float) (Math.cos(angle) * speed);
        particle.vy = (float) (Math.sin(angle) * speed);
        double accelerationAngle = Math.toRadians(mAccelerationAngle);
        // Every particle gets the same acceleration, converted from dp to pixels.
        particle.ax = (float) (Math.cos(accelerationAngle) * mAcceleration * mDensity);
        particle.ay = (float) (Math.sin(accelerationAngle) * mAcceleration * mDensity);
        particle.scale = random(mScaleMin, mScaleMax);
        particle.rotationSpeed = random(mRotationSpeedMin, mRotationSpeedMax);
        // Age is measured from this simulated time, not from the wall clock.
        particle.start = mTime;
        mParticles.add(particle);
    }

    private void onFrame() {
        mTime += FRAME_MS;
        if (mEmitting) {
            mToEmit += mEmitPerMs * FRAME_MS;
            // Emits the whole particles owed and keeps the remainder. For example, 0.48 builds to
            // 0.96 and then 1.44, which emits one and keeps 0.44.
            while (mToEmit >= 1) {
                addParticle();
                mToEmit--;
            }
        }
        Iterator<Particle> iterator = mParticles.iterator();
        while (iterator.hasNext()) {
            // Only particles strictly older than the time to live are removed, so one is still
            // drawn on the frame where its age equals its life.
            if (mTime - iterator.next().start > mTimeToLive) {
                iterator.remove();
            }
        }
        // Ends the run and removes the view; a later emit or oneShot creates a fresh view.
        if (mParticles.isEmpty() && !mEmitting) {
            stop();
            return;
        }
        mView.invalidate();
        mView.postDelayed(mTick, FRAME_MS);
    }

    private static class Particle {
        float x0, y0, vx, vy, ax, ay, scale, rotationSpeed;
        long start;
    }

    private class ParticleView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();

        ParticleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle particle : mParticles) {
                long age = mTime - particle.start;
                // t is the interpolated elapsed time in ms, capped at the full life; with a linear
                // interpolator it equals the age.
                float t = mTimeInterpolator.getInterpolation(Math.min(1f, age / (float) mTimeToLive)) * mTimeToLive;
                // Position in pixels from the start point, speed and acceleration over t.
                float x = particle.x0 + particle.vx * t + particle.ax * t * t;
                float y = particle.y0 + particle.vy * t + particle.ay * t * t;
                float alpha = 1f;
                long left = mTimeToLive - age;
                if (mFadeOutMs > 0 && left < mFadeOutMs) {
                    // Fades over the last mFadeOutMs of life. With life 1000, fade 200 and age
                    // 900, 100 ms remain, so progress is 0.5, alpha is 0.5 with a linear
                    // interpolator, and the paint alpha is 127.
                    alpha = 1f - mFadeOutInterpolator.getInterpolation(1f - left / (float) mFadeOutMs);
                }
                mPaint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
                mMatrix.reset();
                // Moves the bitmap's centre to the origin so scaling and rotation happen about its
                // centre; the final translate then places it at x, y.
                mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
                mMatrix.postScale(particle.scale, particle.scale);
                // Rotation uses the real age, not the interpolated t: 90 degrees per second at age
                // 500 ms gives 45 degrees.
                mMatrix.postRotate(particle.rotationSpeed * age / 1000f);
                mMatrix.postTranslate(x, y);
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
        }
    }
}

package qsbk.app.remix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a drawable to an
 * ImageView. It handles things like using a memory cache, running the work in a background
 * thread and setting a placeholder image.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 200;

    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = false;

    private boolean mExitTasksEarly = false;
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    protected ImageWorker(Context context, int bitmapWidth) {
        mResources = context.getResources();
        addImageCache(new ImageCache(bitmapWidth));
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override
     * {@link ImageWorker#processBitmap(Object)} to define the processing logic). The memory cache
     * is checked first; if the image is found there, it is set immediately, otherwise an
     * {@link AsyncTask} will be created to asynchronously process the drawable.
     *
     * @param data The data identifying the image to process.
     * @param imageView The ImageView to bind the processed image to.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }

        AnimationDrawable value = null;

        // Data of null is ignored outright, leaving whatever the view already shows.
        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
        }

        if (value != null) {
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            // The placeholder AsyncDrawable carries the task, which is how later calls find and
            // cancel it through the view.
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(
                    mResources, mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // The serial executor runs decodes one at a time in submission order, so a long queue
            // delays later views.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data);
        }
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorker} to handle memory caching.
     * @param cacheCallback The {@link ImageCache} to add.
     */
    public void addImageCache(ImageCache cacheCallback) {
        mImageCache = cacheCallback;
    }

    /**
     * If set to true, the image will fade-in once it has been loaded by the background thread.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Clearing the pause flag here keeps waiting tasks from blocking once early exit is requested.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    private void setPauseWork(boolean pauseWork) {
        mPauseWork = pauseWork;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this ImageView. Returns false if the work in progress deals with the same data.
     * The work is not stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // Equal data means the running task already serves this request, so it is kept and no
            // new task starts.
            if (bitmapData !=  null && bitmapData.equals(data)) {
                // The same work is already in progress.
                return false;
            } else {
                // Cancel previous task.
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled.
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve a task associated with the given ImageView.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    protected abstract AnimationDrawable processBitmap(Object data);

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, AnimationDrawable> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected AnimationDrawable doInBackground(Object... params) {
            // Storing the data first lets cancelPotentialWork see what this task is loading and
            // skip restarting identical work.
            data = params[0];
            final String dataString = String.valueOf(data);
            AnimationDrawable d = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // Looping rather than waiting once guards against spurious wakeups; cancellation
                // ends the wait because onCancelled notifies the lock.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // If this task has not been cancelled by another thread and the ImageView that was
            // originally bound to this task is still bound back to this task and our "exit early"
            // flag is not set, then process the drawable
            if (d == null && !isCancelled() && getAttachedImageView() != null
                    && !mExitTasksEarly) {
                d = processBitmap(params[0]);
            }

            // If the bitmap was processed and the image cache is available, then add the processed
            // bitmap to the cache for future use. Note we don't check if the task was cancelled
            // here, if it was, and the thread is still running, we may as well add the processed
            // bitmap to our cache as it might be used again in the future
            if (d != null && mImageCache != null) {
                mImageCache.addBitmapToCache(dataString, d);
            }

            return d;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(AnimationDrawable value) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || mExitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            // A null view means it was collected or now belongs to another task; only the latest
            // task may set its drawable.
            if (value != null && imageView != null) {
                setImageDrawable(imageView, value);
            }
        }

        @Override
        protected void onCancelled(AnimationDrawable value) {
            super.onCancelled(value);
            // Wakes any task blocked in the pause loop so it can observe cancellation and finish.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak references let a finished or abandoned task be collected even while its placeholder
         * stays on screen.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Called when the processing is complete and the final drawable should be set on the ImageView.
     */
    private void setImageDrawable(ImageView imageView, AnimationDrawable drawable) {
        if (mFadeInBitmap) {
            // Transition drawable with a transparent drawable and the final drawable
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[] {
                            new ColorDrawable(mResources.getColor(android.R.color.transparent)),
                            drawable
                    });
            // Set background to loading bitmap
            imageView.setBackgroundDrawable(
                    new BitmapDrawable(mResources, mLoadingBitmap));

            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
        // Animation drawables do not play until started, in both the faded and plain paths.
        drawable.start();
    }

    /**
     * Memory cache of processed drawables, keyed by the data string.
     */
    public class ImageCache {
        private LruCache<String, AnimationDrawable> mBitmapCache;

        public ImageCache(int imageWidth) {
            // The LruCache counts entries by default, so this width value is the maximum number of
            // cached drawables, not a byte size.
            mBitmapCache = new LruCache<String, AnimationDrawable>(imageWidth);
        }

        public AnimationDrawable getBitmapFromMemCache(String data) {
            return mBitmapCache.get(data);
        }

        public void addBitmapToCache(String data, AnimationDrawable value) {
            mBitmapCache.put(data, value);
        }

        public void clearCache() {
            mBitmapCache.evictAll();
        }
    }
}

/*
 * Every request flows through loadImage. A cache hit sets the bitmap at once; otherwise an
 * AsyncDrawable placeholder with a weak link to a new BitmapWorkerTask goes into the ImageView.
 * Later requests and the task itself use that placeholder to tell whether the view still wants
 * this result. The task runs the subclass's processBitmap off the main thread, puts the result in
 * the shared cache, and sets it only if the view's placeholder still points at that task. Tasks
 * run one at a time.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The bitmap form of {@link ImageWorker}: makes a bitmap for some data on a background thread
 * (see {@link #processBitmap(Object)}), keeps it in a memory cache keyed by the data, and sets it
 * on the ImageView that asked for it last.
 */
public abstract class ImageWorker2 {

    private final LruCache<String, Bitmap> mBitmapCache;
    protected Resources mResources;

    /**
     * @param cacheSize how many bitmaps the memory cache keeps
     */
    protected ImageWorker2(Context context, int cacheSize) {
        mResources = context.getResources();
        // Size counts entries, because LruCache.sizeOf defaults to 1 per entry; a size of zero or
        // less would make LruCache throw, so at least 1 is kept.
        mBitmapCache = new LruCache<String, Bitmap>(Math.max(cacheSize, 1));
    }

    /**
     * Sets the cached bitmap for data at once, or starts a task that makes it; a task already
     * making it for this view is kept, any other task of the view is cancelled.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        // Keys are String.valueOf(data), so data objects with the same toString share one cache
        // entry.
        Bitmap bitmap = mBitmapCache.get(String.valueOf(data));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // The placeholder must be set before execute, because the task's getAttachedImageView
            // checks that the view's drawable points back to it.
            imageView.setImageDrawable(new AsyncDrawable(mResources, task));
            // SERIAL_EXECUTOR runs tasks one after another in request order.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data);
        }
    }

    public void clearCache() {
        mBitmapCache.evictAll();
    }

    protected abstract Bitmap processBitmap(Object data);

    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // task.data is only set once doInBackground starts, so a task still queued for the
            // same data is not recognised; it is cancelled and replaced.
            if (task.data != null && task.data.equals(data)) {
                return false;
            }
            // cancel(true) may interrupt a running processBitmap, and a cancelled task never sets
            // its bitmap.
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            Bitmap bitmap = null;
            // Skips the work when the view has been collected or has moved on to another request.
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(data);
            }
            if (bitmap != null) {
                // The bitmap is cached even if the task was cancelled meanwhile, so the next
                // request for this data finds it.
                mBitmapCache.put(String.valueOf(data), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * The view, as long as this is still the task it waits for.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            // Both checks must pass: a recycled view now showing other data holds a newer
            // AsyncDrawable, so this task's result is dropped.
            return this == getBitmapWorkerTask(imageView) ? imageView : null;
        }
    }

    /**
     * Shown while the task runs; it lets a later request find and cancel the task.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            // With a null bitmap the placeholder draws nothing while the task runs.
            super(res, (Bitmap) null);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}

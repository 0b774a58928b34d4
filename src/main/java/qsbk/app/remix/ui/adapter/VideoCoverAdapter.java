/*
 * Shows a row of mItemSize cover thumbnails for a video, each taken at an even share of mDuration.
 * Binding a row reads its bitmap from a cache of soft references keyed by position. On a miss, the
 * row's position is queued for CoverLoadThread, which asks
 * VideoPublishActivity.getOnTimeCoverThumb for a frame, caches it and posts notifyItemChanged
 * through mHandler so the row binds again with the image. The thread starts 500 ms after
 * construction and runs until closeThread sets the close flag and interrupts it. Taps report the
 * position and its target time to the OnItemClickListener.
 */
package qsbk.app.remix.ui.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.video.VideoPublishActivity;

/**
 * 封面选择adapter
 */
public class VideoCoverAdapter extends
        RecyclerView.Adapter<VideoCoverAdapter.CoverViewHolder> {
    private VideoPublishActivity mActivity;
    private int mItemSize;
    private AdapterView.OnItemClickListener mListener;
    /**
     * Static so the static CoverViewHolder can size its image. Each new adapter overwrites the
     * width and height for all holders.
     */
    private static int mItemWidth;
    private static int mItemHeight;
    private ArrayBlockingQueue<Integer> mQueue;
    private CoverLoadThread mThread;
    private Handler mHandler;
    private long mDuration;
    private boolean isClose = false;
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new ConcurrentHashMap<>();
    private int mSelectedItem = 0;

    public VideoCoverAdapter(VideoPublishActivity activity, int size, long duration, int position) {
        mActivity = activity;
        mItemSize = size;
        mDuration = duration;
        mSelectedItem = position;
        // Screen width minus 12 dp on each side, split evenly. On a 1080 px screen at 3x density,
        // (1080 - 72) / 8 items gives 126 px per item. size must be above zero, since it is the
        // divisor.
        mItemWidth = (DisplayUtils.getScreenWidth() - DisplayUtils.dp2Px(12) * 2) / mItemSize;
        mItemHeight = DisplayUtils.dp2Px(100);
        // This is a fair queue holding ten times the item count. A position already queued is
        // not added again, and adding never blocks the main thread.
        mQueue = new ArrayBlockingQueue<>(size * 10, true);
        mThread = new CoverLoadThread();
        // The Handler binds to the constructing thread's Looper, so the delayed thread start and
        // every later notifyItemChanged run on that thread.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 500);
    }

    /**
     * Empties the cache so every row misses on its next bind and is queued again.
     */
    public void clearCachedCoverBitmaps() {
        if (mCachedBitmap != null) {
            for (String key : mCachedBitmap.keySet()) {
                SoftReference<Bitmap> sf = mCachedBitmap.get(key);
                if (sf != null) {
                    Bitmap bitmap = sf.get();
                    if (bitmap != null && bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    sf.clear();
                }
            }
            mCachedBitmap.clear();
        }
        if (mThread != null) {
            // Interrupting the thread aborts the current wait; the loop keeps running until
            // the close flag is set.
            mThread.interrupt();
        }
    }

    /**
     * Counts only positions still waiting. A position the worker has taken but not yet loaded is
     * no longer in the queue.
     */
    public boolean isCoverLoadFinished() {
        return mQueue.isEmpty();
    }

    public void refreshCover() {
        clearCachedCoverBitmaps();
        // Each bound row binds again, finds no cached bitmap and is queued again.
        notifyDataSetChanged();
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity)
                .inflate(R.layout.item_video_cover, parent, false);
        return new CoverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CoverViewHolder holder, final int position) {
        // On a miss a null bitmap is set, which clears any image a recycled holder still had,
        // until the worker posts notifyItemChanged for this position.
        Bitmap bitmap = getBitmapFromCache(position);
        if (bitmap == null) {
            enqueue(position);
        }
        holder.mImage.setImageBitmap(bitmap);
        //点击事件
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The target time is a linear share of the duration: with 10 items and a
                    // duration of 10000, position 3 gives 3000. mDuration is long, so the product
                    // is computed in long.
                    final long targetPos = position * mDuration / getItemCount();
                    mListener.onItemClick(null, v, position, targetPos);
                }
            }
        });
    }

    @Nullable
    private Bitmap getBitmapFromCache(int position) {
        Bitmap bitmap = null;
        if (mCachedBitmap.containsKey(String.valueOf(position))) {
            SoftReference<Bitmap> sf = mCachedBitmap.get(String.valueOf(position));
            if (sf != null) {
                bitmap = sf.get();
            }
        }
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public int getItemCount() {
        // Negative sizes are reported as zero rows.
        return mItemSize > 0 ? mItemSize : 0;
    }

    /**
     * Set only from the constructor's position argument.
     */
    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * This never blocks the caller. A position already queued is not added again.
     */
    public void enqueue(int index) {
        if (!mQueue.contains(index)) {
            // offer returns false without waiting when the queue already holds size * 10 entries.
            // That position is then dropped until its row binds again.
            mQueue.offer(index);
        }
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    private class CoverLoadThread extends Thread {
        public CoverLoadThread() {
        }

        @Override
        public void run() {
            super.run();
            // The loop exits when the close flag is set. An interrupt during take() clears the
            // flag and is only logged.
            while (!isClose()) {
                try {
                    // take blocks the worker while the queue is empty.
                    final int key = mQueue.take();
                    Bitmap bitmap = getBitmapFromCache(key);
                    // The cache is checked again because a position can be queued a second time
                    // after the worker takes it and before its bitmap is cached; enqueue only
                    // rejects duplicates still waiting.
                    if (bitmap == null || bitmap.isRecycled()) {
                        // The time uses the same formula as the click handler. The thumbnail is a
                        // third of the item size, for example 42 by 100 px for 126 by 300 px
                        // items.
                        final long targetPos = key * mDuration / getItemCount();
                        //缩略图取条目宽高的三分之一
                        bitmap = mActivity.getOnTimeCoverThumb(targetPos, mItemWidth / 3, mItemHeight / 3);
                    }
                    if (bitmap != null) {
                        // The map is written from this thread and read on the main thread; it is a
                        // concurrent map.
                        mCachedBitmap.put(String.valueOf(key), new SoftReference<>(bitmap));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // key is final so the posted Runnable can read it, and the row
                                // update runs on the Handler's thread.
                                notifyItemChanged(key);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error the position is not queued again. The loop
                    // requests a collection and continues with the next entry.
                    e.printStackTrace();
                    System.gc();
                }
            }
        }
    }

    /**
     * The flag is set before the interrupt, so a take() woken by the interrupt sees the flag at
     * the next loop check and the thread ends.
     */
    public synchronized void closeThread() {
        try {
            setClose(true);
            mThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    public static class CoverViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;

        public CoverViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            ViewGroup.LayoutParams lp = mImage.getLayoutParams();
            // Only the width is set here; the height comes from the layout, and mItemHeight is
            // used only for thumbnail sizing.
            lp.width = mItemWidth;
            mImage.setLayoutParams(lp);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }
}

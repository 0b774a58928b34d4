/*
 * Shows every filter from VideoFilterData.getSupportFilterList() with its name and a preview
 * thumbnail, and highlights the selected one. A tap moves the highlight and passes the filter's
 * remark to VideoPublishActivity.chooseFilter. Thumbnails are made off the main thread. A bind
 * that finds no cached bitmap queues its position. A FilterThumbLoader, started 100 ms after
 * construction, takes positions and asks getOnTimeFilterThumb for each bitmap. It keeps the bitmap
 * as a soft reference keyed by position and posts notifyItemChanged through the Handler so the row
 * rebinds. The loader runs until closeThread sets the close flag and interrupts it.
 */
package qsbk.app.remix.ui.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import qsbk.app.remix.R;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.ui.video.VideoPublishActivity;

public class VideoFilterAdapter extends RecyclerView.Adapter<VideoFilterAdapter.FilterViewHolder> {
    private VideoPublishActivity mActivity;
    private List<VideoFilterData> mItems;
    private int mSelectedItem = 0;
    private Handler mHandler;
    private ArrayBlockingQueue<Integer> mQueue;
    private final FilterThumbLoader mThread;
    /**
     * Keys are positions as strings. Soft references let the garbage collector drop thumbnails,
     * and a dropped one is queued again at its next bind.
     */
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new ConcurrentHashMap<>();
    private boolean isClose = false;

    public VideoFilterAdapter(VideoPublishActivity activity, int selectedItem) {
        mActivity = activity;
        // The filter list is fixed at construction, and positions index into it.
        mItems = VideoFilterData.getSupportFilterList();
        mSelectedItem = selectedItem;
        // Capacity is ten times the filter count. A position already queued is not added again,
        // and adding never blocks the main thread.
        mQueue=new ArrayBlockingQueue<Integer>(mItems.size()*10, true);
        mThread = new FilterThumbLoader();
        // The Handler binds to the constructing thread's Looper, which receives the loader's
        // notifyItemChanged posts.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 100);
    }

    /**
     * This returns true once the queue is empty, even while the last taken thumbnail is still
     * being produced.
     */
    public boolean isFilterLoadFinished() {
        return mQueue.isEmpty();
    }

    /**
     * Drops every cached reference and interrupts the loader's current wait; the loader keeps
     * running, so thumbnails evicted afterwards are produced again.
     */
    public void clearCachedFilterBitmaps() {
        if (mCachedBitmap != null) {
            for (String key : mCachedBitmap.keySet()) {
                SoftReference<Bitmap> reference = mCachedBitmap.get(key);
                if (reference != null) {
                    Bitmap bitmap = reference.get();
                    if (bitmap != null && bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    reference.clear();
                }

            }
            mCachedBitmap.clear();
        }

        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_filter, parent, false);
        FilterViewHolder viewHolder = new FilterViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, final int position) {
        // Positions map directly onto the filter list, so position must be below getItemCount().
        final VideoFilterData filter = mItems.get(position);
        holder.mMusicName.setText(filter.name);
        // The selected state drives both the name and the mask overlay.
        boolean selected = mSelectedItem == position;
        holder.mMusicName.setSelected(selected);
        holder.filterMask.setSelected(selected);

        // On a miss, the position is queued and the image is set to null, which clears a recycled
        // holder's old thumbnail until the loader's rebind.
        Bitmap bitmap = getBitmapFromCache(position);
        if (bitmap == null) {
            enqueue(position);
        }
        holder.mImage.setImageBitmap(bitmap);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is notified before the index changes. Rebinds run in the next layout
                // pass, so the old row then binds as unselected and the new one as selected.
                notifyItemChanged(mSelectedItem);
                mSelectedItem = position;
                notifyItemChanged(position);

                // The filter's remark is passed to the activity, not its display name.
                mActivity.chooseFilter(filter.remark);
            }
        });
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public TextView mMusicName;
        public View filterMask;

        public FilterViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            filterMask = itemView.findViewById(R.id.iv_filter_mask);
        }
    }

    @Nullable
    private Bitmap getBitmapFromCache(int position) {
        Bitmap bitmap = null;
        // This is read without a lock, relying on ConcurrentHashMap for the loader's concurrent
        // writes.
        SoftReference<Bitmap> reference = mCachedBitmap.get(String.valueOf(position));
        if (reference != null) {
            bitmap = reference.get();
        }
        // A recycled bitmap counts as a miss, so the caller queues the position again.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * No notification is sent, so rows keep their current highlight until something rebinds them.
     */
    public void setSelectedItem(int position) {
        this.mSelectedItem = position;
    }

    public void enqueue(int index) {
        // A position already taken by the loader is no longer in the queue, so binding it again
        // before its bitmap arrives queues it again. offer returns false and drops the position
        // when the queue is full.
        if (!mQueue.contains(index)) {
            mQueue.offer(index);
        }
    }

    private class FilterThumbLoader extends Thread {
        @Override
        public void run() {
            super.run();
            // Interrupt ends blocking in take(), but the InterruptedException handler swallows it;
            // the isClose() check is what ends the loop after closeThread().
            while (!isClose()) {
                try {
                    // take blocks until a position is queued or the thread is interrupted.
                    final Integer key = mQueue.take();
                    Bitmap bitmap = getBitmapFromCache(key);
                    // A bitmap that is still cached is reused without being produced again.
                    if (bitmap == null || bitmap.isRecycled()) {
                        // The thumbnail is produced on this background thread by the activity,
                        // from the position alone.
                        bitmap = mActivity.getOnTimeFilterThumb(key);
                    }
                    if (bitmap != null) {
                        // The cache is a ConcurrentHashMap written here on the loader thread and
                        // read on the main thread during bind.
                        mCachedBitmap.put(key.toString(), new SoftReference<>(bitmap));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posting through the Handler makes the rebind run on the
                                // Handler's thread, where the bind reads the new cache entry.
                                notifyItemChanged(key);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void closeThread() {
        try {
            // The flag is set before the interrupt, so the loop sees it on its next check. Before
            // the delayed start, the thread still starts but its loop exits at once.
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
}

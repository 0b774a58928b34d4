/*
 * Lists the clips of a remix, at most four, plus a trailing "shoot one more" cell while there are
 * fewer than four clips. Taps, long presses and delete presses go to one
 * AdapterView.OnItemClickListener, with a TYPE_ constant as the id. Cover thumbnails are made off
 * the main thread. A bind with no cached bitmap queues its position. A RemixLoaderThread, started
 * 500 ms after construction, takes positions and asks VideoPublishActivity.getOnTimeCoverThumb for
 * each clip's bitmap. It keeps the bitmap as a soft reference keyed by position and posts
 * notifyItemChanged back through the Handler. The cache is guarded by the adapter's monitor, and
 * closeThread ends the loader.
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
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.video.VideoPublishActivity;

public class RemixVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SHOOT_ONE_MORE = 1;
    public static final int TYPE_ITEM_DELETE = 2;
    public static final int TYPE_ITEM_CHANGE_MUSIC = 3;
    private VideoPublishActivity mActivity;
    private ArrayList<Video> mItems;
    private int mSelectedItem = 0;
    /**
     * This is static, so the latest constructed adapter's value is what every RemixItemViewHolder
     * uses as right padding.
     */
    private static int mItemSpace;
    private static final int MAX_REMIX_VIDEO_COUNT = 4;
    private Handler mHandler;
    /**
     * The queue holds positions waiting for a thumbnail. Binds add to it on the UI side, and the
     * loader thread takes from it.
     */
    private ArrayBlockingQueue<Integer> mQueue;
    private RemixLoaderThread mThread;
    private AdapterView.OnItemClickListener mListener;
    /**
     * Keys are positions as strings. Soft references let the garbage collector drop thumbnails,
     * and a dropped thumbnail is simply queued again at its next bind.
     */
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new HashMap<>();
    private boolean isClose = false;

    public RemixVideoAdapter(VideoPublishActivity activity, ArrayList<Video> items, int selectedItem) {
        mActivity = activity;
        mItems = items;
        mSelectedItem = selectedItem;
        // spacing between items, at least 16
        mItemSpace = (DisplayUtils.getScreenWidth() - DisplayUtils.dp2Px(16) * 2 - DisplayUtils.dp2Px(66) * MAX_REMIX_VIDEO_COUNT) / (MAX_REMIX_VIDEO_COUNT - 1);
        if (mItemSpace < 16) {
            mItemSpace = 16;
        }
        // The capacity is ten slots per clip, and the queue is fair. An empty item list gives
        // capacity 0, which ArrayBlockingQueue rejects with IllegalArgumentException.
        mQueue=new ArrayBlockingQueue<>(mItems.size()*10, true);
        mThread = new RemixLoaderThread();
        // Handler() binds to the constructing thread's Looper. Loader results are posted back to
        // that thread, and the loader itself only starts half a second later.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 500);
    }

    /**
     * Held on the adapter monitor, so the loader cannot insert a bitmap while the map is being
     * emptied. Every reference is cleared and the map is left empty.
     */
    public synchronized void clearCachedRemixBitmaps() {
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
    }

    /**
     * The position being produced has already been taken off the queue, so this can return true
     * while the last thumbnail is still being made.
     */
    public boolean isRemixLoadFinished() {
        return mQueue.isEmpty();
    }

    /**
     * Emptying the cache first makes each rebind miss and queue its position, so every thumbnail
     * is produced again.
     */
    public void refreshRemix() {
        clearCachedRemixBitmaps();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        // Only TYPE_ITEM and TYPE_SHOOT_ONE_MORE are view types. TYPE_ITEM_DELETE and
        // TYPE_ITEM_CHANGE_MUSIC only travel as the listener's id argument.
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_remix, parent, false);
            viewHolder = new RemixItemViewHolder(view);
        } else if (viewType == TYPE_SHOOT_ONE_MORE) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_remix_shoot, parent, false);
            viewHolder = new RemixShootViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RemixItemViewHolder) {
            RemixItemViewHolder remixViewHolder = (RemixItemViewHolder) holder;
            // On a miss, the position is queued and the image is set to null. This clears a
            // recycled holder's old picture until the loader's notifyItemChanged rebinds it.
            Bitmap bitmap = getBitmapFromCache(position);
            if (bitmap == null) {
                enqueue(position);
            }
            remixViewHolder.mImage.setImageBitmap(bitmap);
            // Only the selected clip shows the mask and the edit panel.
            boolean selected = mSelectedItem == position;
            remixViewHolder.ivMask.setVisibility(selected ? View.VISIBLE : View.GONE);
            remixViewHolder.llEdit.setVisibility(selected ? View.VISIBLE : View.GONE);
            remixViewHolder.llEdit.setSelected(selected);
            remixViewHolder.llEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The edit panel reports a delete request. Every listener call passes a
                        // null parent and the TYPE_ constant as the id.
                        mListener.onItemClick(null, v, position, TYPE_ITEM_DELETE);
                    }
                }
            });
            remixViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(null, v, position, TYPE_ITEM);
                    }
                }
            });
            remixViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        // With the "change_music" preference on, a long press reports
                        // TYPE_ITEM_CHANGE_MUSIC. Otherwise it reports 0, the same id as
                        // TYPE_ITEM.
                        boolean isOpen = PreferenceUtils.instance().getBoolean("change_music", false);
                        if (isOpen) {
                            mListener.onItemClick(null, v, position, TYPE_ITEM_CHANGE_MUSIC);
                        } else {
                            mListener.onItemClick(null, v, position, 0);
                        }
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        } else if (holder instanceof RemixShootViewHolder) {
            RemixShootViewHolder remixShootViewHolder = (RemixShootViewHolder) holder;
            remixShootViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(null, v, position, TYPE_SHOOT_ONE_MORE);
                    }
                }
            });
        }
    }

    public static class RemixItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public View ivMask;
        public LinearLayout llEdit;

        public RemixItemViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            llEdit = (LinearLayout) itemView.findViewById(R.id.ll_edit);
            ivMask = itemView.findViewById(R.id.iv_mask);
            // The right padding uses the static spacing computed in the adapter constructor, so a
            // holder must be built after an adapter exists.
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), mItemSpace, itemView.getPaddingBottom());
        }
    }

    public static class RemixShootViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;

        public RemixShootViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
        }
    }

    @Nullable
    private synchronized Bitmap getBitmapFromCache(int position) {
        Bitmap bitmap = null;
        // A key can map to null after removeItem shifts a missing entry, so the value is checked
        // before get() is called.
        if (mCachedBitmap.containsKey(String.valueOf(position)) && mCachedBitmap.get(String.valueOf(position)) != null) {
            bitmap = mCachedBitmap.get(String.valueOf(position)).get();
        }
        // A recycled bitmap counts as a miss, so the caller queues the position again.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public int getItemCount() {
        int itemCount = mItems != null ? mItems.size() : 0;
        // While fewer than four clips exist, one extra cell holds the shoot button. For example, 2
        // clips give 3 cells, and 4 clips give 4 cells with no shoot cell.
        return itemCount < MAX_REMIX_VIDEO_COUNT ? itemCount + 1 : itemCount;
    }

    public Video getItem(int position) {
        // The position just past the last clip gets a new Video from newInstance(0L).
        // getItemViewType relies on this for the trailing cell.
        return position == mItems.size() ? Video.newInstance(0L) : mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The cell type comes from the Video's isEmpty() result, not from the position.
        return getItem(position).isEmpty() ? TYPE_SHOOT_ONE_MORE : TYPE_ITEM;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.mSelectedItem = selectedItem;
        // Every cell rebinds, so the old and the new selection both update their mask and edit
        // panel.
        notifyDataSetChanged();
    }

    public synchronized void removeItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            // Cache keys after the removed position move down by one so they keep matching list
            // indices. Removing 1 from four clips moves "2" to "1" and "3" to "2", and "3" is left
            // absent.
            for (int i = position + 1; i < mItems.size(); i++) {
                String key = String.valueOf(i);
                SoftReference<Bitmap> reference = mCachedBitmap.remove(key);
                mCachedBitmap.put(String.valueOf(i - 1), reference);
            }
            mItems.remove(position);
            notifyDataSetChanged();
        }
    }

    public void enqueue(int index) {
        try {
            // put waits for space when the queue is full. Duplicates are not filtered, so a
            // position rebound several times is queued several times.
            mQueue.put(index);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class RemixLoaderThread extends Thread {

        @Override
        public void run() {
            super.run();
            // An InterruptedException clears the thread's interrupt flag and is caught inside the
            // loop. So after closeThread, it is the isClose() check that stops the loop.
            while (!isClose() && !isInterrupted()) {
                try {
                    final Integer key = mQueue.take();
                    Bitmap bitmap = getBitmapFromCache(key);
                    // A position that no longer indexes the list is skipped, and already cached
                    // bitmaps are reused without producing them again.
                    if (key < mItems.size() && key >= 0 && (bitmap == null || bitmap.isRecycled())) {
                        Video item = mItems.get(key);
                        // The thumbnail is produced on this background thread by the activity.
                        bitmap = mActivity.getOnTimeCoverThumb(item);
                    }
                    if (bitmap != null) {
                        // The write takes the adapter monitor, the same lock used by
                        // getBitmapFromCache, removeItem and clearCachedRemixBitmaps.
                        synchronized (RemixVideoAdapter.this) {
                            mCachedBitmap.put(key.toString(), new SoftReference<>(bitmap));
                        }
                        // notifyItemChanged is posted to the Handler so the adapter is notified on
                        // the Handler's thread, not on the loader.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(key);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    System.gc();
                }
            }
        }
    }

    public synchronized void closeThread() {
        try {
            // The flag is set before the interrupt. If this runs before the delayed start, the
            // thread still starts, but its loop exits at once.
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

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }
}

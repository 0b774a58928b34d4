/*
 * Shows a selectable strip of music items for video recording and marks the selected entry with a
 * checked or loading overlay and a circular progress view. The selected index lives in
 * mSelectedItem, and the progress view of the holder last bound or clicked at that index is kept
 * so setProgress can push download progress straight to it. Clicking a row selects it, passes its
 * music to the hosting VideoRecordActivity and rebinds all rows, which moves the overlay; a long
 * click opens the music detail page.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    private List<Music> mItems;
    /**
     * Position 1 counts as selected until setSelectedItem or a click changes it.
     */
    private int mSelectedItem = 1;
    /**
     * Stays null until the selected row is bound or clicked, and setProgress does nothing while it
     * is null.
     */
    private CircleProgressView mSelectedProgressView;
    private final Context mContext;
    private Drawable checkedOvalOverlayDrawable;
    private Drawable loadingOvalOverlayDrawable;
    private Drawable transparentOverlayDrawable;
    public MusicAdapter(Context context, List<Music> items) {
        mContext = context;
        mItems = items;
        checkedOvalOverlayDrawable = mContext.getResources().getDrawable(R.drawable.video_record_music_checked);
        loadingOvalOverlayDrawable = mContext.getResources().getDrawable(R.drawable.video_record_music_checked_loading);
        transparentOverlayDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.transparent));
    }

    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }

    public void notifyMusicCacheCompleted() {
        // Rebinds every row, so the selected row runs its cache check again and switches from the
        // loading to the checked overlay once the file exists.
        notifyDataSetChanged();
    }

    public void setProgress(int progress) {
        if (mSelectedProgressView != null) {
            mSelectedProgressView.setProgress(progress);
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.item_music, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        final Music music = mItems.get(position);
        // The selected row counts as ready if its song is cached locally, its draft file exists or
        // it is the empty music. A ready row gets the checked overlay and full progress of 100.
        // Any other row gets the loading overlay and progress 0, with the progress view shown only
        // while the network is available.
        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;
            boolean isCached = MediaPathUtils.isLocalMusicExist(music.song_url);
            boolean isTempFileExist = music.hasDraft() && FileUtils.isFileExist(music.draft.path);
            boolean isEmptyMusic = music.isEmptyMusic();
            if (isCached || isTempFileExist || isEmptyMusic) { //已下载,或者有草稿,或者空音乐
                AppHelper.loadMusic(holder.mImage, music, checkedOvalOverlayDrawable);
                holder.mProgressView.setVisibility(View.VISIBLE);
                holder.mProgressView.setProgress(100L);
            } else {
                AppHelper.loadMusic(holder.mImage, music, loadingOvalOverlayDrawable);
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    holder.mProgressView.setVisibility(View.VISIBLE);
                } else {
                    holder.mProgressView.setVisibility(View.GONE);
                }
                holder.mProgressView.setProgress(0L);
            }
            if (music.isPlaying()) {
                holder.ivMusicAction.setVisibility(View.VISIBLE);
            } else {
                holder.ivMusicAction.setVisibility(View.GONE);
            }
        } else {
            // Unselected rows get a transparent overlay and hide both the progress view and the
            // play indicator, undoing any state a recycled holder carried.
            AppHelper.loadMusic(holder.mImage, music, transparentOverlayDrawable);
            holder.mProgressView.setVisibility(View.GONE);
            holder.ivMusicAction.setVisibility(View.GONE);
        }

        // The selected state is set on every bind, so a recycled holder drops it when it shows a
        // different row.
        holder.mMusicName.setSelected(mSelectedItem == position);
        holder.mMusicName.setText(music.name);

        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a change of selection resets the music. Clicking the row that is already
                // selected passes the same music to chooseMusic again without a reset.
                if (mSelectedItem != position) {
                    mSelectedItem = position;
                    mSelectedProgressView = holder.mProgressView;
                    mItems.get(position).reset();
                }

                Music music = mItems.get(position);
                ((VideoRecordActivity) mContext).chooseMusic(music);
                // A full rebind moves the checked overlay and progress view from the old row to
                // the new one.
                notifyDataSetChanged();
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppHelper.toMusicDetail(mContext, music, "record",10001);
                // Returning true consumes the long click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mImage;
        public CircleProgressView mProgressView;
        public TextView mMusicName;
        public ImageView ivMusicAction;

        public MusicViewHolder(View view) {
            super(view);
            mImage = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            mProgressView = (CircleProgressView) view.findViewById(R.id.progress_view);
            mMusicName = (TextView) view.findViewById(R.id.tv_music_name);
            ivMusicAction = (ImageView) view.findViewById(R.id.iv_music_action);
        }
    }

}

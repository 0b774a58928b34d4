/*
 * Lists music tracks with play, record and detail controls, previewing the one selected track
 * through the shared MusicPlayerManager instance. Tapping a row selects it and plays it through
 * playMusic. playMusic registers a progress listener that writes download progress into the
 * selected row's progress view and rebinds that row when caching finishes. onBindViewHolder draws
 * the selected row from the track's cache and play state: a progress circle while uncached and
 * online, a play icon when offline, and play or pause once cached. mSelectedItem, mSelectedMusic
 * and mSelectedProgressView are shared by binding, the click handlers and the player callbacks,
 * and notifySelectedMusic realigns the index after the list is replaced.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {
    /**
     * Request code passed when the detail screen is opened, so the host can match the result.
     */
    public static final int REQUEST_MUSIC_DETAIL = 10001;
    private static final String TAG = MusicListAdapter.class.getSimpleName();
    private final String mFrom;
    private final Context mContext;

    private List<Music> mItems;

    /**
     * Adapter position of the selected track, or -1 when none is selected.
     */
    private int mSelectedItem = -1;
    /**
     * The selected track object, kept so its index can be found again after the list changes.
     */
    private Music mSelectedMusic = null;
    /**
     * Progress view of the row last bound or tapped as selected; player progress callbacks write
     * into it.
     */
    private CircleProgressView mSelectedProgressView;

    private MusicPlayerManager mMusicPlayerManager;

    public MusicListAdapter(Context context, List<Music> items, String from) {
        mContext = context;

        mItems = items;
        mFrom = from;

        mMusicPlayerManager = MusicPlayerManager.getInstance();
    }

    /**
     * Persists the selected track; an index outside the list, including -1, does nothing.
     */
    private void saveToLocal() {
        if (mSelectedItem < 0 || mSelectedItem >= mItems.size())
            return;

        Music item = mItems.get(mSelectedItem);
        item.saveToLocal();
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music_list, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        final Music music = mItems.get(position);
        AppHelper.loadMusic(holder.mImage, music);
        // Only the selected row can show progress or a pause icon. Every other row resets to the
        // idle play icon, which also clears recycled holders.
        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;

            holder.ivMusicAction.setVisibility(View.VISIBLE);
            // An uncached selected track first shows the circle, seeded at 2 before any progress
            // arrives, then the network state decides the final look.
            if (!music.isCacheCompleted()) {
                showProgressBar(holder.mProgressView);
                holder.mProgressView.setProgress(2L);
                boolean isNetworkAvailable = NetworkUtils.getInstance().isNetworkAvailable();
                // Online, the circle takes the place of the action icon; offline, the circle is
                // hidden and the play icon is shown.
                if (isNetworkAvailable) {
                    showProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.GONE);
                } else {
                    hideProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.VISIBLE);
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                }
            } else {
                hideProgressBar(holder.mProgressView);
                // A cached track shows the action a tap would take: play while paused, pause
                // otherwise.
                if (music.isPause()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                } else {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                }
            }
        } else {
            hideProgressBar(holder.mProgressView);
            holder.ivMusicAction.setVisibility(View.VISIBLE);
            holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
        }
        holder.mMusicName.setText(music.name);
        holder.tvAuthor.setText(music.author);
        holder.btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toVideoRecord checks the tap itself, so only the recorder's branch checks it here.
                if ("recorder".equals(mFrom) && AppHelper.isFastDoubleClick())
                    return;

                // Stops the preview and saves the selected track before the screen closes.
                mMusicPlayerManager.stop();
                saveToLocal();

                // The context must be an Activity, since the screen is finished after either
                // branch.
                Activity activity = (Activity) mContext;
                // From the recorder, the chosen track goes back as the activity result under the
                // key music; from anywhere else, recording opens directly.
                if ("recorder".equals(mFrom)) {
                    Intent intent = new Intent();
                    intent.putExtra("music", music);
                    activity.setResult(Activity.RESULT_OK, intent);
                } else {
                    AppHelper.toVideoRecord(mContext, music);
                }
                activity.finish();
            }
        });

        holder.btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.toMusicDetail(mContext, music, "music_list",
                        REQUEST_MUSIC_DETAIL);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fast repeated taps are dropped before any change to the selection.
                if (AppHelper.isFastDoubleClick())
                    return;

                // A tap on a different row saves and redraws the old selection, then plays the new
                // track; for example, moving from row 2 to row 5 rebinds row 2 as idle and row 5
                // as selected.
                if (mSelectedItem != position) {
                    if (mSelectedItem != -1) {
                        saveToLocal();
                        notifyItemChanged(mSelectedItem);
                    }

                    mSelectedProgressView = holder.mProgressView;
                    playMusic(music, position);
                } else if (music.isCacheCompleted() && music.id.equals(mMusicPlayerManager.getMusicId())) {
                    hideProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.VISIBLE);
                    if (music.isPlaying()) {
                        holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                        mMusicPlayerManager.pause();
                    } else {
                        holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                        mMusicPlayerManager.play();
                    }
                } else {
                    // Same row but uncached, or no longer the player's track: playback restarts
                    // and the icon is hidden while it loads.
                    playMusic(music, position);
                    holder.ivMusicAction.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each call replaces the player's listener, so callbacks always refer to the newest track; the
     * selection index is set last and its row rebound.
     */
    private void playMusic(final Music music, final int position) {
        mSelectedMusic = music;
        mMusicPlayerManager.setMusic(music);
        mMusicPlayerManager.setOnProgressUpdateListener(new MusicPlayerManager.ProgressListener() {
            @Override
            public void onProgressUpdate(int progress, int max) {
                // Progress reaching max, for example 100 of 100, marks the track cached and
                // rebinds the row, so the icon replaces the circle.
                mSelectedProgressView.setProgress(progress);
                music.setCacheCompleted(progress >= max);
                if (music.isCacheCompleted()) {
                    notifyItemChanged(mSelectedItem);
                }
            }

            @Override
            public void onCompletion() {
                // Completion marks an uncached track as cached and saves it, even when no progress
                // report reached max.
                if (!mSelectedMusic.isCacheCompleted()) {
                    mSelectedMusic.setCacheCompleted(true);
                    saveToLocal();
                    notifyItemChanged(mSelectedItem);
                }
            }

            @Override
            public void onNotifyItemChanged() {
                // Lets the player ask for the selected row to be redrawn.
                notifyItemChanged(mSelectedItem);
            }
        });

        mSelectedItem = position;
        notifyItemChanged(mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private void showProgressBar(CircleProgressView view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar(CircleProgressView view) {
        view.setVisibility(View.GONE);
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public ImageView ivMusicAction;
        public CircleProgressView mProgressView;
        public TextView mMusicName;
        public TextView tvAuthor;
        public ImageView btnRecord;
        public ImageView btnDetail;

        public MusicViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            ivMusicAction = (ImageView) itemView.findViewById(R.id.iv_music_action);
            mProgressView = (CircleProgressView) itemView.findViewById(R.id.progress_view);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_author);
            btnRecord = (ImageView) itemView.findViewById(R.id.iv_record);
            btnDetail = (ImageView) itemView.findViewById(R.id.iv_music_detail);
        }
    }

    /**
     * Call this after the list is reloaded. It finds the selected track with indexOf and puts that
     * object back into its slot, so its cache and play state carry over. It then updates the
     * index, or sets it to -1 if the track is gone, and does not notify the adapter.
     */
    public void notifySelectedMusic() {
        if (mItems == null || mSelectedMusic == null)
            return;

        int index = mItems.indexOf(mSelectedMusic);
        if (index != -1) {
            mItems.set(index, mSelectedMusic);
            mSelectedItem = index;
        } else {
            mSelectedItem = -1;
        }
    }
}

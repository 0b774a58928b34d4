/*
 * Lists music tracks and lets the user preview, inspect or pick one for recording. Tapping a row
 * makes it the selected row and plays it through the shared MusicPlayerManager singleton. The
 * player's progress callbacks draw on the selected row's CircleProgressView and mark the track
 * cached once progress reaches its duration, which swaps the ring for a play/pause icon.
 * mSelectedItem (-1 for none), mSelectedMusic and mSelectedProgressView together hold that
 * selection and are updated by playMusic and onBindViewHolder. The record button casts the context
 * to Activity and finishes it after handing the track on.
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

public class MusicListAdapter2 extends RecyclerView.Adapter<MusicListAdapter2.MusicHolder> {
    /**
     * Request code passed to the music detail screen, so the host activity can match its result.
     */
    public static final int REQUEST_MUSIC_DETAIL = 10001;
    private Context mContext;
    /**
     * Progress view of the selected row; it is reassigned whenever that row is bound or tapped, so
     * player callbacks draw into the view now showing it.
     */
    private CircleProgressView mSelectedProgressView;
    /**
     * Adapter position of the selected row, or -1 when nothing is selected.
     */
    private int mSelectedItem = -1;
    private List<Music> mItems;
    /**
     * Last track given to playMusic; notifySelectedMusic uses it to find the selection again in a
     * reloaded list.
     */
    private Music mSelectedMusic = null;
    /**
     * Caller tag; the value "recorder" makes the record button return the track as an activity
     * result instead of opening the recorder.
     */
    private String mFrom;
    private MusicPlayerManager mMusicPlayerManager;

    public MusicListAdapter2(Context context, List<Music> items, String videoFrom) {
        mContext = context;
        this.mItems = items;
        mFrom = videoFrom;
        mMusicPlayerManager = MusicPlayerManager.getInstance();
    }

    /**
     * Persists the selected track, and does nothing when there is no selection (-1) or the index
     * lies outside the list.
     */
    private void saveToLocal() {
        if (mSelectedItem >= 0 && mSelectedItem < mItems.size()) {
            mItems.get(mSelectedItem).saveToLocal();
        }
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music_list, parent, false);
        return new MusicHolder(view);
    }

    @Override
    public void onBindViewHolder(final MusicHolder holder, final int position) {
        final Music music = mItems.get(position);
        AppHelper.loadMusic(holder.mImage, music);
        // The selected row shows its loading or play state; every other row resets to a hidden
        // ring and a play icon, which also clears state left in a recycled holder.
        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;
            holder.ivMusicAction.setVisibility(View.VISIBLE);
            // For an uncached track, the ring shows and the action icon hides while the network is
            // up; offline, the ring is hidden and a play icon is offered instead.
            if (!music.isCacheCompleted()) {
                showProgressBar(holder.mProgressView);
                holder.mProgressView.setProgress(2);
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    showProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.GONE);
                } else {
                    hideProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.VISIBLE);
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                }
            } else {
                hideProgressBar(holder.mProgressView);
                // For a cached track, the icon shows what a tap will do: play while paused, pause
                // while playing.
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

        // Ignored on fast double clicks. It stops playback and saves the currently selected track,
        // which need not be this row's, before leaving. From the recorder, the track goes back as
        // the "music" extra with RESULT_OK; otherwise the recorder is opened. Either way the
        // current activity finishes.
        holder.btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isFastDoubleClick()) {
                    mMusicPlayerManager.stop();
                    saveToLocal();
                    Activity activity = (Activity) mContext;
                    if ("recorder".equals(mFrom)) {
                        Intent intent = new Intent();
                        intent.putExtra("music", music);
                        activity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        AppHelper.toVideoRecord(mContext, music);
                    }
                    activity.finish();
                }
            }
        });

        // Pauses a playing track and resets this row's icon before opening the detail screen with
        // REQUEST_MUSIC_DETAIL.
        holder.btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (music.isPlaying()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                    mMusicPlayerManager.pause();
                }
                AppHelper.toMusicDetail(mContext, music, "music_list", REQUEST_MUSIC_DETAIL);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppHelper.isFastDoubleClick()) {
                    // Switching rows saves the previously selected track first; saveToLocal reads
                    // mSelectedItem, so it must run before playMusic replaces it.
                    if (mSelectedItem != position) {
                        if (mSelectedItem != -1) {
                            saveToLocal();
                        }
                        mSelectedProgressView = holder.mProgressView;
                        playMusic(music, position);
                    } else {
                        // On the same row, playback restarts through playMusic if the track is not
                        // cached yet or the player holds a different track; otherwise the tap
                        // toggles pause/play and flips the icon to match.
                        if (!music.isCacheCompleted() || !music.id.equals(mMusicPlayerManager.getMusicId())) {
                            playMusic(music, position);
                            holder.ivMusicAction.setVisibility(View.GONE);
                        } else {
                            hideProgressBar(holder.mProgressView);
                            holder.ivMusicAction.setVisibility(View.VISIBLE);
                            if (music.isPlaying()) {
                                holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                                mMusicPlayerManager.pause();
                            } else {
                                holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                                mMusicPlayerManager.play();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Gives the track to the shared player and installs a listener that reports into this adapter.
     * It then moves the selection to position and redraws the old and new rows so their icons and
     * rings update.
     */
    private void playMusic(final Music music, final int position) {
        mSelectedMusic = music;
        mMusicPlayerManager.setMusic(music);
        mMusicPlayerManager.setOnProgressUpdateListener(new MusicPlayerManager.ProgressListener() {
            @Override
            public void onProgressUpdate(int progress, int duration) {
                mSelectedProgressView.setProgress(progress);
                music.setCacheCompleted(progress >= duration);
                if (music.isCacheCompleted()) {
                    notifyItemChanged(mSelectedItem);
                }
            }

            @Override
            public void onCompletion() {
                // If playback ends before progress reached the duration, the track is marked
                // cached and saved here, and only once.
                if (!mSelectedMusic.isCacheCompleted()) {
                    mSelectedMusic.setCacheCompleted(true);
                    saveToLocal();
                    notifyItemChanged(mSelectedItem);
                }
            }

            @Override
            public void onNotifyItemChanged() {
                notifyItemChanged(mSelectedItem);
            }
        });

        // The previous row is redrawn only when it differs from the new one, so replaying the same
        // row refreshes it a single time.
        int previousItem = mSelectedItem;
        mSelectedItem = position;
        if (previousItem != -1 && previousItem != position) {
            notifyItemChanged(previousItem);
        }
        notifyItemChanged(mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public static class MusicHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mMusicName, tvAuthor;
        public ImageView ivMusicAction;
        public ImageView btnRecord, btnDetail;
        public CircleProgressView mProgressView;


        public MusicHolder(View view) {
            super(view);
            mImage = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            ivMusicAction = (ImageView) view.findViewById(R.id.iv_music_action);
            mProgressView = (CircleProgressView) view.findViewById(R.id.progress_view);
            mMusicName = (TextView) view.findViewById(R.id.tv_music_name);
            tvAuthor = (TextView) view.findViewById(R.id.tv_author);
            btnRecord = (ImageView) view.findViewById(R.id.iv_record);
            btnDetail = (ImageView) view.findViewById(R.id.iv_music_detail);
        }
    }

    /**
     * Changes visibility only when the ring is not already visible.
     */
    private void showProgressBar(CircleProgressView progressView) {
        if (progressView.getVisibility() != View.VISIBLE) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar(CircleProgressView progressView) {
        progressView.setVisibility(View.GONE);
    }

    /**
     * After the list is reloaded, finds the last played track by equals and puts that instance
     * back in the list, so its cache and play state carry over. The selection then points at the
     * new index, or -1 if the track is gone. It does not notify the adapter itself.
     */
    public void notifySelectedMusic() {
        if (mItems == null || mSelectedMusic == null) return;
        int index = mItems.indexOf(mSelectedMusic);
        if (index != -1) {
            mItems.set(index, mSelectedMusic);
            mSelectedItem = index;
        } else {
            mSelectedItem = -1;
        }
    }

    /**
     * Stops and releases the shared player; the list and the selection stay as they are.
     */
    public void stopMusic() {
        if (mMusicPlayerManager != null) {
            mMusicPlayerManager.stop();
            mMusicPlayerManager.release();
        }
    }
}

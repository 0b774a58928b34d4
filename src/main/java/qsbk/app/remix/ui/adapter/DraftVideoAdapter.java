/*
 * Shows saved draft videos in a RecyclerView, and switches each row between edit/upload/delete
 * actions and upload states (waiting, uploading, succeeded, failed) using UploadManager's task for
 * that video id. The constructor registers a listener with UploadManager. Its progress and result
 * callbacks are posted to the activity's handler, and then either update the views cached for the
 * tracked upload row or rebind the matching row. mUploadingVideoId and the cached row views are
 * shared state: onBindViewHolder and toUploadVideo set them, and onResult and toVideoEdit clear
 * them. The owner must call removeUploadVideoProgressListener to unregister the listener.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.DraftCoverLoader;
import qsbk.app.remix.util.StoragePaths;

public class DraftVideoAdapter extends RecyclerView.Adapter<DraftVideoAdapter.DraftViewHolder> {
    private static final String TAG = DraftVideoAdapter.class.getSimpleName();

    private List<Video> mItems;
    private DraftActivity mActivity;
	/**
	 * Cover thumbnail width in pixels, converted once from 70dp and passed to DraftCoverLoader.
	 */
	private final int mItemWidth;
    private DraftCoverLoader mImageWorker;
	/**
	 * Views of the row being tracked for upload progress, cached so progress callbacks can update
	 * that row directly without a rebind; null when no row views are cached.
	 */
	private FrameLayout mSelectProgressLl;
	private TextView mSelectWaitTv;
	private ProgressBar mSelectProgressView;
	private TextView mSelectProgressTv;
	/**
	 * Id of the video whose row views are cached above; 0 means nothing is tracked.
	 */
	private long mUploadingVideoId;

    public DraftVideoAdapter(DraftActivity activity, List<Video> items) {
        this.mActivity = activity;
        this.mItems = items;

		mItemWidth =DisplayUtils.dp2Px(70);
		// Stays registered until removeUploadVideoProgressListener is called.
		UploadManager.getInstance().addListener(mUploadVideoProgressListener);
    }

    private void notifyDataSetChanged(long videoId) {
        notifyDataSetChanged(videoId, false);
    }

    /**
     * Looks up the row with indexOf on a Video built from the id, so the match depends on Video's
     * equals. If no row is found, the whole list refreshes only when force is true. Any exception
     * is printed and swallowed.
     */
    private void notifyDataSetChanged(long videoId, boolean force) {

        try {
            int index = mItems.indexOf(Video.newInstance(videoId));
            if(index != -1 && index < getItemCount()) {
                notifyItemChanged(index);
            } else if(force) {
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_draft, parent, false);
        DraftViewHolder holder = new DraftViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final DraftViewHolder holder, final int position) {
        final Video video = mItems.get(position);
        
        //init image worker
        if (mImageWorker == null) {
			// Created lazily on the first bind with the item count at that moment; it is not
			// rebuilt when the list size changes later.
			mImageWorker = new DraftCoverLoader(mActivity, mItems.size(), mItemWidth);
		}
		
		//load draft cover
        loadDraftCover(holder, video);

        //check upload status
		UploadTask uploadTask = null;
		// Tasks are looked up only when logged in, so a logged-out user always sees the normal
		// edit/upload/delete buttons.
		if(AppHelper.isLogin()){
			uploadTask= UploadManager.getInstance().getTaskById(video.id);
		}
        if (uploadTask != null) {//upload item
			Logger.d(TAG, "uploading item refreshing and task state  " + uploadTask.getState());
			if (uploadTask.isUploading()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.VISIBLE);
				// Rebinding an uploading row re-caches its views, so progress callbacks follow
				// whichever holder now shows this video.
				mUploadingVideoId = video.id;
				// The progress value comes from the manager as a whole and is not looked up per
				// task.
				int progress = UploadManager.getInstance().getProgress();
				holder.mProgressView.setProgress(progress);
				holder.tvProgress.setText(mActivity.getString(R.string.video_play_uploading_percent, progress));
				mSelectProgressLl = holder.llUploadProgress;
				mSelectWaitTv = holder.tvWait;
				mSelectProgressView = holder.mProgressView;
				mSelectProgressTv = holder.tvProgress;
			} else if (uploadTask.isWaiting()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.VISIBLE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.GONE);
			} else if(uploadTask.isSuccessed()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.VISIBLE);
				holder.llUploadProgress.setVisibility(View.GONE);
			} else if (uploadTask.isFailed()) {//failed
				holder.llAction.setVisibility(View.VISIBLE);
				holder.tvUpload.setVisibility(View.GONE);
				holder.tvDelete.setVisibility(View.GONE);
				holder.tvUploadFailed.setVisibility(View.VISIBLE);
				holder.btnReupload.setVisibility(View.VISIBLE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.GONE);
			}
			// While any task exists for this video, tapping the row body does nothing.
			holder.itemView.setOnClickListener(null);
        } else {
			holder.llAction.setVisibility(View.VISIBLE);
			holder.tvEdit.setVisibility(View.VISIBLE);
			holder.tvUpload.setVisibility(View.VISIBLE);
			holder.tvDelete.setVisibility(View.VISIBLE);
			holder.tvUploadFailed.setVisibility(View.GONE);
			holder.btnReupload.setVisibility(View.GONE);
			holder.tvWait.setVisibility(View.GONE);
			holder.tvSuccess.setVisibility(View.GONE);
			holder.llUploadProgress.setVisibility(View.GONE);

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured at bind time and passed to findSameVideos(int) in
					// toVideoEdit.
					toVideoEdit(video, position);
				}
			});
        }

		holder.tvEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toVideoEdit(video, position);

			}

		});

		holder.tvUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toUploadVideo(video, holder);
			}

		});

		holder.btnReupload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toUploadVideo(video, holder);
			}

		});

		holder.tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.showDeleteVideoDialog(video);
			}
		});

    }

	private void loadDraftCover(DraftViewHolder holder,  Video video) {
		Logger.d(TAG, "uploading item load cover  " + video.id);
		// The cover is built from every video that the activity groups with this one.
		ArrayList<Video> list = mActivity.findSameVideos(video);
		mImageWorker.loadImage(list, holder.ivImage);
	}

    private void toUploadVideo(Video video, DraftViewHolder holder) {
		if(AppHelper.isLogin()) {
			// The row is shown as waiting straight away, and the first progress callback for the
			// tracked id swaps it for the progress bar.
			UploadService.startActionUploadVideo(mActivity, video.id, video.getContent());
			holder.llAction.setVisibility(View.GONE);
			holder.llUploadProgress.setVisibility(View.GONE);
			holder.tvSuccess.setVisibility(View.GONE);
			holder.tvWait.setVisibility(View.VISIBLE);

			// Views are cached only when the manager reports no waiting or uploading task, so an
			// upload that is already running keeps its tracked row.
			if(UploadManager.getInstance().isNoWaitingOrUploadingTask()) {
				mUploadingVideoId = video.id;
				mSelectProgressLl = holder.llUploadProgress;
				mSelectWaitTv = holder.tvWait;
				mSelectProgressView = holder.mProgressView;
				mSelectProgressTv = holder.tvProgress;
			}

			// After queuing, opens AllVideoActivity with extra from=publish.
			if (mActivity != null) {
				Intent intent = new Intent();
				intent.setClass(mActivity, AllVideoActivity.class);
				intent.putExtra("from", "publish");
				mActivity.startActivity(intent);
			}
		}else{
			// When not logged in, nothing is uploaded; the login screen opens with request code
			// 101.
			AppHelper.toLogin(mActivity, 101);
		}
	}

	private void toVideoEdit(Video video, int postion) {
		// Edit opens only for videos with a draft and a non-empty group from findSameVideos.
		if (video.hasDraft()) {
			ArrayList<Video> list = mActivity.findSameVideos(postion);
			if (list != null && list.size() > 0) {
				// Tracking is dropped, any running upload service is stopped, and recorded files
				// are deleted before the publish screen opens with request code 103.
				mUploadingVideoId =0l;

				//stop service if has upload
				AppHelper.stopUploadServiceIfHasVideoUploading(mActivity);

				//clear exists files
				StoragePaths.deleteRecordFiles();

				Intent intent = new Intent();
				intent.setClass(mActivity, VideoPublishActivity.class);
				intent.putExtra("videos", list);
				mActivity.startActivityForResult(intent, 103);
			}
		}
	}

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public void clearCache() {
        if (mImageWorker != null) {
            mImageWorker.clearCache();
        }
    }

	/**
	 * Both callbacks post their work to the activity's handler and check isFinishing again inside
	 * the runnable, because the activity can finish between the post and the run.
	 */
	private UploadManager.UploadListener mUploadVideoProgressListener = new UploadManager.UploadListener() {
		@Override
		public synchronized void onUpdateProgress(final long videoId, final int progress) {
			if(mActivity != null && !mActivity.isFinishing()) {
				mActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mActivity != null && !mActivity.isFinishing()) {
							if(mUploadingVideoId == videoId ) {
								// The first progress for the tracked video switches the row from
								// the waiting text to the progress bar.
								if(mSelectProgressLl != null && mSelectWaitTv != null
										&& (mSelectProgressLl.getVisibility() != View.VISIBLE
										|| mSelectWaitTv.getVisibility() != View.GONE)) {
									mSelectProgressLl.setVisibility(View.VISIBLE);
									mSelectWaitTv.setVisibility(View.GONE);
								}
								if(mSelectProgressView != null && mSelectProgressTv != null) {
									// For example, with the bar at 40, a callback of 35 is
									// ignored, 60 is applied, and 0 is always applied.
									if(progress > mSelectProgressView.getProgress() || progress == 0) {//only move forward, except a reset to 0
										mSelectProgressView.setProgress(progress);
										mSelectProgressTv.setText(mActivity.getString(R.string.video_play_uploading_percent, progress));
									}
								} else {
									// The id is tracked but no views are cached, so the row is
									// rebound instead.
									notifyDataSetChanged(videoId);
								}
							} else {
								// Progress for an untracked video rebinds its row if it is in the
								// list, without a forced full refresh.
								notifyDataSetChanged(videoId);
							}
						}
					}
				});
			}
		}

		@Override
		public void onResult(final boolean succeeded, final long videoId, final Video video, ArrayList<Video> coverVideos) {
			if(mActivity != null && !mActivity.isFinishing()) {
				mActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mActivity != null && !mActivity.isFinishing()) {
							// Cached views are cleared only for the tracked video, but the tracked
							// id is reset on every result.
							if(mUploadingVideoId == videoId) {
								mSelectProgressLl = null;
								mSelectWaitTv = null;
								mSelectProgressView = null;
								mSelectProgressTv = null;
							}
							mUploadingVideoId = 0l;
							// On success the uploaded draft is removed through the activity. On
							// failure a full refresh is forced even if the row is not found, so
							// the failed state appears.
							if(succeeded) {
								if(video != null && video.share != null && video.id <= 0) {

								}

								//delete uploaded draft
								mActivity.doDeleteVideo(Video.newInstance(videoId));
							} else {
								notifyDataSetChanged(videoId, true);
							}
						}
					}
				});
			}
		}
	};

	public void removeUploadVideoProgressListener() {
		UploadManager.getInstance().removeListener(mUploadVideoProgressListener);
	}

    /**
     * Looks up each child view of item_draft once, when the holder is created.
     */
    public static class DraftViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivImage;
        public LinearLayout llAction;
        public TextView tvEdit;
        public TextView tvUpload;
        public TextView tvDelete;
        public TextView tvUploadFailed;
        public TextView btnReupload;
        public TextView tvWait;
        public TextView tvSuccess;
        public FrameLayout llUploadProgress;
        public ProgressBar mProgressView;
        public TextView tvProgress;

        public DraftViewHolder(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            llAction = (LinearLayout) itemView.findViewById(R.id.ll_action);
            tvEdit = (TextView) itemView.findViewById(R.id.tv_edit);
            tvUpload = (TextView) itemView.findViewById(R.id.tv_upload);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
            tvUploadFailed = (TextView) itemView.findViewById(R.id.tv_upload_failed);
            btnReupload = (TextView) itemView.findViewById(R.id.btn_reupload);
			tvWait = (TextView) itemView.findViewById(R.id.tv_wait);
			tvSuccess = (TextView) itemView.findViewById(R.id.tv_success);
			llUploadProgress = (FrameLayout) itemView.findViewById(R.id.ll_upload_progress);
			mProgressView = (ProgressBar) itemView.findViewById(R.id.progress_view);
			tvProgress = (TextView) itemView.findViewById(R.id.tv_progress);
        }
    }
}

/*
 * Builds a discovery feed: a few fixed leading rows, then one card per live entry. When both lists
 * are non-empty, rows 0 and 2 are title bars, row 1 holds a horizontal nested list of recommended
 * videos, and rows from 3 on show lives. getItemViewType picks the type for a position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches by holder
 * class. The nested list's adapter and its refresh layout are wired up only on the first bind of
 * the video row, so setSwipeRefreshLayoutBoth must be called before that.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoRecommendRecylerView;
import qsbk.app.remix.util.AppHelper;

public class VideoFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types from getItemViewType; onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_ITEM_VIDEO = 0;
    private static final int TYPE_TAB_BAR = 1;
    private static final int TYPE_ITEM_LIVE = 3;

    private Context mContext;
    private List<Video> mLives;
    private List<Video> mVideos;
    /**
     * Passed as-is to the nested recommended-video adapter.
     */
    private LocationInfo mLocation;

    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth swipeRefreshLayoutBoth) {
        mSwipeRefreshLayoutBoth = swipeRefreshLayoutBoth;
    }

    private SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;
    private VideoRecommendRecylerView mVideoRecyclerView;
    /**
     * Created lazily on the first bind of the video row and kept for the adapter's life, so later
     * binds only refresh it.
     */
    private RecommendVideoAdapter mVideoRecommendAdapter;

    public VideoFeedAdapter(Context context, List<Video> lives, List<Video> videos, LocationInfo location) {
        mContext = context;
        mLives = lives;
        mVideos = videos;
        mLocation = location;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        switch (viewType) {
            case TYPE_ITEM_VIDEO:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_video_recyclerview, parent, false);
                vh = new VideoListViewHolder(v);
                break;
            case TYPE_ITEM_LIVE:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_live_video, parent, false);
                vh = new LiveViewHolder(v);
                break;
            case TYPE_TAB_BAR:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_found_tab_bar, parent, false);
                vh = new TabBarViewHolder(v);
                break;
            default:
                throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Traces: with both lists non-empty, 0 and 2 are title bars, 1 is the video row, 3 and up
        // are lives. If videos are empty but lives are not, position 0 falls through into the case
        // 2 test and is still a title bar. If lives are empty, position 2 falls through to the
        // video type, and so does position 0 when both lists are empty.
        switch (position) {
            case 0:
                if (mVideos != null && !mVideos.isEmpty()) {
                    return TYPE_TAB_BAR;
                }
                // falls through
            case 2:
                if (mLives != null && !mLives.isEmpty()) {
                    return TYPE_TAB_BAR;
                }
                // falls through
            case 1:
                return TYPE_ITEM_VIDEO;
            default:
                return TYPE_ITEM_LIVE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TabBarViewHolder) {
            setTabBarTitle((TabBarViewHolder) holder, position);
        } else if (holder instanceof VideoListViewHolder) {
            setTabVideo((VideoListViewHolder) holder);
        } else if (holder instanceof LiveViewHolder) {
            // Subtracting 3 skips the fixed leading rows, so position 3 binds mLives.get(0).
            setTabLive((LiveViewHolder) holder, position - 3);
        }
    }

    private void setTabBarTitle(TabBarViewHolder tabBarViewHolder, int position) {
        // Only positions 0 and 2 set a title; a title bar at any other position keeps the recycled
        // holder's old text.
        if (position == 0) {
            tabBarViewHolder.mTabTitle.setText(mContext.getText(R.string.recommend_video));
        } else if (position == 2) {
            tabBarViewHolder.mTabTitle.setText(mContext.getText(R.string.recommend_live));
        }
    }

    private void setTabVideo(VideoListViewHolder videoListViewHolder) {
        // Runs only once: a later VideoListViewHolder instance is not given a layout manager or
        // adapter here.
        if (mVideoRecommendAdapter == null) {
            mVideoRecommendAdapter = new RecommendVideoAdapter(mContext, mVideos, mLocation);
            LinearLayoutManager llm = new LinearLayoutManager(mContext);
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            videoListViewHolder.mRecyclerView.setLayoutManager(llm);
            videoListViewHolder.mRecyclerView.setAdapter(mVideoRecommendAdapter);
            mVideoRecyclerView = videoListViewHolder.mRecyclerView;
            mVideoRecyclerView.setSwipeRefreshLayoutBoth(mSwipeRefreshLayoutBoth);
        }
        mVideoRecommendAdapter.notifyDataSetChanged();
    }

    private void setTabLive(LiveViewHolder liveViewHolder, final int position) {
        // Out-of-range indexes leave the holder unbound instead of throwing.
        if (position >= 0 && position < mLives.size()) {
            final Video video = mLives.get(position);
            liveViewHolder.mImage.setAspectRatio(0.9f);
            AppHelper.loadVideoImage(liveViewHolder.mImage, video, false);
            liveViewHolder.mLocation.setText(video.location);
            liveViewHolder.mNumTv.setText(mContext.getString(R.string.num_people, video.getVisitorsCount()));
            // With no author, the name keeps whatever the recycled holder showed before.
            if (video.author != null) {
                liveViewHolder.mUserName.setText(video.author.name);
            }
            liveViewHolder.mContent.setText(video.getContent());
            liveViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the live's index, not the adapter position, and needs the context
                    // to be an Activity.
                    AppServices.getInstance().getUserInfoProvider().toLive((Activity) mContext,
                            video, v, "discoverlist", position, 1009);
                }
            });

            // The decoration view is hidden when there is no decoration URL, so a recycled card
            // does not keep a previous author's image.
            if (video.author != null && !TextUtils.isEmpty(video.author.list_dec_url)) {
                liveViewHolder.mDecView.setVisibility(View.VISIBLE);
                liveViewHolder.mDecView.setAspectRatio(0.72f);
                AppHelper.loadGift(liveViewHolder.mDecView, video.author.list_dec_url, false);
            } else {
                liveViewHolder.mDecView.setVisibility(View.GONE);
            }

            // game_id values 1 to 5 each select their own badge, and this test comes before the
            // mic_status checks; only when no game badge matches does a mic_status of 2 or 3 show
            // the connecting icon.
            if (video.game_id == 1) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_gaming_hlnb);
            } else if (video.game_id == 2) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_gaming_ypdx);
            } else if (video.game_id == 3) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_gaming_catanddog);
            } else if (video.game_id == 5) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_gaming_rolltable);
            } else if (video.game_id == 4) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_gaming_fanfanle);
            } else if (video.mic_status == 2 || video.mic_status == 3) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_mic_connecting);
            } else if (video.mic_status == 2 || video.mic_status == 3) {
                liveViewHolder.ivGaming.setVisibility(View.VISIBLE);
                liveViewHolder.ivGaming.setImageResource(R.drawable.ic_mic_connecting);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout, so the card
                // layout does not shift.
                liveViewHolder.ivGaming.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always three fixed rows plus one per live; mLives must be non-null here or this throws.
        return 3 + mLives.size();
    }

    public static class TabBarViewHolder extends RecyclerView.ViewHolder {
        public TextView mTabTitle;

        public TabBarViewHolder(View itemView) {
            super(itemView);
            mTabTitle = (TextView) itemView.findViewById(R.id.tab_title);
        }
    }

    /**
     * Holds the views of one live card; ivGaming shows the game or mic badge chosen in setTabLive.
     */
    public static class LiveViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mLocation;
        public TextView mContent;
        public TextView mUserName;
        public TextView mNumTv;
        public SimpleDraweeView mDecView;

        public ImageView ivGaming;

        public LiveViewHolder(View v) {
            super(v);
            mImage = (SimpleDraweeView) v.findViewById(R.id.iv_image);
            mLocation = (TextView) v.findViewById(R.id.tv_location);
            mContent = (TextView) v.findViewById(R.id.tv_content);
            mUserName = (TextView) v.findViewById(R.id.tv_username);
            mNumTv = (TextView) v.findViewById(R.id.tv_num);
            mDecView = (SimpleDraweeView) v.findViewById(R.id.dec_view);

            ivGaming = (ImageView) v.findViewById(R.id.iv_gaming);
        }
    }

    public static class VideoListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Horizontal list that setTabVideo fills with recommended videos.
         */
        public VideoRecommendRecylerView mRecyclerView;

        public VideoListViewHolder(View itemView) {
            super(itemView);
            mRecyclerView = (VideoRecommendRecylerView) itemView.findViewById(R.id.recyclerview);
        }
    }
}

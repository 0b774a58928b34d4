/*
 * Shows up to five recommended videos from a list followed by one trailing cell, with every cell
 * sized so two and a half of them span the screen width. Each video cell shows its cover and
 * location. Tapping it stores the first five videos in AppController, logs a stats event and opens
 * RecommendDetailActivity at that position. The trailing cell depends on the list size: a 3x3
 * collage of the last nine videos when the list has at least nine, or a fixed image when it has
 * fewer. Either form leads to AllVideoActivity. The list is read live on every bind and every
 * click, so changes to it need an adapter notification.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.qiushibaike.statsdk.StatsAgent;

import java.util.List;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.message.FeedResponse;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.ui.feed.RecommendDetailActivity;
import qsbk.app.remix.util.AppHelper;

public class RecommendVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private AdapterView.OnItemClickListener mListener;
    /**
     * The caller's list, kept by reference; the counts in getItemCount and onBindViewHolder follow
     * its current size.
     */
    private List<Video> mVideos;
    /**
     * May be null; it is used only to add lat and lon extras to the detail intent.
     */
    private LocationInfo mLocation;

    private float mItemHeight;
    private float mItemWidth;

    public RecommendVideoAdapter(Context context, List<Video> list, LocationInfo location) {
        mContext = context;
        mVideos = list;
        mLocation = location;

        // Three 9dp gaps are taken off the width and the rest is split into 2.5 cells, truncated
        // to whole pixels. If the screen is 1080px and dp2Px(9) gives 27, the width is (1080 - 81)
        // / 2.5 = 399.6, stored as 399.
        mItemWidth = (int) ((DisplayUtils.getScreenWidth() - (DisplayUtils.dp2Px(9) * 3)) / 2.5);//item占屏幕的2.5分之1
        // The height is 10/9 of the width, so a 399px width gives about 443.3px.
        mItemHeight = (mItemWidth * 10) / 9;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_video_recommend, null);
        RecyclerView.ViewHolder recommentViewHolder = new RecommendViewHolder(view);
        return recommentViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecommendViewHolder viewHolder = (RecommendViewHolder) holder;
        // Only the first min(5, size) positions are video cells, matching the cap in getItemCount.
        // Any other position is the trailing cell.
        if (position >= 0 && position < (mVideos.size() > 5 ? 5 : mVideos.size())) {
            final Video video = mVideos.get(position);
            // The image's existing FrameLayout params are resized in place to the computed cell
            // size.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.mImage.getLayoutParams();
            layoutParams.width = (int) (mItemWidth);
            layoutParams.height = (int) (mItemHeight);
            AppHelper.loadVideoImage(viewHolder.mImage, video, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same five-video window the strip shows is handed to AppController before
                    // the detail screen opens.
                    AppController.getInstance().setTempCachedFeeds(mVideos.subList(0, Math.min(5, mVideos.size())));
                    // The second argument is the user id when a login token exists and "0"
                    // otherwise. The video id, the source "discoverlist" and the position follow
                    // it.
                    StatsAgent.onEvent(mContext, "video_click_source", TextUtils.isEmpty(AppServices.getInstance().getUserInfoProvider().getToken()) ? "0" :  AppServices.getInstance().getUserInfoProvider().getUserId() + "", video.id + "", "discoverlist", position + "");
                    Intent intent = new Intent();
                    intent.setClass(mContext, RecommendDetailActivity.class);
                    intent.putExtra("url", ApiUrls.VIDEO_RECOMMEND);
                    intent.putExtra("position", position);
                    intent.putExtra("page", 1);
                    // Coordinates are added only when a location was given and its latitude is not
                    // the NON_LOCATION marker.
                    if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
                        intent.putExtra("lat", Double.toString(mLocation.latitude));
                        intent.putExtra("lon", Double.toString(mLocation.longitude));
                    }

                    // mContext must be an Activity here, or the cast throws ClassCastException.
                    AppHelper.startActivityWithScaleUpAnimation((Activity) mContext, intent, v);
                }
            });
            // Holders are recycled between video cells and trailing cells, so every view's
            // visibility is set on each bind rather than left from the previous use.
            viewHolder.mImage.setVisibility(View.VISIBLE);
            viewHolder.tv_location.setVisibility(View.VISIBLE);
            viewHolder.tv_location.setText(video.loc);
            viewHolder.tv_all_videos.setVisibility(View.GONE);
            viewHolder.iv_all_videos.setVisibility(View.GONE);
            viewHolder.fl_total.setVisibility(View.GONE);
            viewHolder.iv_mask.setVisibility(View.GONE);
            viewHolder.fl_total.setBackgroundColor(AppServices.getInstance().getAppContext().getResources().getColor(R.color.transparent));
        } else if (mVideos.size() >= 9){
            // fl_total holds only the collage images, so those of an earlier bind are removed
            // first and rebinding this cell does not stack another set of nine images.
            viewHolder.fl_total.removeAllViews();
            // The loop walks the last nine videos from newest index down. With 12 videos, i runs
            // from 11 down to 3.
            for (int i = mVideos.size() - 1; i >= mVideos.size() - 9; i--) {
                SimpleDraweeView iv_video = new SimpleDraweeView(mContext);
                int width = (int) (mItemWidth / 3);//该视频的宽度
                int height = (int) (mItemHeight / 3);//该视频的高度
                viewHolder.fl_total.addView(iv_video);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv_video.getLayoutParams();
                params.width = width;
                params.height = height;
                // Nine consecutive indices cover each value of i % 9 once, so each grid slot gets
                // exactly one image. For i = 11, 11 % 9 = 2 gives row 0, column 2. With a 399x443
                // cell, each slot is 133x147.
                params.topMargin = height * ((i % 9) / 3);
                params.leftMargin = width * ((i % 9) % 3);
                iv_video.setLayoutParams(params);
                AppHelper.loadVideoImage(iv_video, mVideos.get(i), false);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedResponse feedResponse = new FeedResponse();
                    // At most the first five videos are stored, the same ones the strip shows.
                    feedResponse.feeds = mVideos.size() > 5 ? mVideos.subList(0, 5) : mVideos;
                    // The feeds are cached under "discover_eliminate" before AllVideoActivity
                    // opens.
                    AppController.getInstance().saveToACache("discover_eliminate", feedResponse);
                    StatsAgent.onEvent(mContext, "video_more_video", TextUtils.isEmpty(AppServices.getInstance().getUserInfoProvider().getToken()) ? "0" :  AppServices.getInstance().getUserInfoProvider().getUserId() + "", "", "", "");
                    Intent intent = new Intent(mContext, AllVideoActivity.class);
                    AppHelper.startActivityWithScaleUpAnimation((Activity) mContext, intent, v);
                }
            });
            // This hides the single cover and the location, and shows the collage, mask and "all
            // videos" label instead.
            viewHolder.mImage.setVisibility(View.GONE);
            viewHolder.tv_location.setVisibility(View.GONE);
            viewHolder.tv_all_videos.setVisibility(View.VISIBLE);
            viewHolder.iv_all_videos.setVisibility(View.VISIBLE);
            viewHolder.fl_total.setVisibility(View.VISIBLE);
            viewHolder.iv_mask.setVisibility(View.VISIBLE);
        } else if (mVideos.size() > 0) {
            // This is the fallback trailing cell for lists of 1 to 8 videos, shown as a fixed
            // drawable at full cell size. With an empty list nothing is bound, because every
            // branch needs at least one video.
            viewHolder.mImage.setImageResource(R.drawable.discover_all);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.mImage.getLayoutParams();
            layoutParams.width = (int) (mItemWidth);
            layoutParams.height = (int) (mItemHeight);
            viewHolder.mImage.setLayoutParams(layoutParams);
            // The click goes on the image rather than on itemView, and opens AllVideoActivity
            // without the scale-up animation.
            viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AllVideoActivity.class);
                    mContext.startActivity(intent);
                }
            });
            viewHolder.mImage.setVisibility(View.VISIBLE);
            viewHolder.tv_location.setVisibility(View.GONE);
            viewHolder.tv_all_videos.setVisibility(View.GONE);
            viewHolder.iv_all_videos.setVisibility(View.GONE);
            viewHolder.fl_total.setVisibility(View.GONE);
            viewHolder.iv_mask.setVisibility(View.GONE);
        }
    }

    public static class RecommendViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView tv_location, tv_all_videos;
        public ImageView iv_all_videos, iv_mask;
        public FrameLayout fl_total;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            tv_location = (TextView) itemView.findViewById(R.id.tv_location);
            fl_total = (FrameLayout) itemView.findViewById(R.id.fl_total);
            tv_all_videos = (TextView) itemView.findViewById(R.id.tv_all_videos);
            iv_all_videos = (ImageView) itemView.findViewById(R.id.iv_all_videos);
            iv_mask = (ImageView) itemView.findViewById(R.id.iv_mask);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        // There is one cell per video, up to five, plus the trailing cell. For example, 12 videos
        // give 6 cells, 3 videos give 4 cells, and an empty list still gives 1.
        return (mVideos.size() > 5 ? 5 : mVideos.size()) + 1;
    }
}

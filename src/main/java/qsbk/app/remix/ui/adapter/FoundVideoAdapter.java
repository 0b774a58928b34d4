/*
 * Feeds a RecyclerView grid of discover items: an optional header view, tab-bar rows, short
 * videos, recommended videos and live rooms, all read from one shared list of Video objects.
 * getItemViewType picks a row kind from each Video's id and its live or recommend flags,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. When a header is
 * set it takes adapter position 0, so every other position is shifted back by one through
 * getRealPosition before the list is read. Row clicks go to an AdapterView.OnItemClickListener
 * with the list index, not the adapter position.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.ImageWorker;
import qsbk.app.ye.videotools.utils.ThumbNail;

public class FoundVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TAB_BAR = 1;
    private static final int TYPE_ITEM_VIDEO = 0;
    private static final int TYPE_ITEM_LIVE = 3;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM_RECOMMEND_VIDEO = 4;
    /**
     * Receives row clicks; while it is null, clicks do nothing.
     */
    private AdapterView.OnItemClickListener mListener;
    private Context mContext;
    private List<Video> mItems;
    private ThumbnailFrameWorker mImageWorker;
    /**
     * Read once at construction; when true, plain video rows show a looping frame animation built
     * from the video itself instead of a static cover.
     */
    private final boolean mBiuEnable;
    /**
     * Width is half the screen and height is width / 0.75, matching the 0.75 aspect ratio set on
     * video images; a 1080 px screen gives 540 x 720. ThumbnailFrameWorker decodes frames at this
     * size.
     */
    private final int mItemWidth, mItemHeight;
    /**
     * When true, the ivLocal marker is hidden on every video row, whatever the item's recommend
     * flag.
     */
    private boolean mHideRecommendIcon = false;
    /**
     * The single header view; non-null means position 0 is the header and the item count grows by
     * one.
     */
    private View mHeaderView = null;

    public FoundVideoAdapter(Context context, List<Video> items, boolean hideRecommendIcon) {
        this.mItems = items;
        this.mContext = context;
        mBiuEnable = AppController.getInstance().isBiuEnable();
        mItemWidth = DisplayUtils.getScreenWidth() / 2;
        mItemHeight = (int) (mItemWidth / 0.75f);

        // Frame-animation loader, used only when mBiuEnable is set; 20 is passed through as the
        // ImageWorker cache size.
        mImageWorker = new ThumbnailFrameWorker(mContext, 20);
        this.mHideRecommendIcon = hideRecommendIcon;
    }

    /**
     * Stores the header and reports an insertion at position 0, so RecyclerView moves the existing
     * rows down by one.
     */
    public void addHeader(View headerView) {
        mHeaderView = headerView;
        this.notifyItemInserted(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_ITEM_VIDEO) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_found_video, parent, false);
            viewHolder = new VideoHolder(view);
        } else if (viewType == TYPE_ITEM_LIVE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_live_video, parent, false);
            viewHolder = new LiveVideoHolder(view);
        } else if (viewType == TYPE_TAB_BAR) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_found_tab_bar, parent, false);
            viewHolder = new TabBarHolder(view);
        } else if (viewType == TYPE_HEADER) {
            // The header needs no binding, so an anonymous holder just wraps the stored header
            // view.
            viewHolder = new RecyclerView.ViewHolder(mHeaderView) {
            };
        } else if (viewType == TYPE_ITEM_RECOMMEND_VIDEO) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_found_video, parent, false);
            viewHolder = new RecommendVideoHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The header row has no backing Video, and returning here also keeps getRealPosition from
        // producing -1.
        if (getItemViewType(i) == TYPE_HEADER) return;
        // Final so the click listeners below capture the list index of this binding.
        final int position = getRealPosition(i);
        final Video video = mItems.get(position);
        if (holder instanceof VideoHolder) {
            VideoHolder holder1 = (VideoHolder) holder;
            // Placeholder entries are made INVISIBLE rather than GONE, so they still take up their
            // cell in the grid.
            if (video.id == Video.ID_EMPTY_ARTICLE) {
                holder1.itemView.setVisibility(View.INVISIBLE);
            } else {
                holder1.itemView.setVisibility(View.VISIBLE);
                holder1.mImage.setAspectRatio(0.75f);
                // The animated-thumbnail branch skips the counter and cover setup, while the
                // author, text and click wiring below still run.
                if (mBiuEnable) {
                    mImageWorker.loadImage(video.video_url, holder1.mImage);
                } else if (video.isLiveVideo()) {
                    holder1.mNumTv.setText(video.getVisitorsCount() + "");
                    holder1.mNumIcon.setImageResource(R.drawable.found_visitor_num_ic);
                    AppHelper.loadVideoImage(holder1.mImage, video, false);
                } else if (video.isRecommendVideo()) {
                    holder1.mNumTv.setVisibility(View.GONE);
                    holder1.mNumIcon.setVisibility(View.GONE);
                    ((RecommendVideoHolder) holder1).tvLocation.setText(video.loc);
                    AppHelper.loadVideoImage(holder1.mImage, video, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT);
                } else {
                    holder1.mNumTv.setVisibility(View.VISIBLE);
                    holder1.mNumIcon.setVisibility(View.VISIBLE);
                    holder1.mNumTv.setText(video.getVoteCount() + "");
                    holder1.mNumIcon.setImageResource(R.drawable.found_like_num_ic);
                    AppHelper.loadVideoImage(holder1.mImage, video, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT);
                }
                // Author name and avatar are set only when an author is attached.
                if (video.author != null) {
                    holder1.mUserName.setText(video.author.name);
                    AppHelper.loadAvatar(holder1.mAvatar, video.author.headurl);
                }
                holder1.mMusicName.setText(video.getContent());
                // The marker shows only when the item's recommend_flag is non-zero and the adapter
                // was not told to hide it.
                holder1.ivLocal.setVisibility(mHideRecommendIcon || video.recommend_flag == 0 ? View.GONE : View.VISIBLE);
                // A fresh listener is set on every bind so the captured position matches the Video
                // now shown. It passes a null parent, id 0 and the list index: with a header,
                // adapter row 3 reports 2.
                holder1.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemClick(null, v, position, 0);
                        }
                    }
                });
            }
        } else if (holder instanceof LiveVideoHolder) {
            final LiveVideoHolder holder1 = (LiveVideoHolder) holder;
            // Live cells use a 0.9 width/height ratio, unlike the 0.75 of video cells.
            holder1.mImage.setAspectRatio(0.9f);
            holder1.mLocation.setText(video.location);
            // The visitor count is formatted through the num_people string resource.
            holder1.mNumTv.setText(mContext.getString(R.string.num_people, (video.getVisitorsCount())));
            AppHelper.loadVideoImage(holder1.mImage, video, false);
            if (video.author != null) {
                holder1.mUserName.setText(video.author.name);
            }
            holder1.mContent.setText(video.getContent());
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(null, v, position, 0);
                    }
                }
            });

            // The decoration overlay appears only when the author has a non-empty list_dec_url;
            // otherwise it is removed from the layout with GONE.
            if (video.author != null && !TextUtils.isEmpty(video.author.list_dec_url)) {
                holder1.mDecView.setVisibility(View.VISIBLE);
                holder1.mDecView.setAspectRatio(0.72f);
                AppHelper.loadGift(holder1.mDecView, video.author.list_dec_url, false);
            } else {
                holder1.mDecView.setVisibility(View.GONE);
            }

            // game_id values 1 to 5 each pick their own badge icon. For any other value, the
            // mic-connecting icon shows when mic_status is 2 or 3; otherwise the slot is
            // INVISIBLE, so the layout keeps its space.
            if (video.game_id == 1) {
                holder1.ivGaming.setVisibility(View.VISIBLE);
                holder1.ivGaming.setImageResource(R.drawable.ic_gaming_hlnb);
            } else if (video.game_id == 2) {
                holder1.ivGaming.setVisibility(View.VISIBLE);
                holder1.ivGaming.setImageResource(R.drawable.ic_gaming_ypdx);
            } else if (video.game_id == 3) {
                holder1.ivGaming.setVisibility(View.VISIBLE);
                holder1.ivGaming.setImageResource(R.drawable.ic_gaming_catanddog);
            } else if (video.game_id == 5) {
                holder1.ivGaming.setVisibility(View.VISIBLE);
                holder1.ivGaming.setImageResource(R.drawable.ic_gaming_rolltable);
            } else if (video.game_id == 4) {
                holder1.ivGaming.setVisibility(View.VISIBLE);
                holder1.ivGaming.setImageResource(R.drawable.ic_gaming_fanfanle);
            } else {
                if (video.mic_status == 2 || video.mic_status == 3) {
                    holder1.ivGaming.setVisibility(View.VISIBLE);
                    holder1.ivGaming.setImageResource(R.drawable.ic_mic_connecting);
                } else {
                    holder1.ivGaming.setVisibility(View.INVISIBLE);
                }
            }
        } else if (holder instanceof TabBarHolder) {
            TabBarHolder holder1 = (TabBarHolder) holder;
            // Tab rows carry only a marker id, which selects the title string shown.
            if (video.id == Video.ID_TAB_LIVE) {
                holder1.mTabTitle.setText(mContext.getString(R.string.follow_live));
            } else if (video.id == Video.ID_TAB_VIDEO) {
                holder1.mTabTitle.setText(mContext.getString(R.string.user_works));
            }
        }
    }

    /**
     * Converts an adapter position to an index in mItems. With a header, position 1 maps to index
     * 0; without one, the value passes through. It only makes sense for non-header positions.
     */
    public int getRealPosition(int position) {
        return mHeaderView != null ? position - 1 : position;//if has mHeaderView,position -1
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, and the header adds one row.
        int count = (mItems != null ? mItems.size() : 0);
        if (mHeaderView != null) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM_VIDEO;
        if (mHeaderView != null && position == 0) {
            type = TYPE_HEADER;
        } else {
            int index = getRealPosition(position);
            long id = 0;
            if (mItems != null && mItems.get(index) != null) {
                id = mItems.get(index).id;
            }

            if (id == Video.ID_TAB_LIVE || id == Video.ID_TAB_VIDEO) {
                type = TYPE_TAB_BAR;
            } else {
                if (mItems.get(index).isLiveVideo()) {
                    type = TYPE_ITEM_LIVE;
                } else if (mItems.get(index).isRecommendVideo()) {
                    type = TYPE_ITEM_RECOMMEND_VIDEO;
                } else {
                    type = TYPE_ITEM_VIDEO;
                }
            }
        }
        return type;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * ImageWorker subclass whose processBitmap turns a video_url string into a looping
     * AnimationDrawable instead of a single bitmap.
     */
    private class ThumbnailFrameWorker extends ImageWorker {

        protected ThumbnailFrameWorker(Context context, int cacheSize) {
            super(context, cacheSize);
        }

        @Override
        protected AnimationDrawable processBitmap(Object data) {
            AnimationDrawable frameAnimaton = null;
            if (data instanceof String) {
                final int count = 5;
                ThumbNail thumbNail = ThumbNail.create((String) data, mItemWidth, mItemHeight, count);
                frameAnimaton = new AnimationDrawable();
                Bitmap[] thumbnails = new Bitmap[count];
                for (int i = 0; i < count; i++) {
                    thumbnails[i] = thumbNail.getFrame(i);
                }
                int delay = thumbNail.getFrameRate();
                for (int i = 0; i < count; i++) {
                    frameAnimaton.addFrame(new BitmapDrawable(mResources, thumbnails[i]), delay);
                }
                // Runs from count-2 down to 1: index 4 is skipped because the forward pass just
                // showed it, and index 0 because the next loop starts there.
                for (int i = count - 2; i > 0; i--) {
                    frameAnimaton.addFrame(new BitmapDrawable(mResources, thumbnails[i]), delay);
                }
                frameAnimaton.setOneShot(false);

                // All frames are already held in the array, so the ThumbNail is released only
                // after every getFrame call.
                thumbNail.release();
            }
            return frameAnimaton;
        }
    }

    /**
     * Holder for plain and recommended video cells; it looks up each child view once at creation,
     * so binding needs no findViewById.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public ImageView mNumIcon;
        public TextView mUserName, mMusicName, mNumTv;
        public SimpleDraweeView mAvatar;
        public ImageView ivLocal;

        public VideoHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivLocal = (ImageView) itemView.findViewById(R.id.iv_local);
            mUserName = (TextView) itemView.findViewById(R.id.tv_username);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            mNumIcon = (ImageView) itemView.findViewById(R.id.ic_num);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    /**
     * Adds the location text that only recommended video cells fill in.
     */
    public static class RecommendVideoHolder extends VideoHolder {
        public TextView tvLocation;

        public RecommendVideoHolder(View itemView) {
            super(itemView);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location);
        }
    }

    /**
     * Holder for live-room cells, including the decoration overlay and the game or mic badge slot.
     */
    public static class LiveVideoHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mNumTv, mUserName, mContent, mLocation;
        public SimpleDraweeView mDecView;
        public ImageView ivGaming;

        public LiveVideoHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mLocation = (TextView) itemView.findViewById(R.id.tv_location);
            mContent = (TextView) itemView.findViewById(R.id.tv_content);
            mUserName = (TextView) itemView.findViewById(R.id.tv_username);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
            mDecView = (SimpleDraweeView) itemView.findViewById(R.id.dec_view);
            ivGaming = (ImageView) itemView.findViewById(R.id.iv_gaming);
        }
    }

    /**
     * Holder for a section title row.
     */
    public static class TabBarHolder extends RecyclerView.ViewHolder {
        public TextView mTabTitle;

        public TabBarHolder(View itemView) {
            super(itemView);
            mTabTitle = (TextView) itemView.findViewById(R.id.tab_title);
        }
    }
}

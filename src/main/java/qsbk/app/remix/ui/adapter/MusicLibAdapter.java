/*
 * Lists music libraries in a RecyclerView, with an optional first row that holds a paged banner
 * carousel whose dots mark the current page. setBannerItems inflates one view per banner, and each
 * time the header is bound those views and the items go to a new MusicBannerAdapter. A Handler
 * drives auto-advance: binding the header posts a delayed message carrying the pager, and each
 * handled message moves one page and posts the next. mSelectedBanner is shared by dot updates,
 * binding and the carousel, so a rebound header returns to the last shown page. Library items
 * shift down one position whenever the banner row exists.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.util.AppHelper;

public class MusicLibAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final String mFrom;
    private final Context mContext;

    private List<MusicLib> mItems;
    /**
     * Null or empty means there is no header row; see hasBanner.
     */
    private ArrayList<MusicBanner> mBannerItems;

    /**
     * One inflated view per banner item, rebuilt on every setBannerItems so the two lists keep the
     * same length.
     */
    private ArrayList<View> mBannerViews;
    /**
     * Index of the banner page last selected; the header is set back to it when rebound.
     */
    private int mSelectedBanner = 0;
    private static final int CAROUSEL = 1001;
    /**
     * Set when a carousel message carries no pager; lets the next header bind restart auto-advance
     * even when a page other than 0 is selected.
     */
    private boolean isCarouselDied = false;
    // advances the banner pager and reschedules itself; marks the carousel dead when the pager is gone
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CAROUSEL: {
                    // Drops any other pending advance so only one chain of messages runs.
                    mHandler.removeMessages(CAROUSEL);
                    ViewPager viewPager = (ViewPager) msg.obj;
                    if (viewPager != null) {
                        isCarouselDied = false;
                        int count = viewPager.getAdapter().getCount();
                        int position = viewPager.getCurrentItem() + 1;
                        // Wraps past the last page: with 3 pages, moving on from page 2 gives
                        // position 3, which is not below 3, so the pager returns to page 0.
                        viewPager.setCurrentItem((position < count) ? position : 0);

                        // A fresh copy is needed because the handled message returns to the pool
                        // once handleMessage finishes.
                        msg = Message.obtain(msg);
                        msg.obj = viewPager;
                        msg.what = CAROUSEL;
                        // A copy of the message is re-posted, so after the first 4 s delay the banner
                        // advances every 6 s.
                        mHandler.sendMessageDelayed(msg, 6000);
                    } else {
                        isCarouselDied = true;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Expects a non-null list and should come before the header is bound, since binding reads both
     * the items and the views built here; it does not notify the adapter, so the caller must
     * refresh the list.
     */
    public void setBannerItems(ArrayList<MusicBanner> items) {
        mBannerItems = items;
        onRefreshBanner();
    }

    public MusicLibAdapter(Context context, List<MusicLib> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Any view type other than the two constants is rejected with an exception.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_music_lib_header, parent, false);
            holder = new BannerHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_music_lib, parent, false);
            holder = new MusicLibViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerHeaderViewHolder) {
            final BannerHeaderViewHolder headerViewHolder = (BannerHeaderViewHolder) holder;

            // A new banner adapter is built on every header bind, from the current items and the
            // views inflated in onRefreshBanner.
            MusicBannerAdapter bannerAdapter = new MusicBannerAdapter(mContext, mBannerItems, mBannerViews, mFrom);
            headerViewHolder.mViewPager.setAdapter(bannerAdapter);
            headerViewHolder.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int position) {
                    setBannerDotSelected(headerViewHolder.mBannerDots, position);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Dots show only when there are two or more banners; with a single banner all ten are
            // hidden.
            setBannerDotVisibile(headerViewHolder.mBannerDots, mBannerItems.size());
            setBannerDotSelected(headerViewHolder.mBannerDots, mSelectedBanner);

            // Puts the pager back on the page selected before, for example after the header
            // scrolls off screen and back.
            headerViewHolder.mViewPager.setCurrentItem(mSelectedBanner);

            // Auto-advance starts only with two or more banners, and only from page 0 or after the
            // carousel died. A rebind while rotating keeps the pending message instead of posting
            // a new one. The first advance comes 4 s after binding.
            if (mBannerItems.size() > 1 && (mSelectedBanner == 0 || isCarouselDied)) {
                mHandler.removeMessages(CAROUSEL);
                Message msg = new Message();
                msg.obj = headerViewHolder.mViewPager;
                msg.what = CAROUSEL;
                mHandler.sendMessageDelayed(msg, 4 * 1000);
            }
        } else if (holder instanceof MusicLibViewHolder) {
            MusicLibViewHolder itemViewHolder = (MusicLibViewHolder) holder;

            // With a banner, adapter position 1 maps to item 0; without one, positions map
            // directly.
            final MusicLib musicLib = mItems.get(hasBanner() ? position - 1 : position);
            itemViewHolder.mMusicName.setText(musicLib.name);
            itemViewHolder.mImage.setAspectRatio(1.5f);
            AppHelper.loadMusicLib(itemViewHolder.mImage, musicLib.cover);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppHelper.toMusicList(mContext, musicLib, mFrom);
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The pending advance holds the pager, so it goes with the list.
        mHandler.removeMessages(CAROUSEL);
    }

    @Override
    public int getItemCount() {
        // The header adds one row only when banners exist, so a null item list with banners still
        // gives one row.
        int count = mItems != null ? mItems.size() : 0;
        if (hasBanner()) {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // Only position 0 can be the header, and only when banners exist.
        if (position == 0 && hasBanner()) {
            type = TYPE_HEADER;
        }

        return type;
    }

    private boolean hasBanner() {
        return mBannerItems != null && mBannerItems.size() > 0;
    }

    private void onRefreshBanner() {
        mBannerViews = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0, len = mBannerItems.size(); i < len; i++) {
            LinearLayout bannerLayout = (LinearLayout) inflater.inflate(R.layout.item_music_banner, null);
            mBannerViews.add(bannerLayout);
        }
        // New banners start again from page 0 and cancel any pending advance. With the check in
        // onBindViewHolder, this lets the next header bind start a fresh carousel.
        mSelectedBanner = 0;
        mHandler.removeMessages(CAROUSEL);
    }

    /**
     * Dots at or past count are hidden; the header holds ten dot views, so no dot is shown for an
     * eleventh banner or beyond.
     */
    private void setBannerDotVisibile(ImageView[] dots, int count) {
        boolean isDotsShowed = mBannerItems != null && mBannerItems.size() > 1;
        for (int i = 0, len = dots.length; i < len; i++) {
            if (i < count && isDotsShowed) {
                dots[i].setVisibility(View.VISIBLE);
            } else {
                dots[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the position as the shared selection, then marks exactly one dot; the position must
     * index one of the ten dots.
     */
    private void setBannerDotSelected(ImageView[] dots, int position) {
        mSelectedBanner = position;
        for (int i = 0, len = dots.length; i < len; i++) {
            dots[i].setSelected(false);
        }
        dots[position].setSelected(true);
    }

    public static class BannerHeaderViewHolder extends RecyclerView.ViewHolder {
        public ViewPager mViewPager;
        public ImageView[] mBannerDots;

        public BannerHeaderViewHolder(View itemView) {
            super(itemView);

            mViewPager = (ViewPager) itemView.findViewById(R.id.view_pager);
            // Ten dot views, looked up in order from the header layout.
            mBannerDots = new ImageView[10];
            mBannerDots[0] = (ImageView) itemView.findViewById(R.id.iv_dot1);
            mBannerDots[1] = (ImageView) itemView.findViewById(R.id.iv_dot2);
            mBannerDots[2] = (ImageView) itemView.findViewById(R.id.iv_dot3);
            mBannerDots[3] = (ImageView) itemView.findViewById(R.id.iv_dot4);
            mBannerDots[4] = (ImageView) itemView.findViewById(R.id.iv_dot5);
            mBannerDots[5] = (ImageView) itemView.findViewById(R.id.iv_dot6);
            mBannerDots[6] = (ImageView) itemView.findViewById(R.id.iv_dot7);
            mBannerDots[7] = (ImageView) itemView.findViewById(R.id.iv_dot8);
            mBannerDots[8] = (ImageView) itemView.findViewById(R.id.iv_dot9);
            mBannerDots[9] = (ImageView) itemView.findViewById(R.id.iv_dot10);
        }
    }

    public static class MusicLibViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mMusicName;

        public MusicLibViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
        }
    }
}

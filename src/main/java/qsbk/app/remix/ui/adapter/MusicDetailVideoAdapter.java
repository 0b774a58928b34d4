/*
 * Binds each video to a grid cell that shows its cover image, vote count and a recommend badge.
 * Taps on a cell go to an AdapterView-style listener set after construction. The list is held by
 * reference, not copied, so changes to it show only after the caller notifies the adapter.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppHelper;

public class MusicDetailVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Video> mItems;
    private Context mContext;
    private AdapterView.OnItemClickListener mListener;

    public MusicDetailVideoAdapter(Context context, List<Video> items) {
        mItems = items;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music_detail_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        VideoViewHolder mHolder = (VideoViewHolder) holder;

        final Video item = mItems.get(position);
        // The ratio comes from a static Video value, so every cell has the same shape whatever the
        // video's own size.
        mHolder.mImage.setAspectRatio(Video.getRatio());
        AppHelper.loadVideoImage(mHolder.mImage, item);
        mHolder.mLikeCountTV.setText(item.vote_count + "");
        // Any nonzero recommend_flag shows the badge; only 0 hides it.
        mHolder.mRecommendIV.setVisibility(item.recommend_flag == 0 ? View.GONE : View.VISIBLE);
        mHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so one set after binding still gets clicks.
                // The parent is passed as null and the id as 0, so handlers can rely only on the
                // view and position.
                if (mListener != null)
                    mListener.onItemClick(null, view, position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return mItems != null ? mItems.size() : 0;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mLikeCountTV;
        public ImageView mRecommendIV;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mLikeCountTV = (TextView) itemView.findViewById(R.id.tv_like_count);
            mRecommendIV = (ImageView) itemView.findViewById(R.id.iv_recommend);
        }
    }
}

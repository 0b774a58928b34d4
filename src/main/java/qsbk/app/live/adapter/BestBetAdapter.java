/*
 * Binds a list of BestBetItem to rows inflated from live_bestbet_item, one row per item, in list
 * order. Avatars load through the app-wide image provider, and the win amount is formatted by
 * CouponFormatter.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetItem;

/**
 * The round's best winners: rank, avatar, name and win.
 */
public class BestBetAdapter extends RecyclerView.Adapter<BestBetAdapter.BestBetViewHolder> {
    private final Context mContext;
    /**
     * The caller's list itself is kept, not a copy, so the caller must notify the adapter after
     * changing it.
     */
    private final List<BestBetItem> mItems;

    public BestBetAdapter(Context context, List<BestBetItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public BestBetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BestBetViewHolder(LayoutInflater.from(mContext).inflate(R.layout.live_bestbet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BestBetViewHolder holder, int position) {
        BestBetItem item = mItems.get(position);
        // The rank comes from the position, so the list must already be sorted best first; the
        // first row shows 1.
        holder.tvRank.setText(String.valueOf(position + 1));
        AppServices.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.getAvatar());
        holder.tvName.setText(item.n);
        holder.tvWin.setText(CouponFormatter.formatCoupon(item.w));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return mItems != null ? mItems.size() : 0;
    }

    static class BestBetViewHolder extends RecyclerView.ViewHolder {
        final TextView tvRank, tvName, tvWin;
        final ImageView ivAvatar;

        BestBetViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused on every bind.
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvWin = (TextView) itemView.findViewById(R.id.tv_win);
        }
    }
}

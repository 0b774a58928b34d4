/*
 * Lists a game's MVP ranking rows, each showing a rank, a name and a formatted value from a
 * GameMvpItem. The game id passed to the constructor picks which row layout is inflated. Each of
 * those layouts must contain the three text views that the view holder looks up.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.GameMvpItem;

public class GameMvpAdapter extends RecyclerView.Adapter<GameMvpAdapter.MvpViewHolder> {
    private List<GameMvpItem> mDatas;
    private Context mContext;
    private long mGameId;

    public GameMvpAdapter(Context context, List<GameMvpItem> datas,long gameId) {
        mContext = context;
        mDatas = datas;
        mGameId = gameId;
    }
    private boolean isHLNB() {
        return mGameId == 1;
    }

    @Override
    public MvpViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layoutId = 0;
        // The long id is cast to int for the switch. Only ids 2, 3 and 5 map to a layout; any
        // other id leaves layoutId at 0, so the adapter must be built with one of those three ids.
        switch ((int)mGameId) {
            case 2:layoutId = R.layout.live_game_mvp_item_ypdx;break;
            case 3:layoutId = R.layout.live_game_mvp_item_catanddog;break;
            case 5:layoutId = R.layout.live_game_mvp_item_rolltable;break;
        }

        View v = LayoutInflater.from(mContext).inflate(layoutId, viewGroup, false);
        MvpViewHolder viewHolder = new MvpViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MvpViewHolder mvpViewHolder, int i) {
        // No null check on the list is needed here, because getItemCount returns 0 for a null list
        // and then no row is bound.
        GameMvpItem data = mDatas.get(i);
        if(data == null) {
            return;
        }
        // Appending "" turns r into a String, so the CharSequence overload of setText is called
        // and the value is shown as text.
        mvpViewHolder.tvRank.setText(data.r + "");
        mvpViewHolder.tvName.setText(data.n);
        mvpViewHolder.tvLove.setText(CouponFormatter.formatCoupon(data.p));
    }

    @Override
    public int getItemCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    public static class MvpViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRank;
        public TextView tvName;
        public TextView tvLove;

        public MvpViewHolder(View itemView) {
            super(itemView);
            // Each layout chosen in onCreateViewHolder must define tv_rank, tv_name and tv_love.
            // Otherwise these lookups return null and binding fails.
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            tvName = (TextView)itemView.findViewById(R.id.tv_name);
            tvLove = (TextView)itemView.findViewById(R.id.tv_love);
        }
    }
}

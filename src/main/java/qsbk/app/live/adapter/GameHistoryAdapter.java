/*
 * Shows one list of rounds, chosen by the game id. For id 5 it reads slot numbers from
 * mRollTableItems and inflates the roll table row. For any other id it reads GameHistoryItem
 * entries from mItems and uses the standard row. Count, layout and binding all ask isRollTable, so
 * they always agree, and the list for the other mode is never read.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.live.R;
import qsbk.app.live.model.GameHistoryItem;

/**
 * Past rounds of a game, newest first. The roll table (game 5) shows the winning slot of each
 * round; the other games show the winning role and the roles that held the best hand.
 */
public class GameHistoryAdapter extends RecyclerView.Adapter<GameHistoryAdapter.HistoryViewHolder> {
    /**
     * Indexed by slot minus 1; for example, slot 3 shows "x7".
     */
    private static final int[] ROLL_TABLE_ODDS = {2, 4, 7, 12};

    private final Context mContext;
    private final ArrayList<GameHistoryItem> mItems;
    /**
     * Read only for the roll table, so other games may pass null here.
     */
    private final ArrayList<Integer> mRollTableItems;
    private final long mGameId;

    public GameHistoryAdapter(Context context, ArrayList<GameHistoryItem> items, ArrayList<Integer> rollTableItems, long gameId) {
        mContext = context;
        mItems = items;
        mRollTableItems = rollTableItems;
        mGameId = gameId;
    }

    private boolean isRollTable() {
        return mGameId == 5;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(mContext).inflate(
                isRollTable() ? R.layout.live_game_history_rolltable_item : R.layout.live_game_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        if (isRollTable()) {
            // Roll table rows show only the slot; the round and holders views are left as
            // inflated.
            holder.tvResult.setText(getRollTableSlotName(mRollTableItems.get(position)));
            return;
        }
        GameHistoryItem item = mItems.get(position);
        // The round label counts up from 1 by position in the list.
        holder.tvRound.setText(mContext.getString(R.string.live_game_history_round, position + 1));
        holder.tvResult.setText(mContext.getString(R.string.live_game_history_winner, item.w));
        // The holders view is optional, so a layout without tv_holders still binds.
        if (holder.tvHolders != null) {
            // A null holder list shows as empty text.
            holder.tvHolders.setText(item.h != null ? item.h.toString() : "");
        }
    }

    /**
     * Slots 1 to 4 pay 2, 4, 7 and 12 times; 5 is the wing and 6 the diamond.
     */
    private String getRollTableSlotName(int slot) {
        if (slot >= 1 && slot <= ROLL_TABLE_ODDS.length) {
            return "x" + ROLL_TABLE_ODDS[slot - 1];
        }
        // Only slot 5 shows the wing; any other slot outside 1 to 4 shows the diamond.
        return mContext.getString(slot == 5 ? R.string.live_game_rolltable_wing : R.string.live_game_rolltable_diamond);
    }

    @Override
    public int getItemCount() {
        return isRollTable() ? mRollTableItems.size() : mItems.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * One holder class serves both layouts; a view missing from the inflated layout stays
         * null.
         */
        final TextView tvRound, tvResult, tvHolders;

        HistoryViewHolder(View itemView) {
            super(itemView);
            tvRound = (TextView) itemView.findViewById(R.id.tv_round);
            tvResult = (TextView) itemView.findViewById(R.id.tv_result);
            tvHolders = (TextView) itemView.findViewById(R.id.tv_holders);
        }
    }
}

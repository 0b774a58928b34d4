/*
 * Feeds a RecyclerView list with one summary row at position 0 and then one row per record.
 * Records are therefore read at position minus one. Both row kinds share one ViewHolder, and the
 * total row binds only its money text. The record list is the caller's own list, held by
 * reference. If the caller changes it, it must notify the adapter. setTotal refreshes only the
 * first row.
 */
package qsbk.app.pay.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.utils.TimeUtils;
import qsbk.app.pay.R;
import qsbk.app.pay.model.WithdrawRecord;

/**
 * The records of withdrawals (type 0) or exchanges (type 1), under a first row with the total.
 */
public class WithdrawRecordAdapter extends RecyclerView.Adapter<WithdrawRecordAdapter.RecordViewHolder> {
    private static final int TYPE_TOTAL = 0;
    private static final int TYPE_RECORD = 1;

    /**
     * Held, not copied. Changes made by the caller show up after the next notify.
     */
    private final ArrayList<WithdrawRecord> mItems;
    /**
     * 0 chooses the withdrawal total text. Any other value chooses the exchange total text.
     */
    private final int mType;
    private final Activity mActivity;
    private String mTotal;

    public WithdrawRecordAdapter(ArrayList<WithdrawRecord> items, String total, int type, Activity activity) {
        mItems = items;
        mTotal = total;
        mType = type;
        mActivity = activity;
    }

    public void setTotal(String total) {
        mTotal = total;
        // Only row 0 shows the total, so only that row is rebound.
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_TOTAL : TYPE_RECORD;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_TOTAL ? R.layout.pay_withdraw_record_total : R.layout.pay_withdraw_record_item;
        // Inflated with the parent but not attached, as RecyclerView expects for rows it adds
        // itself.
        return new RecordViewHolder(LayoutInflater.from(mActivity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        if (position == 0) {
            holder.tvMoney.setText(mActivity.getString(mType == 0 ? R.string.pay_withdraw_total : R.string.pay_exchange_total,
                    mTotal != null ? mTotal : "0"));
            return;
        }
        // Shifted by one because row 0 is the total. Row 1 shows mItems[0].
        WithdrawRecord record = mItems.get(position - 1);
        holder.tvTitle.setText(record.title);
        holder.tvMoney.setText(record.money);
        // TimeUtils turns the stored time into display text.
        holder.tvTime.setText(TimeUtils.getTimePostStr(record.time));
        holder.tvStatus.setText(record.status);
    }

    @Override
    public int getItemCount() {
        // One more than the records, so the total row shows even when the list is empty.
        return mItems.size() + 1;
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled from whichever layout was inflated. The total row only uses tvMoney.
         */
        final TextView tvTitle, tvMoney, tvTime, tvStatus;

        RecordViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvMoney = (TextView) itemView.findViewById(R.id.tv_money);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}

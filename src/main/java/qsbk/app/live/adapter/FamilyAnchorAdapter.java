/*
 * Binds FamilyAnchor records to rows from item_family_anchor, with the formatted coupon count
 * placed in the family_coupon string. Tapping an avatar builds a User from the anchor's fields and
 * asks the app-wide user info provider to open that user's page. That step needs the adapter's
 * context to be an Activity.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyAnchor;

/**
 * The anchors a family supports: avatar, name, the line about them and the coupons they got.
 * Tapping an avatar opens the anchor's page.
 */
public class FamilyAnchorAdapter extends RecyclerView.Adapter<FamilyAnchorAdapter.AnchorViewHolder> {
    private final Context mContext;
    /**
     * Must not be null, because getItemCount reads its size directly.
     */
    private final List<FamilyAnchor> mItems;
    private final long familyId;

    public FamilyAnchorAdapter(Context context, List<FamilyAnchor> items, long familyId) {
        mContext = context;
        mItems = items;
        this.familyId = familyId;
    }

    @Override
    public AnchorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnchorViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_family_anchor, parent, false));
    }

    @Override
    public void onBindViewHolder(AnchorViewHolder holder, int position) {
        // Final so that the click listener below can capture this row's anchor.
        final FamilyAnchor anchor = mItems.get(position);
        AppServices.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, anchor.a);
        holder.tvName.setText(anchor.n);
        holder.tvText.setText(anchor.text);
        holder.tvCoupon.setText(mContext.getString(R.string.family_coupon, CouponFormatter.formatCoupon(anchor.c)));
        // Set on every bind because holders are reused; the new listener replaces the one for the
        // row's previous anchor.
        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only four fields are copied: s, i, p and n go to origin, origin_id, id and name.
                User user = new User();
                user.origin = anchor.s;
                user.origin_id = anchor.i;
                user.id = anchor.p;
                user.name = anchor.n;
                // The cast throws ClassCastException when the adapter was built with a context
                // that is not an Activity.
                AppServices.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class AnchorViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvName, tvText, tvCoupon;

        AnchorViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_username);
            tvText = (TextView) itemView.findViewById(R.id.tv_text);
            tvCoupon = (TextView) itemView.findViewById(R.id.tv_contribute);
        }
    }
}

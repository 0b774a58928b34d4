/*
 * Lists family anchors in the superclass's square avatar cells, labelling each with a formatted
 * coupon count instead of a fame count. It reuses the superclass's view holder creation and cell
 * size but keeps its own list, so both binding and counting read that list. Tapping a filled
 * avatar builds a User from the anchor and asks the user-info provider to open that user's page.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyAnchor;

public class FamilyCouponAdapter extends FamilyEliteAdapter {

    /**
     * This list is separate from the superclass's member list, which stays empty in this class;
     * getItemCount is overridden below for that reason.
     */
    protected List<FamilyAnchor> mItems = new ArrayList<>();

    /**
     * The implicit super() call computes mItemWidth and mItemHeight. The list is stored by
     * reference, so later changes to it appear after a notify call.
     */
    public FamilyCouponAdapter(Context context, List<FamilyAnchor> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EliteViewHolder viewHolder = (EliteViewHolder) holder;
        if(position < 0 || position >= mItems.size()) {
            return;
        }

        final FamilyAnchor user = mItems.get(position);
        if(user == null) {
            return;
        }

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.ivAvatar.getLayoutParams();
        lp.width = mItemWidth;
        lp.height = mItemHeight;
        viewHolder.ivAvatar.setLayoutParams(lp);
        // an id of 0 marks an empty slot
        if(user.i == 0) {
            viewHolder.ivAvatar.setImageResource(R.drawable.ic_family_wait);
            viewHolder.tvName.setText(R.string.family_wait);
            viewHolder.tvCredit.setText("");
            // This clears any listener left from the anchor the recycled holder showed before, so
            // an empty slot does not open an earlier user's page.
            viewHolder.ivAvatar.setOnClickListener(null);
        }
        else {
            AppServices.getInstance().getImageProvider().loadAvatar(viewHolder.ivAvatar,user.a);
            viewHolder.tvName.setText(user.n);
            viewHolder.tvCredit.setText(mContext.getResources().getString(R.string.family_coupon,"" + CouponFormatter.formatCoupon(user.c)));
            viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user1 = new User();
                    user1.origin = user.s;
                    user1.id = user.p;
                    user1.origin_id = user.i;
                    user1.name = user.n;
                    // mContext must be an Activity, or this cast throws when the avatar is tapped.
                    AppServices.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, user1);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}

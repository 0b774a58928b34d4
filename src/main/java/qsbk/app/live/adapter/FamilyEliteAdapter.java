/*
 * Binds family members into a RecyclerView of fixed-size square avatar cells, each with a name and
 * a fame value formatted by CouponFormatter. The cell size is computed once in the constructor
 * from the screen width and reused on every bind. Members with id 0 show a waiting placeholder
 * with no fame and no click handling; others load their avatar and open the member's page on tap.
 * Subclasses share the nested view holder to bind other item types into the same layout.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyMemberData;

public class FamilyEliteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List<FamilyMemberData> mItems = new ArrayList<>();
    protected final int mItemWidth;
    protected final int mItemHeight;

    public FamilyEliteAdapter() {
        // Three 46 dp gaps are taken from the screen width, the rest is divided by 3.5, and the
        // result is truncated to int. For example, on a 1080 px screen where 46 dp is 138 px, this
        // gives (1080 - 414) / 3.5 = 190 px.
        mItemWidth = (int)((DisplayUtils.getScreenWidth() - DisplayUtils.dp2Px(23 *2) * 3) / 3.5F);
        // Using the same value for height keeps the avatar square.
        mItemHeight = mItemWidth;
    }

    public FamilyEliteAdapter(Context context, List<FamilyMemberData> items) {
        mContext = context;
        mItems = items;
        mItemWidth = (int)((DisplayUtils.getScreenWidth() - DisplayUtils.dp2Px(23 *2) * 3) / 3.5F);
        mItemHeight = mItemWidth;
    }

    protected Context mContext;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without attaching it so that RecyclerView can add it itself. The
        // avatar must sit in a LinearLayout for the LayoutParams cast in onBindViewHolder to work.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_family_elite, parent, false);
        EliteViewHolder vh = new EliteViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EliteViewHolder viewHolder = (EliteViewHolder) holder;
        // An out-of-range position or a null item returns early and leaves the holder showing
        // whatever it was last bound to.
        if(position < 0 || position >= mItems.size()) {
            return;
        }

        final FamilyMemberData user = mItems.get(position);
        if(user == null) {
            return;
        }

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.ivAvatar.getLayoutParams();
        lp.width = mItemWidth;
        lp.height = mItemHeight;
        viewHolder.ivAvatar.setLayoutParams(lp);
        // an id of 0 marks an empty slot
        if(user.u == 0) {
            viewHolder.ivAvatar.setImageResource(R.drawable.ic_family_wait);
            viewHolder.tvName.setText(R.string.family_wait);
            // The credit view is set to GONE here and back to VISIBLE in the other branch because
            // holders are recycled between empty and filled slots.
            viewHolder.tvCredit.setVisibility(View.GONE);
            // This blocks clicks from reaching a listener left by an earlier bind;
            // setOnClickListener in the other branch makes the view clickable again.
            viewHolder.ivAvatar.setClickable(false);
        }
        else {
            AppServices.getInstance().getImageProvider().loadAvatar(viewHolder.ivAvatar,user.a,true);
            viewHolder.tvName.setText(user.n);
            viewHolder.tvCredit.setVisibility(View.VISIBLE);
            viewHolder.tvCredit.setText(mContext.getString(R.string.family_fame,"" + CouponFormatter.formatCoupon(user.f)));
            viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user1 = new User();
                    user1.origin = user.s;
                    user1.id = user.p;
                    user1.name = user.n;
                    user1.origin_id = user.u;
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

    public static class EliteViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvCredit;

        public EliteViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvCredit = (TextView) itemView.findViewById(R.id.tv_credit);
        }
    }
}

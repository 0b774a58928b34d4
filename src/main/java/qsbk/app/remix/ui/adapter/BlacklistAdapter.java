/*
 * Binds blocked users into rows that show avatar, name and level. A tap on a row opens that user's
 * page with request code 1007. The remove button sends a user who is not logged in to login, and
 * otherwise hands the user to BlacklistActivity for removal, but only when the host is that
 * activity. The context is cast to Activity for navigation, so it must be one.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.user.BlacklistActivity;
import qsbk.app.remix.util.AppHelper;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.BlacklistViewHolder> {
    private Context mContext;
    private List<User> mItems;

    public BlacklistAdapter(Context context, List<User> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public BlacklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_blacklist, parent, false);
        return new BlacklistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BlacklistViewHolder holder, int position) {
        // The user is captured per bind, so the handlers act on this row's user.
        final User user = mItems.get(position);
        AppHelper.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        LevelTextUtils.setLevelText(holder.tvUserLv, user.level);
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked at tap time, not at bind time.
                if (!AppHelper.isLogin()) {
                    AppHelper.toLogin((Activity) mContext);
                } else  if (mContext instanceof BlacklistActivity){
                    ((BlacklistActivity) mContext).deleteUserFormBlacklist(user);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.toUserPage((Activity) mContext, user, 1007);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public static class BlacklistViewHolder extends RecyclerView.ViewHolder
    {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvUserLv;
        public TextView tvDelete;

        public BlacklistViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvUserLv = (TextView) itemView.findViewById(R.id.tv_level);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
        }
    }
}

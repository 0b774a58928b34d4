/*
 * Lists users with avatar, name, level, family badge and a follow control, and lets a logged-in
 * viewer follow a user from the row. Binding shows either the follow button or a followed or
 * mutual-follow label, chosen from the user's follow flags. Tapping follow flips the flag and the
 * views at once, then posts to the follow endpoint; success updates the app's follow cache and
 * failure puts the flag and views back. The context must be an Activity because the click handlers
 * cast it for login and user-page navigation.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.live.widget.FamilyLevelView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    private Context mContext;
    private List<User> mItems;

    public UserListAdapter(Context context, List<User> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.item_user_list, parent, false);
        return new UserViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // There is no bounds check here; the position comes from RecyclerView and stays below
        // getItemCount.
        final User user = mItems.get(position);
        AppHelper.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        LevelTextUtils.setLevelText(holder.tvUserLv, user.level);
        if (!TextUtils.isEmpty(user.badge)) {
            holder.flLevel.setVisibility(View.VISIBLE);
            holder.flLevel.setLevelAndName(user.family_level, user.badge);
        } else {
            holder.flLevel.setVisibility(View.GONE);
        }

        // isFollow() chooses between the label and the button, and is_followed picks the text:
        // user_mutual_follow when true, user_has_followed otherwise.
        if (user.isFollow()) {
            holder.ivFollow.setVisibility(View.GONE);
            holder.tvFollowed.setVisibility(View.VISIBLE);
            if (user.is_followed) {
                holder.tvFollowed.setText(R.string.user_mutual_follow);
            } else {
                holder.tvFollowed.setText(R.string.user_has_followed);
            }
            // For the viewer's own entry the label is hidden as well, and ivFollow is already
            // hidden, so neither follow control shows.
            if (user.isMe()) {
                holder.tvFollowed.setVisibility(View.GONE);
            }
        } else {
            holder.tvFollowed.setVisibility(View.GONE);
            holder.ivFollow.setVisibility(View.VISIBLE);
            // The listener is attached only in this branch; in the other branch ivFollow is GONE,
            // so a listener left from an earlier binding of this holder cannot be tapped.
            holder.ivFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A viewer who is not logged in is sent to login, and the flag and views stay
                    // unchanged.
                    if (!AppHelper.isLogin()) {
                        AppHelper.toLogin((Activity) mContext);
                    } else {
                        // The flag and views change before the request so the row reacts at once;
                        // onFailed toggles the flag back, so a failed request leaves it where it
                        // started.
                        user.is_follow = !user.is_follow;
                        holder.ivFollow.setVisibility(View.GONE);
                        holder.tvFollowed.setVisibility(View.VISIBLE);
                        if (user.is_followed) {
                            holder.tvFollowed.setText(R.string.user_mutual_follow);
                        } else {
                            holder.tvFollowed.setText(R.string.user_has_followed);
                        }

                        //更新服务器
                        if (user != null) {
                            final String url = ApiUrls.USER_FOLLOW_NEW;
                            HttpClient.getInstance().post(url, new RequestCallback() {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("f_source", user.getOrigin() + "");
                                    params.put("f_uid", user.getOriginId() + "");
                                    return params;
                                }

                                @Override
                                public void onSuccess(ApiResponse response) {
                                    super.onSuccess(response);
                                    // The shared follow cache is updated only after the server
                                    // reports success, so a failure never reaches it.
                                    AppController.getInstance().updateFollowCache(user);
                                }

                                @Override
                                public void onFailed(int errorCode, String message) {
                                    // Undoing the change shows the follow button again; the label
                                    // text is left as it is because the label is hidden.
                                    user.is_follow = !user.is_follow;
                                    holder.ivFollow.setVisibility(View.VISIBLE);
                                    holder.tvFollowed.setVisibility(View.GONE);
                                }
                            });
                        }

                    }
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row opens this user's page; the cast means a
                // non-Activity context throws here.
                AppHelper.toUserPage((Activity) mContext, user, 1007);
            }
        });
        // Asks for a new layout pass of the name view after the visibility of the views beside it
        // has been set for this user.
        holder.tvName.requestLayout();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called for it.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Holds the row's child views, found once per inflated item_user_list row and reused on every
     * bind.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvUserLv;
        public ImageView ivFollow;
        public TextView tvFollowed;
        public FamilyLevelView flLevel;

        public UserViewHolder(View view) {
            super(view);
            ivAvatar = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvUserLv = (TextView) view.findViewById(R.id.tv_user_lv);
            ivFollow = (ImageView) view.findViewById(R.id.iv_follow);
            tvFollowed = (TextView) view.findViewById(R.id.tv_followed);
            flLevel = (FamilyLevelView) view.findViewById(R.id.fl_level);
        }
    }
}

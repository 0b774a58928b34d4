/*
 * Shows user search results in a RecyclerView, one row per user with avatar, name, two counts,
 * level text, a live marker and a family badge. onCreateViewHolder inflates item_search_user and
 * wraps it in SearchUserViewHolder, which looks up the child views once per row; onBindViewHolder
 * then fills those views from the User at that position. The adapter keeps the caller's list
 * reference rather than a copy, so item count and binding follow whatever that list holds when
 * each is called.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.live.widget.FamilyLevelView;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;

public class SearchUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mActivity;
    private List<User> mItems;

    public SearchUserAdapter(Activity activity, List<User> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.item_search_user, parent, false);
        return new SearchUserViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is skipped when the position is past the end of the list; for example, with 3
        // items, position 3 writes nothing and the recycled holder keeps its earlier content.
        if (position < mItems.size()) {
            final User user = mItems.get(position);
            SearchUserViewHolder searchUserViewHolder = (SearchUserViewHolder) holder;

            AppHelper.loadAvatar(searchUserViewHolder.sd_user, user.avatar);
            searchUserViewHolder.tv_search_user_name.setText(user.name);
            // Appending "" turns the count into a String, so the CharSequence overload of setText
            // is used.
            searchUserViewHolder.tv_search_user_video_count.setText(user.pic_count + "");
            searchUserViewHolder.tv_search_fans_count.setText(user.followed_count + "");

            LevelTextUtils.setLevelText(searchUserViewHolder.tv_live_search_user_lv, user.level);
            // A fresh listener is set on every bind so the captured user matches the row now shown
            // in this recycled holder.
            searchUserViewHolder.ll_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.toUserPage(mActivity, user);
                }
            });
            // Both branches set visibility explicitly because holders are reused; setting only
            // VISIBLE would leave a live marker on a later row for a user who is not live.
            if (user.isliving) {
                searchUserViewHolder.iv_living.setVisibility(View.VISIBLE);
                searchUserViewHolder.tv_user_living.setVisibility(View.VISIBLE);
            } else {
                searchUserViewHolder.iv_living.setVisibility(View.GONE);
                searchUserViewHolder.tv_user_living.setVisibility(View.GONE);
            }

            // TextUtils.isEmpty treats null and "" alike, so a user without a badge hides the
            // family level view completely.
            if (!TextUtils.isEmpty(user.badge)) {
                searchUserViewHolder.flLevel.setVisibility(View.VISIBLE);
                searchUserViewHolder.flLevel.setLevelAndName(user.family_level, user.badge);
            } else {
                searchUserViewHolder.flLevel.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // The list is read without a null check, so a null list given to the constructor fails
        // here.
        return mItems.size();
    }

    /**
     * Holds the row's child views, found once when the row is inflated; each cast must match the
     * view type in item_search_user or the constructor throws ClassCastException.
     */
    public static class SearchUserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView sd_user;
        public TextView tv_search_user_name;
        public TextView tv_search_user_video_count;
        public TextView tv_search_fans_count;
        public TextView tv_live_search_user_lv;
        public LinearLayout ll_user;
        public ImageView iv_living;
        public TextView tv_user_living;
        public FamilyLevelView flLevel;

        public SearchUserViewHolder(View itemView) {
            super(itemView);
            sd_user = (SimpleDraweeView) itemView.findViewById(R.id.sd_user);
            tv_search_user_name = (TextView) itemView.findViewById(R.id.tv_search_user_name);
            tv_search_user_video_count = (TextView) itemView.findViewById(R.id.tv_search_user_video_count);
            tv_search_fans_count = (TextView) itemView.findViewById(R.id.tv_search_fans_count);
            tv_live_search_user_lv = (TextView) itemView.findViewById(R.id.tv_live_search_user_lv);
            ll_user = (LinearLayout) itemView.findViewById(R.id.ll_user);
            iv_living = (ImageView) itemView.findViewById(R.id.iv_living);
            tv_user_living = (TextView) itemView.findViewById(R.id.tv_user_living);
            flLevel = (FamilyLevelView) itemView.findViewById(R.id.fl_level);
        }
    }
}

/*
 * Shows recommended authors, each with a follow checkbox whose state is written straight into the
 * AuthorInfo's isFollwed flag, so the caller reads the chosen follows back from the same list.
 * Tapping a row copies the author into a User and opens that user's page through AppServices,
 * which needs the context to be an Activity.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.live.widget.FamilyLevelView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.AuthorInfo;

public class RecommendFollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private List<AuthorInfo> mItems = new ArrayList<>();
    private List<Integer> tags;

    public RecommendFollowAdapter(Context context, List<AuthorInfo> items) {
        mContext = context;
        this.mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_follow, parent, false);
        return new FollowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions outside the list bind nothing.
        if (position >= 0 && position < mItems.size()) {
            final FollowHolder mHolder = (FollowHolder) holder;
            final AuthorInfo item = mItems.get(position);
            AppServices.getInstance().getImageProvider().loadAvatar(mHolder.ivAvatar, item.headurl);
            mHolder.tvName.setText(item.name);
            // The family level badge shows only when the author has a non-empty badge.
            if (!TextUtils.isEmpty(item.badge)) {
                mHolder.flLevel.setVisibility(View.VISIBLE);
                mHolder.flLevel.setLevelAndName(item.family_level, item.badge);
            } else {
                mHolder.flLevel.setVisibility(View.GONE);
            }
            mHolder.tvLevel.setText(item.level+"");
            // The old listener is cleared before setChecked, so restoring a recycled row's state
            // does not fire the previous item's listener and flip its flag.
            mHolder.ivChoose.setOnCheckedChangeListener(null);
            mHolder.ivChoose.setChecked(item.isFollwed);
            mHolder.ivChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggles instead of copying isChecked. It stays in step because setChecked
                    // above runs with no listener, so every later change is a user tap.
                    item.isFollwed = !item.isFollwed;
                }
            });
            mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The author's source_id serves as both id and origin_id, with source as
                    // origin.
                    User user = new User();
                    user.origin = item.source;
                    user.id = user.origin_id = item.source_id;
                    user.name = item.name;
                    user.headurl = item.headurl;
                    user.level = item.level;
                    user.badge = item.badge;
                    user.intro = item.intro;
                    AppServices.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, user);
                }
            });
            // With no intro, the line shows the fans count after a fixed label instead.
            if (!TextUtils.isEmpty(item.intro)) {
                mHolder.tvIntro.setText(item.intro);
            }  else {
                mHolder.tvIntro.setText("粉丝 "+ item.fans_num);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holder caching the avatar, texts, level badge and follow checkbox of one row.
     */
    public static class FollowHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName, tvLevel, tvIntro;
        public FamilyLevelView flLevel;
        public CheckBox ivChoose;

        public FollowHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_level);
            flLevel = (FamilyLevelView) itemView.findViewById(R.id.fl_level);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_intro);
            ivChoose = (CheckBox) itemView.findViewById(R.id.iv_choose);
        }
    }
}

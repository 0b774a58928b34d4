/*
 * Lists doll history entries with the user's avatar, user name and formatted creation time, and
 * opens that user's page on a tap. The list is held by reference, so changes to it show after the
 * adapter is notified, and a null list yields zero rows.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.DollHistoryItem;

public class DollHistoryAdapter extends RecyclerView.Adapter<DollHistoryAdapter.DollHistoryViewHolder>{
    private Activity mActivity;
    private ArrayList<DollHistoryItem> mDatas;

    public DollHistoryAdapter(Activity activity, ArrayList<DollHistoryItem> datas) {
        mActivity = activity;
        mDatas = datas;
    }

    @Override
    public DollHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DollHistoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.live_doll_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DollHistoryViewHolder holder, int position) {
        // A null entry leaves the row's views and click listener untouched.
        final DollHistoryItem item = mDatas.get(position);
        if (item != null) {
            AppServices.getInstance().getImageProvider().loadAvatar(holder.avatar, item.Avatar);
            holder.name.setText(item.UserName);
            // CreateAtTs is turned into display text by TimeUtils.getAccuracyTimePostStr.
            holder.time.setText(TimeUtils.getAccuracyTimePostStr(item.CreateAtTs));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The User maps UserPlatformId to id, UserSource to origin and UserId to
                    // origin_id, which together identify the profile to open.
                    User user = new User();
                    user.id = item.UserPlatformId;
                    user.origin = item.UserSource;
                    user.origin_id = item.UserId;
                    AppServices.getInstance().getUserInfoProvider().toUserPage(mActivity, user);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas != null ? mDatas.size() : 0;
    }

    public static class DollHistoryViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView time;

        public DollHistoryViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}

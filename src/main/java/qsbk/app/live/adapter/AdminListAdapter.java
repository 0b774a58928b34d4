/*
 * Shows the live room's admins in a RecyclerView and lets the viewer revoke one. Each row's cancel
 * button opens a confirm dialog, and confirming posts a cancel request carrying the room id and
 * the admin's identifiers. On success the admin is removed from the shared list, and the owning
 * dialog refreshes its title and empty view. A LiveBaseActivity host is also told, with a User
 * whose is_admin is 0. The context must be a BaseActivity, because it is cast to one to show
 * dialogs and the saving spinner.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveAdmin;
import qsbk.app.live.ui.helper.LevelTextUtils;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.widget.AdminListDialog;

/**
 * 管理员列表适配器
 */
public class AdminListAdapter extends RecyclerView.Adapter<AdminListAdapter.AdminViewHolder> {
    /**
     * Cast to BaseActivity for dialogs and the saving spinner, so passing any other Activity fails
     * at runtime.
     */
    private Context mContext;
    /**
     * Told to refresh its title and empty view after each successful removal.
     */
    private AdminListDialog mAdminListDialog;
    /**
     * Held by reference, so removing an admin here also removes it from the caller's list.
     */
    private List<LiveAdmin> mItems;
    /**
     * Sent as the "rid" parameter of every cancel request.
     */
    private long mLiveChatRoomId;

    public AdminListAdapter(AdminListDialog adminListDialog, Activity context, List<LiveAdmin> items, long liveChatRoomId) {
        mAdminListDialog = adminListDialog;
        mContext = context;
        mItems = items;
        mLiveChatRoomId = liveChatRoomId;
    }

    @Override
    public AdminViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.live_admin_list_item, viewGroup, false);
        return new AdminViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdminViewHolder adminViewHolder, int i) {
        // Captured as final so the confirm dialog and request act on the admin this row showed
        // when tapped.
        final LiveAdmin item = mItems.get(i);
        qsbk.app.core.utils.AppServices.getInstance().getImageProvider().loadAvatar(adminViewHolder.ivAvatar, item.a);
        adminViewHolder.tvName.setText(item.n);
        LevelTextUtils.setLevelText(adminViewHolder.tvLv, item.l);
        // The listener is replaced on every bind, so a recycled holder always cancels the admin it
        // currently displays.
        adminViewHolder.tvCancelAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder builder = new DialogBuilder(R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        super.onPositiveActionClicked(fragment);
                        // The request is sent only from the positive action; the negative action
                        // just dismisses through super.
                        requestAddOrCancelAdmin(item);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };
                builder.message(mContext.getString(R.string.admin_cancel_hint))
                        .positiveAction(mContext.getString(R.string.setting_confirm))
                        .negativeAction(mContext.getString(R.string.setting_cancel));
                AppServices.showDialogFragment((BaseActivity) mContext, builder);
            }
        });
    }

    /**
     * Always posts to the cancel endpoint, identifying the admin by its s_id and s values within
     * the room.
     */
    private void requestAddOrCancelAdmin(final LiveAdmin liveAdmin) {
        HttpClient.getInstance().post(ApiUrls.LIVE_ADMIN_CANCEL, new JsonHttpCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("rid", Long.toString(mLiveChatRoomId));
                map.put("cm_uid", Long.toString(liveAdmin.s_id));
                map.put("cm_source", Long.toString(liveAdmin.s));
                return map;
            }

            // Paired with onFinished, so the saving spinner shown here is hidden once the request
            // ends.
            @Override
            public void onPreExecute() {
                ((BaseActivity) mContext).showSavingDialog(R.string.admin_canceling);
            }

            @Override
            public void onSuccess(JSONObject json) {
                ToastUtils.Short(mContext.getString(R.string.admin_cancel_tips, liveAdmin.n));
                // List.remove(Object) drops the first entry equal to this admin; position is not
                // tracked, so the whole list is redrawn.
                mItems.remove(liveAdmin);
                notifyDataSetChanged();
                mAdminListDialog.refreshTitle();
                mAdminListDialog.refreshEmptyView();
                // Only a LiveBaseActivity host is notified; the User it gets carries just origin,
                // origin_id and is_admin set to 0.
                if (mContext instanceof LiveBaseActivity) {
                    User user = new User();
                    user.origin = liveAdmin.s;
                    user.origin_id = liveAdmin.s_id;
                    user.is_admin = 0;
                    ((LiveBaseActivity) mContext).onAddOrCancelAdminSuccess(user);
                }
            }

            @Override
            public void onFailed(int err, String message) {

            }

            @Override
            public void onFinished() {
                ((BaseActivity) mContext).hideSavingDialog();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return mItems != null ? mItems.size() : 0;
    }

    public static class AdminViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvLv;
        public TextView tvCancelAdmin;

        public AdminViewHolder(View view) {
            super(view);
            ivAvatar = (ImageView) view.findViewById(R.id.avatar);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvLv = (TextView) view.findViewById(R.id.tv_lv);
            tvCancelAdmin = (TextView) view.findViewById(R.id.tv_cancel_admin);
        }
    }
}

/*
 * Shows a family's members, using the head layout for the first row and the member layout for the
 * rest. Each row shows avatar, level, name and fame. The current user's row gets a marker icon.
 * When identity is 1, every other row gets a more button that opens a popup with an expel entry.
 * Confirming the expel posts to FAMILY_EXPEL and, when err is 0, removes the member and redraws.
 * Tapping an avatar opens that member's user page. identity is read at bind time, so setIdentity
 * must be called before rows bind, or be followed by a refresh.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyMemberData;
import qsbk.app.live.ui.helper.LevelTextUtils;

public class FamilyMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this default with the caller's list, held by reference, so
     * expelling a member also removes it from that list.
     */
    protected List<FamilyMemberData> mItems = new ArrayList<>();
    protected Context mContext;
    /**
     * Sent as "family_id" in expel requests.
     */
    protected long familyId;
    /**
     * Only the value 1 shows the expel menu on other members' rows; until setIdentity is called it
     * is 0, which hides the button.
     */
    protected int identity;

    private AdapterView.OnItemClickListener mListener;

    public FamilyMemberAdapter(Context context, List<FamilyMemberData> familyMemberDatas, long familyId) {
        mContext = context;
        mItems = familyMemberDatas;
        this.familyId = familyId;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Both layouts are wrapped in the same holder class, which looks up the same five view ids
        // in either one.
        FamilyMemberViewHolder vh;
        // view type 0 is the family head row
        if (i == 0) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_family_head, viewGroup, false);
            vh = new FamilyMemberViewHolder(v);
        }else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_family_member, viewGroup, false);
            vh = new FamilyMemberViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final FamilyMemberViewHolder itemViewHolder = (FamilyMemberViewHolder) holder;
        // Positions outside the list are skipped instead of throwing.
        if (i < 0 || i >= mItems.size())
            return;

        final FamilyMemberData user = mItems.get(i);
        if (user != null) {
            AppServices.getInstance().getImageProvider().loadAvatar(itemViewHolder.ivAvatar, user.a);
            LevelTextUtils.setLevelText(itemViewHolder.tvLevel, user.l);
            itemViewHolder.tvUserName.setText(user.n);
            itemViewHolder.tvContribute.setText(mContext.getResources().getString(R.string.family_fame,""+user.f));
            // The viewer's row must match on both id u and source s, so a member with the same id
            // but a different source counts as someone else.
            if (user.u == AppServices.getInstance().getUserInfoProvider().getUserId() && user.s == AppServices.getInstance().getUserInfoProvider().getUserOrigin()) {
                itemViewHolder.ivMore.setVisibility(View.VISIBLE);
                itemViewHolder.ivMore.setImageResource(R.drawable.live_gift_rank_me);
            }else{
                // identity 1 may expel other members
                if (identity == 1) {
                    itemViewHolder.ivMore.setVisibility(View.VISIBLE);
                    itemViewHolder.ivMore.setImageResource(R.drawable.ic_family_member_more);
                    itemViewHolder.ivMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMenuView(itemViewHolder.ivMore, user);
                        }
                    });
                } else {
                    // For any identity other than 1, other members' rows show no more button.
                    itemViewHolder.ivMore.setVisibility(View.GONE);
                }
            }
            // The User copies source, id, platform id and name. The cast means the context must be
            // an Activity.
            itemViewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user1 = new User();
                    user1.origin = user.s;
                    user1.origin_id = user.u;
                    user1.id = user.p;
                    user1.name = user.n;
                    AppServices.getInstance().getUserInfoProvider().toUserPage((Activity)mContext, user1);
                }
            });
        }
        itemViewHolder.tvUserName.requestLayout();
    }

    private void showMenuView(View view, final FamilyMemberData user){
        View popupView = View.inflate(mContext, R.layout.popup_window_family_detail, null);
        // Created focusable, so the popup takes key events while shown.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background combined with outside touchable lets a tap outside the popup
        // dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setFocusable(true);
        // Only the first ACTION_DOWN of the menu key is consumed, and it dismisses the popup; all
        // other keys return false and pass on.
        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    ret = true;
                }
                return ret;
            }
        });

        TextView tvQuit = (TextView) popupView.findViewById(R.id.tv_quit);
        tvQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first so it does not stay open under the confirm dialog.
                mPopupWindow.dismiss();
                showQuitConfirmDialog(user);
            }
        });

        showPopupWindow(mPopupWindow, view);
    }

    private void showQuitConfirmDialog(final FamilyMemberData user) {
        DialogBuilder builder = new DialogBuilder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The expel request is sent asynchronously before super handles the dialog's own
                // positive action.
                quitMember(user);
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message(mContext.getString(R.string.family_expel_confirm))
                .positiveAction(mContext.getString(R.string.setting_confirm))
                .negativeAction(mContext.getString(R.string.setting_cancel));
        // The cast means the context must be a FragmentActivity to host the dialog.
        AppServices.showDialogFragment((FragmentActivity) mContext, builder);
    }

    private void quitMember(final FamilyMemberData user){
        HttpClient.getInstance().post(ApiUrls.FAMILY_EXPEL, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                // Sends the expelled member's source and id, the family id, and the acting user's
                // origin and id as source and source_id.
                Map<String, String> params = new HashMap<>();
                params.put("user_source", user.s + "");
                params.put("user_id", user.u + "");
                params.put("family_id", familyId + "");
                params.put("source", AppServices.getInstance().getUserInfoProvider().getUserOrigin() + "");
                params.put("source_id", AppServices.getInstance().getUserInfoProvider().getUserId() + "");
                return params;
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A reply counts as success only when err is 0; any other value shows the failure
                // toast and keeps the member listed.
                if(json.optInt("err") == 0){
                    ToastUtils.Long(R.string.family_expel_success);
                    // Removes the first entry equal to this member, then redraws everything, since
                    // its position is not tracked.
                    mItems.remove(user);
                    notifyDataSetChanged();
                }else {
                    ToastUtils.Long(R.string.family_expel_fail);
                }
            }
        });
    }

    private void showPopupWindow(PopupWindow popupWindow, View view) {
        // Skips showing if the popup is already up; otherwise it drops down directly below the
        // anchor with no offset.
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(view, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        // Counts mItems directly, so the list passed to the constructor must be non-null.
        return mItems.size();
    }

    public static class FamilyMemberViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;
        public TextView tvLevel;
        public TextView tvUserName;
        public TextView tvContribute;
        public ImageView ivMore;

        public FamilyMemberViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_username);
            tvContribute = (TextView) itemView.findViewById(R.id.tv_contribute);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_user_lv);
            ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets type 0, the head layout, and it still binds mItems.get(0). For
        // example, five members give one head row and four member rows.
        return position == 0 ? 0 : 1;
    }
}

/*
 * Binds the saved login accounts into rows that show name and avatar and mark the one in use.
 * Tapping a row switches to that account. Accounts are removed either through the edit control
 * while editing mode is on, or through the delete button that a slide reveals. The host context
 * must be an AccountManageActivity and, for the last-account case, an Activity, because both are
 * cast to without a check. Deleting the account in use switches to the first remaining one, or
 * logs out and opens login when none are left.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.widget.SlideItemLayout;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;

public class AccountManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<LoginData> mLoginDataList;
    /**
     * Toggled only by setEditing, which does not refresh the list, so the caller must notify the
     * adapter for rows to rebind.
     */
    private boolean isEidting = false;

    public AccountManageAdapter(Context context, List<LoginData> list) {
        mContext = context;
        mLoginDataList = list;
    }

    @Override
    public int getItemCount() {
        return mLoginDataList != null ? mLoginDataList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_account_manage, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AccountViewHolder viewHolder = (AccountViewHolder) holder;
        // Out-of-range positions leave the recycled row showing its previous content.
        if (position < 0 || position >= mLoginDataList.size())
            return;

        final LoginData loginData = mLoginDataList.get(position);
        viewHolder.tvName.setText(loginData.user.name);
        // set avatar
        AppServices.getInstance().getImageProvider().loadAvatar(viewHolder.mAvatar, loginData.user.headurl, true);

        // A row is the current account when its origin matches the logged-in user's origin and its
        // origin id equals AccountManager's user id.
        if (AccountManager.getInstance().getUser() != null && loginData.user.getOrigin() == AccountManager.getInstance().getUser().getOrigin()
                && loginData.user.getOriginId() == AccountManager.getInstance().getUserId()) {
            viewHolder.ivCur.setVisibility(View.VISIBLE);
            // The listener is cleared because holders are reused, and a row that held a switch
            // listener could otherwise switch to the account already in use.
            viewHolder.itemView.setOnClickListener(null);
        } else {
            // Only non-current rows get this listener; the current row has it cleared.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AccountManageActivity) mContext).switchAccount(mLoginDataList.get(position));
                }
            });
            // Hidden on this branch so a recycled row does not keep the current mark.
            viewHolder.ivCur.setVisibility(View.GONE);
        }

        // In editing mode the edit control deletes directly and the slide listener is removed, so
        // sliding does nothing.
        if (isEidting) {
            viewHolder.viewEdit.setVisibility(View.VISIBLE);
            viewHolder.tvDelete.setVisibility(View.GONE);
            viewHolder.viewEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteLoginData(mLoginDataList.get(position));
                }
            });
            viewHolder.mSlideItemLayout.setOnSlideItemListener(null);
        } else {
            viewHolder.viewEdit.setVisibility(View.GONE);
            viewHolder.tvDelete.setVisibility(View.GONE);
            // Outside editing mode the delete button appears and gets its handler only after a
            // slide, and the current mark is hidden while it shows.
            viewHolder.mSlideItemLayout.setOnSlideItemListener(new SlideItemLayout.OnSlideItemListener() {
                @Override
                public void onSlide() {
                    viewHolder.tvDelete.setVisibility(View.VISIBLE);
                    viewHolder.ivCur.setVisibility(View.GONE);
                    viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteLoginData(mLoginDataList.get(position));
                        }
                    });
                }

                @Override
                public void onClick() {
                    // Switches only when the row is not the account in use; a tap on the current
                    // row does nothing.
                    if (AccountManager.getInstance().getUser() == null || AccountManager.getInstance().getUser().getOriginId() != loginData.user.getOriginId()
                            || AccountManager.getInstance().getUser().getOrigin() != loginData.user.getOrigin()) {
                        viewHolder.tvDelete.setVisibility(View.GONE);
                        ((AccountManageActivity) mContext).switchAccount(loginData);
                    }
                }
            });
        }
    }

    private void deleteLoginData(LoginData loginData) {
        // Removed from storage first, then from the list by equals, and then every row rebinds.
        LoginData.deleteLoginData(loginData);
        mLoginDataList.remove(loginData);
        notifyDataSetChanged();

        // The same current-account test as in binding, but run against the state from before the
        // deletion.
        if (AccountManager.getInstance().getUser() != null && loginData.user.getOrigin() == AccountManager.getInstance().getUser().getOrigin()
                && loginData.user.getOriginId() == AccountManager.getInstance().getUserId()) {
            if (mLoginDataList.size() > 0) {
                ((AccountManageActivity) mContext).switchAccount(mLoginDataList.get(0), true);
            } else {
                // No account remains, so the user is logged out and sent to login with the splash
                // screen's login request code.
                AccountManager.getInstance().logout();
                AppHelper.toLogin((Activity) mContext, SplashActivity.REQUEST_CODE_LOGIN);
            }
        }
        // The toast is shown for every deletion, whether or not it was the current account.
        ToastUtils.Long(R.string.comment_delete_success);
    }

    public boolean getEditing() {
        return isEidting;
    }

    public void setEditing(boolean editing) {
        isEidting = editing;
    }

    /**
     * Holds the row's views so each bind avoids repeated findViewById calls.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public SlideItemLayout mSlideItemLayout;
        public TextView tvDelete;
        public SimpleDraweeView mAvatar;
        public TextView tvName;
        public ImageView ivCur;
        public FrameLayout viewEdit;

        public AccountViewHolder(View itemView) {
            super(itemView);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.name);
            mSlideItemLayout = (SlideItemLayout) itemView.findViewById(R.id.slide_item_layout);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
            viewEdit = (FrameLayout) itemView.findViewById(R.id.view_edit);
            ivCur = (ImageView) itemView.findViewById(R.id.iv_cur);
        }
    }
}

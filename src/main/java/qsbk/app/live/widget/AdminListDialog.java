/*
 * Lists a room's admins in a dialog and keeps its title count and empty view in step with that
 * list. The dialog hands itself, the activity, the admin list and the room id to AdminListAdapter,
 * so the adapter works on the same list object. The public refresh methods reread that list, so
 * they must be called after it changes to update the count and the empty view.
 */
package qsbk.app.live.widget;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.adapter.AdminListAdapter;
import qsbk.app.live.model.LiveAdmin;

/**
 * The room's admins, each with a button to take the role away.
 */
public class AdminListDialog extends BaseDialog {
    private final Activity mActivity;
    private final List<LiveAdmin> mAdmins;
    private final long mRoomId;
    private TextView mTitle;
    private View mEmpty;

    public AdminListDialog(Activity activity, List<LiveAdmin> admins, long roomId) {
        super(activity);
        mActivity = activity;
        // Kept by reference, not copied, so refreshTitle and refreshEmptyView see whatever the
        // list holds at the time.
        mAdmins = admins;
        mRoomId = roomId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_admin_list_dialog;
    }

    @Override
    protected void initView() {
        // initData uses mTitle and mEmpty found here, so initView must run before it.
        setUp();
        mTitle = $(R.id.tv_title);
        mEmpty = $(R.id.tv_empty);
    }

    @Override
    protected void initData() {
        RecyclerView recyclerView = $(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new AdminListAdapter(this, mActivity, mAdmins, mRoomId));
        refreshTitle();
        refreshEmptyView();
    }

    public void refreshTitle() {
        // The title carries the current admin count; e.g. 3 admins fills 3 into live_admin_title.
        mTitle.setText(context.getString(R.string.live_admin_title, mAdmins.size()));
    }

    public void refreshEmptyView() {
        mEmpty.setVisibility(mAdmins.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

/*
 * Shows a centered dialog that lists BestBetItem rows in a vertical RecyclerView. The dialog
 * closes when the close icon is tapped or 4000 ms after show(). The list given to the constructor
 * is wrapped in a BestBetAdapter in initData. setItems later swaps in a new list and a new
 * adapter.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;
import qsbk.app.live.adapter.BestBetAdapter;
import qsbk.app.live.model.BestBetItem;

/**
 * 最佳下注列表弹窗，显示4秒后自动关闭
 */
public class BestBetDialog extends BaseDialog {

    /**
     * Source rows for the adapter. The constructor sets them and setItems replaces them; initData
     * reads them once to build mAdapter.
     */
    private List<BestBetItem> mItems;

    private RecyclerView mRecylerView;
    private LinearLayoutManager linearLayoutManager;
    private BestBetAdapter mAdapter;
    private ImageView iv_close;

    public BestBetDialog(Context mContext, List<BestBetItem> items) {
        super(mContext);
        mItems = items;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_dialog_bestbet;
    }

    @Override
    protected void initView() {
        setUp();
        mRecylerView = (RecyclerView) findViewById(R.id.recyclerview);
        iv_close = (ImageView) findViewById(R.id.iv_close);
    }

    @Override
    protected void initData() {
        linearLayoutManager = new LinearLayoutManager(getContext());
        mAdapter = new BestBetAdapter(getContext(), mItems);
        mRecylerView.setLayoutManager(linearLayoutManager);
        mRecylerView.setAdapter(mAdapter);
        mRecylerView.setItemAnimator(new DefaultItemAnimator());
        mRecylerView.setHasFixedSize(true);
        // The close icon dismisses at once, without waiting for the 4000 ms timer that show()
        // starts.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Posts the auto-close on the base class's mHandler, so the dialog dismisses 4000 ms (4 s)
        // after each show() call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 4000);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Call only after initData has built mAdapter; before that the views may not be set up and
     * this call can throw.
     */
    public void setItems(List<BestBetItem> items) {
        mItems = items;
        // Builds a fresh adapter over the new list and attaches it, instead of changing the rows
        // held by the old adapter.
        mAdapter = new BestBetAdapter(getContext(), mItems);
        mRecylerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }
}

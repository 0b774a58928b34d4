/*
 * Lists families in rank order, loaded from ApiUrls.FAMILY_RANK whenever the list is pulled down
 * from the top or forceRefresh is called. Each load replaces the contents of mItems and notifies
 * RankAdapter, which binds each FamilyRankData to a RankViewHolder row. The refresher's spinner is
 * switched on by forceRefresh and switched off in onFinished.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyRankData;
import qsbk.app.live.widget.FamilyLevelView;

/**
 * The rank of families by fame ("rank" of GET /v1/family/rank); pulling down reloads it and a tap
 * opens the family.
 */
public class FamilyRankFragment extends BaseFragment {
    protected LinearLayoutManager mLinearLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * The single list RankAdapter reads. load clears and refills it in place rather than replacing
     * it.
     */
    protected final List<FamilyRankData> mItems = new ArrayList<>();
    private SwipeRefreshLayoutBoth mRefresher;
    private TextView tvEmpty;
    private RankAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.live_family_rank_fragment;
    }

    @Override
    protected void initView() {
        mRefresher = $(R.id.refresher);
        mRecyclerView = $(R.id.recyclerview);
        tvEmpty = $(R.id.tv_empty);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new RankAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        mRefresher.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // The layout can refresh from both ends, but only the top pull loads. A bottom
                // pull just stops the spinner, since the list is not paged.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    load();
                } else {
                    mRefresher.setRefreshing(false);
                }
            }
        });
        forceRefresh();
    }

    /**
     * Does nothing before initView has set mRefresher, so callers may invoke it before the view is
     * built.
     */
    public void forceRefresh() {
        if (mRefresher == null) {
            return;
        }
        // Posting runs the spinner and the load on the refresher's message queue after the current
        // pass, rather than inside initData.
        mRefresher.post(new Runnable() {
            @Override
            public void run() {
                mRefresher.setRefreshing(true);
                load();
            }
        });
    }

    private void load() {
        HttpClient.getInstance().get(ApiUrls.FAMILY_RANK, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                List<FamilyRankData> items = response.getListResponse("rank", new TypeToken<List<FamilyRankData>>() {
                });
                // A null list leaves mItems empty, so the empty-rank text is shown.
                mItems.clear();
                if (items != null) {
                    mItems.addAll(items);
                }
                mAdapter.notifyDataSetChanged();
                tvEmpty.setText(R.string.live_family_rank_empty);
                tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(int code, String msg) {
                // A failed reload keeps the rows already shown, and only an empty list gives way
                // to the server's message.
                if (mItems.isEmpty()) {
                    tvEmpty.setText(msg);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinished() {
                mRefresher.setRefreshing(false);
            }
        }, "family_rank", true);
    }

    private class RankAdapter extends RecyclerView.Adapter<RankViewHolder> {
        @Override
        public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_family_rank_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RankViewHolder holder, int position) {
            final FamilyRankData item = mItems.get(position);
            // A rank r above 0 is shown as sent. Otherwise the row's place is counted from 1, so
            // the third row with r of 0 shows "3".
            holder.tvRank.setText(String.valueOf(item.r > 0 ? item.r : position + 1));
            AppServices.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.a);
            holder.tvName.setText(item.n);
            holder.flLevel.setLevelAndName(item.l, item.b);
            // The fame value f goes through CouponFormatter.formatCoupon before it is put into the
            // family_fame text.
            holder.tvFame.setText(getString(R.string.family_fame, CouponFormatter.formatCoupon(item.f)));
            // The listener is set again on every bind, so a reused row opens the family it now
            // shows, passing the three extras FamilyDetailActivity reads.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FamilyDetailActivity.class);
                    intent.putExtra("familyId", item.i);
                    intent.putExtra("familyName", item.n);
                    intent.putExtra("familyBadge", item.b);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Holds the five views of a rank row, found once when the row is inflated. The fame text goes
     * into tv_contribute.
     */
    private static class RankViewHolder extends RecyclerView.ViewHolder {
        final TextView tvRank, tvName, tvFame;
        final ImageView ivAvatar;
        final FamilyLevelView flLevel;

        RankViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            flLevel = (FamilyLevelView) itemView.findViewById(R.id.fl_level);
            tvFame = (TextView) itemView.findViewById(R.id.tv_contribute);
        }
    }
}

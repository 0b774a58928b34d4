/*
 * Loads one gift rank from the server and lists it. newInstance packs the rank type, period,
 * anchor flag, optional user and optional anchor row into the arguments, and onCreate reads them
 * back, so the fragment must be created through newInstance or getArguments() is null. initView
 * builds the list and adapter before initData sends the request. The request callback then refills
 * the shared mItems that the adapter reads, putting the given anchor row at the head of every
 * fresh result.
 */
package qsbk.app.live.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.CouponFormatter;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftRankData;
import qsbk.app.live.ui.helper.LevelTextUtils;

/**
 * A gift rank: type 1 the users who sent the most, type 2 those who received the most, over
 * the period (1 day, 2 week, 3 all time). With a user it is that user's rank; the line of the
 * anchor, when given, shows above the list.
 */
public class GiftRankFragment extends BaseFragment {
    private int mType;
    private int mPeriod;
    private boolean mIsAnchor;
    private User mUser;
    private GiftRankData mAnchorRank;
    /**
     * Rows the adapter reads, replaced as a whole on each successful load.
     */
    private final List<GiftRankData> mItems = new ArrayList<>();
    private RankAdapter mAdapter;
    /**
     * Shows the loading text, the empty text or the failure message, depending on where the
     * request stands.
     */
    private TextView tvEmpty;

    /**
     * user and anchorRank go in as Serializable and may be null. A null user sends no source
     * params, and a null anchorRank adds no leading row.
     */
    public static Fragment newInstance(int type, User user, boolean isAnchor, int period, GiftRankData anchorRank) {
        GiftRankFragment fragment = new GiftRankFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("user", user);
        args.putBoolean("isAnchor", isAnchor);
        args.putInt("period", period);
        args.putSerializable("anchor", anchorRank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mType = args.getInt("type");
        mUser = (User) args.getSerializable("user");
        mIsAnchor = args.getBoolean("isAnchor");
        mPeriod = args.getInt("period");
        mAnchorRank = (GiftRankData) args.getSerializable("anchor");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_gift_rank_fragment;
    }

    @Override
    protected void initView() {
        tvEmpty = $(R.id.tv_empty);
        RecyclerView recyclerView = $(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RankAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        // The loading text stays until one of the callbacks replaces it.
        tvEmpty.setText(R.string.live_loading);
        // The request is tagged "gift_rank_" plus the type, e.g. gift_rank_2 for the receivers'
        // rank. Pages of the same type with different periods share that tag.
        HttpClient.getInstance().get(ApiUrls.getApiDomain() + "/v1/live/gift_rank", new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(mType));
                params.put("period", String.valueOf(mPeriod));
                // The anchor flag is sent as "1" or "0".
                params.put("anchor", mIsAnchor ? "1" : "0");
                // Without a user the request carries no source or source_id, so the rank is not
                // scoped to one user.
                if (mUser != null) {
                    params.put("source", String.valueOf(mUser.getOrigin()));
                    params.put("source_id", String.valueOf(mUser.getOriginId()));
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // items is checked for null below, so a missing list still shows the anchor row or
                // the empty text.
                List<GiftRankData> items = response.getListResponse("rank", new TypeToken<List<GiftRankData>>() {
                });
                // Clearing first keeps a repeated load from duplicating rows.
                mItems.clear();
                if (mAnchorRank != null) {
                    mItems.add(mAnchorRank);
                }
                if (items != null) {
                    mItems.addAll(items);
                }
                mAdapter.notifyDataSetChanged();
                // The text switches from loading to empty but only shows when there are no rows;
                // e.g. an anchor row with an empty list gives one row and keeps the text hidden.
                tvEmpty.setText(R.string.live_gift_rank_empty);
                tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(int code, String msg) {
                // On failure the server's message replaces the loading text, and the list keeps
                // whatever rows it already had.
                tvEmpty.setText(msg);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }, "gift_rank_" + mType);
    }

    private class RankAdapter extends RecyclerView.Adapter<RankViewHolder> {
        @Override
        public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_gift_rank_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RankViewHolder holder, int position) {
            final GiftRankData item = mItems.get(position);
            // A rank of 0 or below shows "-" instead of a number.
            holder.tvRank.setText(item.r > 0 ? String.valueOf(item.r) : "-");
            AppServices.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.a);
            holder.tvName.setText(item.n);
            LevelTextUtils.setLevelText(holder.tvLevel, item.l);
            holder.tvCoupon.setText(CouponFormatter.formatCoupon(item.c));
            // The click builds a User from the row's short fields (s as origin, i as origin_id, p
            // as id, n as name) and opens that user's page.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = new User();
                    user.origin = item.s;
                    user.origin_id = item.i;
                    user.id = item.p;
                    user.name = item.n;
                    AppServices.getInstance().getUserInfoProvider().toUserPage(getActivity(), user);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private static class RankViewHolder extends RecyclerView.ViewHolder {
        final TextView tvRank, tvName, tvLevel, tvCoupon;
        final ImageView ivAvatar;

        RankViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_user_lv);
            tvCoupon = (TextView) itemView.findViewById(R.id.tv_coupon);
        }
    }
}

/*
 * Shows a paged list of withdrawal or exchange records, chosen by the "type" argument and fetched
 * from the API with a "page" parameter. mIndex holds the next page to request: a top pull or
 * forceRefresh resets it to 1, and each successful response appends records, passes total_money to
 * the adapter, and advances mIndex. isLoading blocks scroll-triggered loads while a request is in
 * flight. hasMore stops them once a page comes back empty or a request fails. The callbacks switch
 * between the list and the empty or error placeholder, depending on whether any records are held.
 */
package qsbk.app.pay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.pay.R;
import qsbk.app.pay.adapter.WithdrawRecordAdapter;
import qsbk.app.pay.model.WithdrawRecord;

public class WithdrawRecordFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private WithdrawRecordAdapter mAdapter;
    private ArrayList<WithdrawRecord> mItems = new ArrayList<>();
    /**
     * Stays "0" until the first successful response supplies total_money.
     */
    private String total = "0";
    private LinearLayoutManager mLinearLayoutManager;
    private int mIndex = 0;
    private boolean isLoading = false;
    private boolean hasMore = true;

    /***
     * 0 提现记录 1 兑换记录
     */
    private int type = 0;

    /**
     * The type is stored in the arguments, not a field, so a recreated fragment can read it again
     * in onCreate.
     */
    public static Fragment newInstance(int type){
        Fragment f = new WithdrawRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null){
            // A missing key falls back to 0, the withdrawal list.
            type = bundle.getInt("type",0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_record_fragment;
    }

    @Override
    protected void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView)findViewById(R.id.empty);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
    }

    @Override
    protected void initData() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new WithdrawRecordAdapter(mItems,total,type,getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls with no request in flight and more pages expected try to
                // load; doLoadMore still checks that the end of the list is near.
                if (!isLoading &&  hasMore && dy>0) {
                    doLoadMore();
                }
            }
        });


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull restarts from page 1; a bottom pull asks for the next page unless a
                // load is running, and it ignores hasMore.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    onLoad();
                } else if(direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM){
                    if(!isLoading) {
                        doLoadMore();
                    }
                }
            }
        });
        forceRefresh();
    }

    private void forceRefresh(){
        // Posting defers the work to the layout's message queue, so it runs after the current
        // setup pass rather than inside it.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setEnabled(true);
                mIndex =1;
                onLoad();
            }
        });
    }

    private void onLoad() {
        isLoading = true;
        // Type 0 selects the withdrawal endpoint; any other value selects the exchange endpoint.
        String url = qsbk.app.core.net.ApiUrls.getApiDomain() + (type==0? "/user/withdraw/record":"/user/exchange/record");
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String ,String> params = new HashMap<>();
                params.put("page",""+mIndex);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                // A page 1 response replaces the list instead of adding to it.
                if(mIndex==1){
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                total = apiResponse.getSimpleDataStr("total_money");
                mAdapter.setTotal(total);
                List<WithdrawRecord> list = apiResponse.getListResponse("record", new TypeToken<List<WithdrawRecord>>(){});
                // A missing or empty record list marks the end. For example, if page 3 returns [],
                // nothing is appended, hasMore becomes false, and the toast shows only during a
                // bottom pull.
                hasMore = list!=null && list.size()>0;
                if(hasMore) {
                    mItems.addAll(list);
                    mAdapter.notifyDataSetChanged();
                }else {
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
                // Advances even after an empty page, so a successful page 1 leaves mIndex at 2.
                mIndex++;
                mSwipeRefreshLayout.setRefreshing(true);
                if(mItems.isEmpty()){
                    // The placeholder text follows the type: no withdrawal records or no exchange
                    // records.
                    mEmpty.setTextOnly(type ==0?R.string.pay_withdraw_no_record:R.string.pay_exchange_no_record);
                }else{
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinished() {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(int errCode, String message) {
                // With no records held, an error view with a retry click replaces the list, and
                // the retry reloads from page 1; with records held, the list stays visible.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(),errCode,message, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            mEmpty.hide();
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            forceRefresh();
                        }
                    });
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                // Scroll loads stop after a failure until a later successful response sets hasMore
                // again.
                hasMore = false;
            }
        });
    }

    private void doLoadMore() {
        // A load starts when the last visible position is within 3 of the end. For example, 5
        // visible children from position 3 out of 10 items gives 8 >= 7, so it loads.
        int mVisibleItemCount = mLinearLayoutManager.getChildCount();
        int itemCount = mLinearLayoutManager.getItemCount();
        int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Do pagination.. i.e. fetch new data
        if ((mVisibleItemCount + pastVisiblesItems) >= itemCount - 3) {
            // mIndex is still 1 only while page 1 has not come back successfully; bumping it makes
            // this call ask for page 2.
            if(mIndex==1){
                mIndex++;
            }
            onLoad();
        }else{
            // Not near the end, so the indicator started by a bottom pull is simply stopped.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}

/*
 * Shows a paged list of family members fetched from the server, with pull-down to refresh and
 * pull-up to load more. initData reads the family id and identity from the intent, builds the
 * adapter over the shared mItems list and starts the first load. onLoad requests the page held in
 * mIndex, and loadDataSuccess merges the result into mItems and advances mIndex. The URL, the
 * title and the response handling are protected so subclasses can override them.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilyMemberAdapter;
import qsbk.app.live.model.FamilyMemberData;

public class FamilyMemberActivity extends BaseActivity {

    protected SwipeRefreshLayoutBoth refreshLayoutBoth;
    protected RecyclerView recyclerView;
    /**
     * Passed to the adapter when it is built; loadDataSuccess changes it in place and then
     * notifies the adapter.
     */
    protected List<FamilyMemberData> mItems = new ArrayList<>();
    protected EmptyPlaceholderView mEmpty;
    /**
     * Page to request next, starting at 1; forceRefresh resets it to 1 and each successful
     * response increments it.
     */
    protected int mIndex = 1;
    protected FamilyMemberAdapter familyAllMemberAdapter;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Set in onLoad and cleared in onFinished; only the pull-up path checks it, so pull-down can
     * start a request while one is still running.
     */
    protected boolean isLoading = false;
    protected boolean mHasMore = true;
    protected long familyId;
    /**
     * Read only from the first page's "l" entry and kept as the top row of the list.
     */
    protected FamilyMemberData familyHead;
    protected int identity;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_member;
    }

    @Override
    protected void initView() {
        refreshLayoutBoth = $(R.id.refresher);
        recyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
        setUp();
        setTitle(obtainTitle());
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());
    }

    protected String obtainTitle() {
        return getString(R.string.family_member);
    }

    /**
     * Loads only when the visible rows reach the end of the list: with 5 rows shown from position
     * 6 out of 12 items, 5 + 6 = 11 >= 12 - 1, so onLoad runs.
     */
    private void doLoadMore() {
        int childCount = mLayoutManager.getChildCount();
        int itemCount = mLayoutManager.getItemCount();
        int firstVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
        // 判断是否滚动到底部
        if (childCount + firstVisibleItems >= itemCount - 1) {
            onLoad();
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to 0, and a null intent leaves the fields at 0 too.
            familyId = intent.getLongExtra("familyId", 0);
            identity = intent.getIntExtra("identity", 0);
        }
        // Runs after the extras are read because familyId and identity are passed into the
        // adapter.
        initAdapter();
        refreshLayoutBoth.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {

            @Override
            public void onRefresh(final SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    forceRefresh();
                } else {
                    if (!isLoading) {
                        doLoadMore();
                    }
                }
            }
        });
        forceRefresh();
    }

    protected void initAdapter() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        familyAllMemberAdapter = new FamilyMemberAdapter(this, mItems, familyId);
        familyAllMemberAdapter.setIdentity(identity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(familyAllMemberAdapter);
    }

    protected String getRequestUrl() {
        return ApiUrls.FAMILY_MEMBER_WEEK_RANK;
    }

    protected void refreshAdater() {
        familyAllMemberAdapter.notifyDataSetChanged();
    }

    private void forceRefresh() {
        mIndex = 1;
        // Posting defers the spinner and the request to the view's message queue instead of
        // running them inside initData.
        refreshLayoutBoth.post(new Runnable() {
            @Override
            public void run() {
                refreshLayoutBoth.setRefreshing(true);
                onLoad();
            }
        });
    }

    protected void loadDataSuccess(ApiResponse response) {
        List<FamilyMemberData> datas = response.getListResponse("m", new TypeToken<List<FamilyMemberData>>() {
        });
        // The head entry is parsed only on the first page, so later pages keep the same
        // familyHead.
        if (mIndex == 1) {
            familyHead = response.getResponse("l", new TypeToken<FamilyMemberData>() {
            });
            if (familyHead != null) {
                // Looks up the string under key t in the response's "t" object and replaces every
                // literal "$" with the old a; for example, template "x$y" with a "5" gives "x5y".
                familyHead.a = response.parent.optJSONObject("t")
                        .optString(familyHead.t)
                        .replace("$", familyHead.a);
            }
        }
        if (datas != null && datas.size() > 0) {
            mHasMore = true;
            if (mIndex == 1) {
                // Old rows are cleared only when the first page returns data, so a refresh that
                // returns nothing keeps the previous rows.
                mItems.clear();
                if (familyHead != null) {
                    mItems.add(familyHead);
                }
            }
            if (familyHead != null) {
                // Removes an element equal to familyHead by equals, so the head is not added a
                // second time below its own row.
                datas.remove(familyHead);
            }
            for (int i = 0; i < datas.size(); i++) {
                datas.get(i).a = response.parent.optJSONObject("t")
                        .optString(datas.get(i).t).replace("$", datas.get(i).a);
            }
            mItems.addAll(datas);
            refreshAdater();
        } else {
            mHasMore = false;
        }

        // The placeholder reflects the whole list rather than this page, so an empty later page
        // keeps the earlier rows visible.
        if (mItems == null || mItems.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setTextOnly(getString(R.string.family_no_member));
        } else {
            mEmpty.setVisibility(View.GONE);
        }
        // Advances on every successful response, including one that returns no rows.
        mIndex++;
        refreshAdater();
    }

    protected void onLoad() {
        isLoading = true;
        HttpClient.getInstance().get(getRequestUrl(), new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + mIndex);
                // Page size is fixed at 10 rows for each request.
                params.put("count", "10");
                params.put("familyid", "" + familyId);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                loadDataSuccess(response);
            }

            @Override
            public void onFinished() {
                // Stops the spinner and clears isLoading, so a later pull-up can request again.
                refreshLayoutBoth.setRefreshing(false);
                isLoading = false;
            }
        });
    }
}

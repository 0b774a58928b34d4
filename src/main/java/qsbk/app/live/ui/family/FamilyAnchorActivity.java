/*
 * Shows a paged list of anchors that a family supports, using the paging state, recycler view and
 * empty view inherited from FamilyMemberActivity. initAdapter binds an adapter to the shared
 * mItems list. Each successful response goes to loadDataSuccess, which appends the page, or
 * replaces the list on page 1, fills in each item's display text, and shows or hides the empty
 * view.
 */
package qsbk.app.live.ui.family;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilyAnchorAdapter;
import qsbk.app.live.model.FamilyAnchor;

public class FamilyAnchorActivity extends FamilyMemberActivity {

    protected List<FamilyAnchor> mItems = new ArrayList<FamilyAnchor>();
    protected FamilyAnchorAdapter familyAnchorAdapter;

    @Override
    protected void initAdapter() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The adapter is given mItems itself, so later clear and addAll calls show up once
        // notifyDataSetChanged runs.
        familyAnchorAdapter = new FamilyAnchorAdapter(this, mItems, familyId);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(familyAnchorAdapter);
    }

    @Override
    protected void loadDataSuccess(ApiResponse apiResponse) {
        List<FamilyAnchor> items = apiResponse.getListResponse("msg",
                new TypeToken<List<FamilyAnchor>>() {
                });
        if (null != items && items.size() > 0) {
            mHasMore = true;
            // Page 1 means a fresh load, so earlier rows are dropped and the list is replaced
            // rather than added to.
            if (mIndex == 1) {
                mItems.clear();
            }

            // fill each item's text into the template looked up by its key
            for (int i = 0; i < items.size(); i++) {
                // The template comes from the response's top-level "t" object, keyed by the item's
                // key, and "$" is replaced with the item's own text; template "backs $" and text
                // "Amy" give "backs Amy".
                items.get(i).text = apiResponse.parent.optJSONObject("t").optString(items.get(i).key).replace("$", items.get(i).text);
            }
            mItems.addAll(items);
            refreshAdater();
        } else {
            mHasMore = false;
        }
        if (null == mItems || mItems.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setTextOnly(getString(R.string.family_no_anchor));
        } else {
            mEmpty.setVisibility(View.GONE);
        }
        // The page index advances even when the page came back empty.
        mIndex++;
        refreshAdater();
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.FAMILY_ANCHOR_SUPPORT;
    }

    @Override
    protected void refreshAdater() {
        familyAnchorAdapter.notifyDataSetChanged();
    }

    @Override
    protected String obtainTitle() {
        return getResources().getString(R.string.family_support_anchor);
    }
}

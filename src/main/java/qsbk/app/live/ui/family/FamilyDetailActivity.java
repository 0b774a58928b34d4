/*
 * Shows a family's header from the intent, then fills two horizontal strips from two requests that
 * each ask for page 1 with 10 items of this family. Each strip's adapter holds the same list this
 * class refills, so a response clears that list, adds the new items and notifies the adapter. The
 * members response also sets identity, which is passed on together with familyId when a strip
 * header is tapped.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilyCouponAdapter;
import qsbk.app.live.adapter.FamilyEliteAdapter;
import qsbk.app.live.model.FamilyAnchor;
import qsbk.app.live.model.FamilyMemberData;

/**
 * A family: its name and badge (extras "familyId", "familyName", "familyBadge"), the first members
 * of the week's rank and the anchors it supports, each strip leading to the full list. The
 * viewer's role in the family ("identity", 1 for the head) comes with the members.
 */
public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener {
    private long familyId;
    /**
     * Stays 0 until the members response arrives, so a tap before then passes 0.
     */
    private int identity;
    /**
     * Shared with mEliteAdapter. It is changed in place and never replaced, so the adapter keeps
     * seeing the current items.
     */
    private final List<FamilyMemberData> mMembers = new ArrayList<>();
    private final List<FamilyAnchor> mAnchors = new ArrayList<>();
    private FamilyEliteAdapter mEliteAdapter;
    private FamilyCouponAdapter mCouponAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.live_family_detail_activity;
    }

    @Override
    protected void initView() {
        setUp();
        RecyclerView elite = $(R.id.rv_elite);
        RecyclerView coupon = $(R.id.rv_coupon);
        elite.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        coupon.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mEliteAdapter = new FamilyEliteAdapter(this, mMembers);
        mCouponAdapter = new FamilyCouponAdapter(this, mAnchors);
        elite.setAdapter(mEliteAdapter);
        coupon.setAdapter(mCouponAdapter);
        $(R.id.ll_members).setOnClickListener(this);
        $(R.id.ll_anchors).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // Read before the requests are made, because FamilyRequest.getParams puts this field into
        // their parameters.
        familyId = intent.getLongExtra("familyId", 0);
        setTitle(intent.getStringExtra("familyName"));
        ((TextView) $(R.id.tv_family_name)).setText(intent.getStringExtra("familyName"));
        ((TextView) $(R.id.tv_family_badge)).setText(intent.getStringExtra("familyBadge"));
        HttpClient.getInstance().get(ApiUrls.FAMILY_MEMBER_WEEK_RANK, new FamilyRequest() {
            @Override
            public void onSuccess(ApiResponse response) {
                identity = response.getSimpleDataInt("identity");
                List<FamilyMemberData> members = response.getListResponse("m", new TypeToken<List<FamilyMemberData>>() {
                });
                // The response's "t" object maps keys to text templates, which are used below to
                // rewrite each member.
                JSONObject templates = response.parent.optJSONObject("t");
                mMembers.clear();
                if (members != null) {
                    for (FamilyMemberData member : members) {
                        if (templates != null && member.t != null && templates.has(member.t)) {
                            // When a member's t names a template, a becomes that template with
                            // every "$" replaced by the old a. For example, template "#$#" and a
                            // "7" give "#7#". Members without a matching template keep a as sent.
                            member.a = templates.optString(member.t).replace("$", member.a);
                        }
                    }
                    mMembers.addAll(members);
                }
                mEliteAdapter.notifyDataSetChanged();
            }
        });
        HttpClient.getInstance().get(ApiUrls.FAMILY_ANCHOR_SUPPORT, new FamilyRequest() {
            @Override
            public void onSuccess(ApiResponse response) {
                List<FamilyAnchor> anchors = response.getListResponse("msg", new TypeToken<List<FamilyAnchor>>() {
                });
                mAnchors.clear();
                if (anchors != null) {
                    mAnchors.addAll(anchors);
                }
                mCouponAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the two strip headers have this listener, so any id other than ll_members means
        // ll_anchors.
        Intent intent = new Intent(this, v.getId() == R.id.ll_members ? FamilyMemberActivity.class : FamilyAnchorActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("identity", identity);
        startActivity(intent);
    }

    /**
     * The first page of a family list.
     */
    private class FamilyRequest extends RequestCallback {
        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            // Both strips ask for the same first page of 10 items, and the full lists are left to
            // the activities opened on tap.
            params.put("page", "1");
            params.put("count", "10");
            params.put("familyid", String.valueOf(familyId));
            return params;
        }
    }
}

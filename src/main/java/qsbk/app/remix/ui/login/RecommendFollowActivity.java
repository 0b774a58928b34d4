/*
 * Lists recommended accounts fetched from RECOMMEND_FOLLOW_LIST and closes with a batch-follow
 * request sent from either of two buttons. "Ignore" posts an empty follow list, while "enter"
 * posts a [source_id, source] pair for each item whose isFollwed is true; both send clear=1. Both
 * buttons also set the per-user "recommend_follow" flag to false before finishing. The back key is
 * ignored, so the buttons and the edge swipe are the ways out.
 */
package qsbk.app.remix.ui.login;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.AuthorInfo;
import qsbk.app.remix.ui.adapter.RecommendFollowAdapter;
import qsbk.app.remix.util.AccountManager;

public class RecommendFollowActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private RecommendFollowAdapter mAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Shared with the adapter: the adapter is built on this same list, so rows appear once items
     * are added here and notifyDataSetChanged is called.
     */
    private List<AuthorInfo> mItems = new ArrayList<>();
    private TextView tvIgnore;
    private TextView tvEnter;
    /**
     * Holds the [source_id, source] pairs that are serialized into the "followlist" parameter.
     */
    private JsonArray followList = new JsonArray();
    private ProgressBar progressBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend_follow;
    }

    @Override
    protected void initView() {
        mRecyclerView = $(R.id.recyclerview);
        tvIgnore = $(R.id.tv_ignore);
        tvEnter = $(R.id.tv_enter);
        progressBar = $(R.id.progress_bar);
    }

    @Override
    protected void initData() {
        mAdapter = new RecommendFollowAdapter(this, mItems);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // The up arrow is hidden, so the screen cannot be left through the toolbar.
        findViewById(R.id.iv_up).setVisibility(View.GONE);
        setTitle(getString(R.string.recommend_follow));
        Slidr.attach(this, AppServices.getEdgeSlidrConfig());

        onLoad();

        tvIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag that MobileLoginActivity set for a new user happens on both
                // buttons, followed by the batch request and finish.
                PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", false);
                batchFollow(false);
                finish();
            }
        });

        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", false);
                batchFollow(true);
                finish();
            }
        });
    }

    private void onLoad() {
        progressBar.setVisibility(View.VISIBLE);
        HttpClient.getInstance().get(ApiUrls.RECOMMEND_FOLLOW_LIST, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                List<AuthorInfo> list = response.getListResponse("recom", new TypeToken<List<AuthorInfo>>() {
                });
                // Rows are appended to the list the adapter already holds; the adapter is
                // refreshed only when the list ends up non-empty.
                mItems.addAll(list);
                if (mItems != null && mItems.size() > 0) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void batchFollow(final boolean follow) {
        HttpClient.getInstance().post(ApiUrls.RECOMMEND_BATCH_FOLLOW, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // With follow false the loop is skipped, so "ignore" sends "[]". For example, if
                // one item with source_id 12 and source 1 is followed, "enter" sends "[[12,1]]".
                if (follow) {
                    for (AuthorInfo info : mItems) {
                        if (info.isFollwed) {
                            JsonArray a = new JsonArray();
                            a.add(Long.valueOf(info.source_id));
                            a.add(Long.valueOf(info.source));
                            followList.add(a);
                        }
                    }
                }
                params.put("followlist", followList.toString());
                params.put("clear", "1");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The toast appears only when err is 0, the user pressed "enter" and at least one
                // pair was sent.
                if (response.getSimpleDataInt("err") == 0 && follow && followList.size() > 0) {
                    ToastUtils.Long("关注成功");
                }
            }
        });
    }

    /**
     * Overriding with an empty body swallows the back key.
     */
    @Override
    public void onBackPressed() {
    }
}

/*
 * A top-anchored dialog that loads the current live creator's doll game history from the server
 * and lists it. initData sets up the RecyclerView over a shared list and starts the request while
 * a progress placeholder shows. The response replaces the list, or leads to an empty-state picture
 * and text, or to an error view whose click retries the same request.
 */
package qsbk.app.live.widget;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.DollHistoryAdapter;
import qsbk.app.live.model.DollHistoryItem;
import qsbk.app.live.ui.LiveBaseActivity;

public class DollHistoryDialog extends BaseDialog {

    /**
     * Kept as the specific activity type so the request can read the live user and the error view
     * can be shown against it.
     */
    private LiveBaseActivity mLiveBaseActivity;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it here and then
     * notifying is how new rows reach the screen.
     */
    private ArrayList<DollHistoryItem> mDatas = new ArrayList<>();

    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    public DollHistoryDialog(LiveBaseActivity context) {
        super(context);
        mLiveBaseActivity = context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_history_dialog;
    }

    @Override
    protected void initView() {
        // Runs before the lookups below, which depend on whatever setUp prepares.
        setUp();
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) $(R.id.doll_history_empty);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // Uses the views assigned in initView, so initView must have run first.
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DollHistoryAdapter(mLiveBaseActivity,mDatas);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mEmpty.showProgressBar();
        loadHistory();
    }

    /**
     * Re-entered from the error view's retry click, so each call issues a fresh request and does
     * not reset the list itself.
     */
    private void loadHistory() {
        HttpClient.getInstance().get(ApiUrls.LIVE_DOLL_HISTORY, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                User user = mLiveBaseActivity.getLiveUser();
                // With no live user the request goes out without creator parameters.
                if (user != null) {
                    params.put("creatorId", String.valueOf(user.getOriginId()));
                    params.put("creatorSource", String.valueOf(user.getOrigin()));
                }
                return params;
            }
            @Override
            public void onSuccess(JSONObject json) {
                if (json.has("msg")) {
                    JSONArray msgJson = json.optJSONArray("msg");
                    // A missing or empty array leaves the current list untouched rather than
                    // clearing it.
                    if ((msgJson != null) && (msgJson.length() > 0)) {
                        mDatas.clear();
                        mDatas.addAll(AppServices.fromJson(msgJson.toString(), new TypeToken<List<DollHistoryItem>>() {
                        }));
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Checked after the merge, so the empty-state picture and text appear only when
                // nothing was ever loaded. They are never hidden again here.
                if (mDatas.isEmpty()) {
                    findViewById(R.id.iv_doll_empty).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_doll_empty).setVisibility(View.VISIBLE);
                }
                mEmpty.hide();
            }
            @Override
            public void onFailed(int code, String msg) {
                // A failure shows the error view only when there is nothing to show. If earlier
                // rows exist they stay visible and the placeholder is just hidden.
                if (mDatas.isEmpty()) {
                    mEmpty.showError(mLiveBaseActivity, code, msg, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View emptyView) {
                            // The progress bar is put back before retrying so the error view does
                            // not linger during the new request.
                            mEmpty.showProgressBar();
                            loadHistory();
                        }
                    });
                } else {
                    mEmpty.hide();
                }
            }
        });
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }
}

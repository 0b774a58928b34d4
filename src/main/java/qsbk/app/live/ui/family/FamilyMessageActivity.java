/*
 * Loads the family notices once when the screen opens and lists them with an adapter built inline
 * over mItems. The tv_empty view does three jobs: it shows a loading text while waiting, the
 * no-message text when the answer holds no usable items, and the server's message on failure.
 */
package qsbk.app.live.ui.family;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.live.R;

/**
 * The family notices (MESSAGE_FAMILY): the text "cont" and the time of each item of "data".
 */
public class FamilyMessageActivity extends BaseActivity {
    private final List<JSONObject> mItems = new ArrayList<>();
    /**
     * An anonymous adapter with one view type. Its holders are plain ViewHolders, so each bind
     * looks up the two text views again.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private TextView tvEmpty;

    @Override
    protected int getLayoutId() {
        return R.layout.live_family_message_activity;
    }

    @Override
    protected void initView() {
        setUp();
        tvEmpty = $(R.id.tv_empty);
        RecyclerView recyclerView = $(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_family_message_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JSONObject item = mItems.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_content)).setText(item.optString("cont"));
                ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(TimeUtils.getTimePostStr(item.optLong("time")));
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.live_family_message));
        // tvEmpty is hidden only in onSuccess, so this text stays until an answer arrives.
        tvEmpty.setText(R.string.live_loading);
        HttpClient.getInstance().get(ApiUrls.MESSAGE_FAMILY, new JsonHttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray data = response.optJSONArray("data");
                mItems.clear();
                // A missing "data" array leaves the list empty, and entries that are not JSON
                // objects are skipped. An array of three objects and one number therefore yields
                // three rows.
                for (int i = 0; data != null && i < data.length(); i++) {
                    if (data.optJSONObject(i) != null) {
                        mItems.add(data.optJSONObject(i));
                    }
                }
                mAdapter.notifyDataSetChanged();
                // The text is set either way, but the view is shown only when no item is left.
                tvEmpty.setText(R.string.live_family_no_message);
                tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(int code, String msg) {
                // Since this is the only load, mItems is still empty here, so the message stands
                // in for the list.
                tvEmpty.setText(msg);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }, "family_message");
    }
}

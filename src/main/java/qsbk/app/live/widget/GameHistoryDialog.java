/*
 * Loads the latest results of one live game in one room and shows them in a top-anchored
 * RecyclerView. gameId 1 and 5 each get their own URL, and every other id uses the YPDX URL. The
 * JSON "msg" array is parsed in one of three ways, into mDatas (id 1 and the rest) or
 * mRollTableData (id 5). Both lists were handed to the adapter in initData, so the callback clears
 * and refills them in place, then calls notifyDataSetChanged. mEmpty shows a spinner while
 * loading, then a no-history text, an error with retry, or nothing.
 */
package qsbk.app.live.widget;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.JsonHttpCallback;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.GameHistoryAdapter;
import qsbk.app.live.model.GameHistoryItem;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * Top-anchored history list for one live game round type; gameId picks the layout, the request
 * URL, the layout manager and how the response is parsed.
 */
public class GameHistoryDialog extends BaseDialog {

    private LiveBaseActivity mLiveBaseActivity;
    private ImageView ivClose;
    private EmptyPlaceholderView mEmpty;
    private RecyclerView mRecyclerView;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    private ArrayList<Integer> mItems = new ArrayList<>();
    /**
     * Rows shown for every id except 5. The HTTP callback clears this list and refills it in
     * place.
     */
    private ArrayList<GameHistoryItem> mDatas = new ArrayList<>();
    /**
     * Plain integer results for the roll table (gameId 5), shown in the 4-column grid.
     */
    private ArrayList<Integer> mRollTableData = new ArrayList<>();

    private long mRoomId;
    private long gameId;

    public GameHistoryDialog(LiveBaseActivity context, long gameId, long roomId) {
        super(context);
        this.mLiveBaseActivity = context;
        this.gameId = gameId;
        this.mRoomId = roomId;
    }

    /**
     * gameId 1 selects the HLNB URL and the index-by-index parse that pairs "msg" with "extra".
     */
    private boolean isHLNB() {
        return gameId == 1L;
    }

    private boolean isRollTable() {
        return gameId == 5L;
    }

    @Override
    protected int getLayoutId() {
        // The long is cast to int before the switch. Any id other than 1, 2, 3 or 5 (for example
        // 4) gets layout 0.
        switch ((int) gameId) {
            case 1:
                return R.layout.activity_game_history_dialog;
            case 2:
                return R.layout.activity_game_history_dialog_ypdx;
            case 3:
                return R.layout.activity_game_catanddog_history_dialog;
            case 5:
                return R.layout.activity_game_rolltable_history_dialog;
            default:
                return 0;
        }
    }

    @Override
    protected void initView() {
        setUp();
        // A tap outside the dialog does not close it, so the close icon is the visible way out.
        setCanceledOnTouchOutside(false);
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) $(R.id.game_history_empty);
        ivClose = (ImageView) $(R.id.iv_close);
    }

    @Override
    protected void initData() {
        // The roll table uses a 4-column grid, so 20 results fill 5 rows. Every other id uses a
        // single vertical column.
        if (gameId == 5L) {
            gridLayoutManager = new GridLayoutManager(getContext(), 4);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
        }

        mAdapter = new GameHistoryAdapter(getContext(), mDatas, mRollTableData, gameId);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // The spinner stays up until onSuccess or onFailed replaces it with text, an error, or
        // hides it.
        mEmpty.showProgressBar();
        loadGameHistoryData();

        // The close listener is set only when the layout supplied an iv_close view.
        if (ivClose != null) {
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }

    private void loadGameHistoryData() {
        // id 1 uses the HLNB URL, id 5 the roll-table URL, and any other id (such as 2 or 3) the
        // YPDX URL.
        String url = isHLNB() ? ApiUrls.LIVE_GAME_HISTORY_HLNB : isRollTable() ? ApiUrls.GAME_ROLLTABLE_HISTORY : ApiUrls.LIVE_GAME_HISTORY_YPDX;
        HttpClient.getInstance().get(url, new JsonHttpCallback() {
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Requests 20 entries in descending order, filtered by this room and this game.
                params.put("limit", "20");
                params.put("desc", String.valueOf(true));
                params.put("roomid", String.valueOf(mRoomId));
                params.put("gameid", String.valueOf(gameId));
                return params;
            }

            @Override
            public void onSuccess(JSONObject resp) {
                // If "msg" is missing or empty, the lists keep what they held before and only the
                // empty-state check below runs.
                if (resp.has("msg")) {//成功获取数据
                    JSONArray msgs = resp.optJSONArray("msg");
                    JSONArray extras = resp.optJSONArray("extra");
                    if (msgs != null && msgs.length() > 0) {
                        // Here "msg" holds ints and "extra" holds a parallel array of int arrays.
                        // For example, msg [3,1] with extra [[2,5],[]] gives w=3 h=[2,5], then w=1
                        // h=[].
                        if (isHLNB()) {
                            mDatas.clear();
                            List<GameHistoryItem> datas = new ArrayList<>();
                            for (int index = 0; index < msgs.length(); index++) {
                                GameHistoryItem item = new GameHistoryItem();
                                item.w = msgs.optInt(index);
                                // An item whose index is past the end of "extra" never gets h
                                // assigned. A null holder array gives an empty h list.
                                if (extras != null && index < extras.length()) {
                                    JSONArray holders = extras.optJSONArray(index);
                                    item.h = new ArrayList<>();
                                    if (holders != null) {
                                        for (int i = 0; i < holders.length(); i++) {
                                            item.h.add(holders.optInt(i));
                                        }
                                    }
                                }
                                datas.add(item);
                            }
                            mDatas.addAll(datas);
                        } else if (isRollTable()) {
                            mRollTableData.clear();
                            // For the roll table, the "msg" array is converted back to JSON text
                            // and read by Gson as a List<Integer>.
                            mRollTableData.addAll(AppServices.fromJson(msgs.toString(), new TypeToken<List<Integer>>() {
                            }));
                        } else {
                            mDatas.clear();
                            // All other ids read each "msg" element as a GameHistoryItem object
                            // through Gson.
                            mDatas.addAll(AppServices.fromJson(msgs.toString(), new TypeToken<List<GameHistoryItem>>() {
                            }));
                        }
                        // One refresh covers whichever list was refilled above.
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Shows the no-history text only when every list is empty; otherwise the
                // placeholder is hidden.
                if (mItems.isEmpty() && mDatas.isEmpty() && mRollTableData.isEmpty()) {
                    mEmpty.setTextOnly(AppServices.getInstance().getAppContext().getString(R.string.live_game_no_history));
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFailed(int statusCode, String errorMsg) {
                // The error view with retry appears only when no rows are shown. A retry brings
                // back the spinner and sends the same request again.
                if (mItems.isEmpty() && mDatas.isEmpty()) {
                    mEmpty.showError(mLiveBaseActivity, statusCode, errorMsg, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            mEmpty.showProgressBar();
                            loadGameHistoryData();
                        }
                    });
                } else {
                    mEmpty.hide();
                }
            }
        });
    }

}

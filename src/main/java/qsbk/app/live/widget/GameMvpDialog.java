/*
 * Fetches the top-player list for one game from LIVE_GAME_MVP and shows it in a top-anchored
 * vertical RecyclerView. gameId is the only request parameter and also picks the layout. mDatas
 * was handed to the adapter in initData, so a successful reply clears and refills it in place
 * before notifyDataSetChanged. mEmpty shows a spinner first, then a no-MVP text, an error with
 * retry, or nothing.
 */
package qsbk.app.live.widget;

import android.support.v7.widget.DefaultItemAnimator;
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

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.GameMvpAdapter;
import qsbk.app.live.model.GameMvpItem;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * Top-anchored list of top players for one game; gameId picks the layout and is the only
 * request parameter.
 */
public class GameMvpDialog extends BaseDialog {

    private LiveBaseActivity mLiveBaseActivity;
    private ImageView ivClose;
    private EmptyPlaceholderView mEmpty;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    /**
     * Rows shown by the adapter. It is refilled in place only when a successful reply carries a
     * non-empty "msg" list.
     */
    private List<GameMvpItem> mDatas = new ArrayList<GameMvpItem>();
    private long gameId;

    public GameMvpDialog(LiveBaseActivity context, long gameId) {
        super(context);
        this.mLiveBaseActivity = context;
        this.gameId = gameId;
    }

    private boolean isHLNB() {
        return gameId == 1L;
    }

    private boolean isRollTable() {
        return gameId == 5L;
    }

    @Override
    protected int getLayoutId() {
        // Layouts exist only for ids 2, 3 and 5 after the int cast. Any other id, including 1,
        // returns 0.
        switch ((int) gameId) {
            case 2:
                return R.layout.activity_game_mvp_ypdx_dialog;
            case 3:
                return R.layout.activity_game_mvp_catanddog_dialog;
            case 5:
                return R.layout.activity_game_mvp_rolltable_dialog;
            default:
                return 0;
        }
    }

    @Override
    protected void initView() {
        setUp();
        // A tap outside the dialog does not dismiss it, so the close icon is the visible way out.
        setCanceledOnTouchOutside(false);
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) $(R.id.game_history_empty);
        ivClose = (ImageView) $(R.id.iv_close);
    }

    @Override
    protected void initData() {
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GameMvpAdapter(getContext(), mDatas,gameId);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // The spinner stays up until the request callback replaces it.
        mEmpty.showProgressBar();

        loadGameMVPData();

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

    private void loadGameMVPData() {
        HttpClient.getInstance().get(ApiUrls.LIVE_GAME_MVP, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("gameid", String.valueOf(gameId));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Only err == 0 is handled here. Any other value leaves both the rows and the
                // placeholder as they were.
                int errCode = response.getSimpleDataInt("err");
                if (errCode == 0) {//成功获取数据
                    List<GameMvpItem> msgs = response.getListResponse("msg", new TypeToken<List<GameMvpItem>>() {
                    });
                    // A null or empty "msg" keeps the rows from an earlier load instead of
                    // clearing them.
                    if (msgs != null && msgs.size() > 0) {
                        mDatas.clear();
                        mDatas.addAll(msgs);
                        mAdapter.notifyDataSetChanged();
                    }
                    // With no rows, the placeholder switches to the no-MVP text; otherwise it is
                    // hidden.
                    if (mDatas.isEmpty() && mDatas.isEmpty()) {
                        mEmpty.setTextOnly(AppServices.getInstance().getAppContext().getString(R.string.live_game_no_mvp));
                    } else {
                        mEmpty.hide();
                    }
                }
            }

            @Override
            public void onFailed(int statusCode, String errorMsg) {
                // The error view with retry appears only when no rows are shown. A retry restarts
                // the spinner and sends the same request again.
                if (mDatas.isEmpty() && mDatas.isEmpty()) {
                    mEmpty.showError(mLiveBaseActivity, statusCode, errorMsg, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            mEmpty.showProgressBar();
                            loadGameMVPData();
                        }
                    });
                } else {
                    mEmpty.hide();
                }
            }
        });
    }
}

/*
 * Fetches the gifts of one type from the server, shows them in a four-column grid with the user's
 * balance, lets the user choose at most one gift, and hands send and charge taps to a listener.
 * setGiftType must come before initGiftView, because the request's getParams reads mGiftType.
 * initGiftView also binds the views that the balance and progress methods check for null.
 * Selection lives only in each GiftItem's selected flag, so choosing and clearing walk mGifts and
 * refresh the whole adapter. Every balance shown from the server is also written to the user info
 * provider, so that setVisibility can show it again later.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.GiftItem;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.AppServices;
import qsbk.app.live.R;

/**
 * The gift panel: the gifts of a type in a grid, the balance, and buttons to charge and to send
 * the chosen gift. Tapping a gift chooses it (tapping again un-chooses it).
 */
public class GiftBox extends LinearLayout implements View.OnClickListener {

    /**
     * Callbacks to the host; none of them fire after releaseResource, which drops the listener.
     */
    public interface GiftBoxListener {
        void onGiftItemClick(GiftItem item);

        void doSendGift();

        void toPayActivity();
    }

    /**
     * Backs the adapter in grid order; each item's selected flag is the only record of the choice.
     */
    private final List<GiftItem> mGifts = new ArrayList<>();
    /**
     * Sent as the "type" param of the gift request.
     */
    private int mGiftType;
    private GiftBoxListener mListener;
    /**
     * Null until initGiftView runs; showBalance skips the text until then.
     */
    private TextView mBalance;
    /**
     * Null until initGiftView runs, so showProgressBar and hideProgressBar do nothing before that.
     */
    private View mProgressBar;
    private GiftAdapter mAdapter;

    public GiftBox(Context context) {
        this(context, null);
    }

    public GiftBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setGiftType(int giftType) {
        mGiftType = giftType;
    }

    public void setGiftBoxListener(GiftBoxListener listener) {
        mListener = listener;
    }

    /**
     * Builds the panel and loads the gifts of the type set before.
     */
    public void initGiftView() {
        // Inflates into this box, so the findViewById calls below search this view's own children.
        View.inflate(getContext(), R.layout.live_gift_box, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mAdapter = new GiftAdapter();
        recyclerView.setAdapter(mAdapter);
        mBalance = (TextView) findViewById(R.id.tv_balance);
        mProgressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.ll_balance).setOnClickListener(this);
        // The progress bar starts hidden; the host shows and hides it through the public methods.
        hideProgressBar();
        HttpClient.getInstance().get(ApiUrls.LIVE_GIFTS, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(mGiftType));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<GiftItem> gifts = response.getListResponse("gifts", new TypeToken<List<GiftItem>>() {
                });
                // Replaces the list as a whole, so a response without "gifts" leaves an empty grid
                // rather than the old items.
                mGifts.clear();
                if (gifts != null) {
                    mGifts.addAll(gifts);
                }
                mAdapter.notifyDataSetChanged();
                // The balance from the same response is both shown and stored for later.
                setBalanceView(response.getSimpleDataLong("balance"));
            }
        }, "live_gifts");
    }

    /** Shown, the box takes the user's balance as it is now. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming VISIBLE refreshes the text; hiding leaves it as it was.
        if (visibility == VISIBLE) {
            showBalance(AppServices.getInstance().getUserInfoProvider().getBalance());
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The mAdapter check lets this run before initGiftView without failing.
     */
    public void clearGiftCheck() {
        for (GiftItem gift : mGifts) {
            gift.selected = false;
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Shows the balance and keeps it as the user's, for the next box shown. */
    public void setBalanceView(long balance) {
        // Stored before it is shown, so a later setVisibility(VISIBLE) reads this same value.
        AppServices.getInstance().getUserInfoProvider().setBalance(balance);
        showBalance(balance);
    }

    private void showBalance(long balance) {
        if (mBalance != null) {
            mBalance.setText(String.valueOf(balance));
        }
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(GONE);
        }
    }

    /**
     * Only the listener is dropped: later taps on send, balance or gifts reach no one.
     */
    public void releaseResource() {
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, button taps are ignored.
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.btn_send) {
            mListener.doSendGift();
        } else if (v.getId() == R.id.ll_balance) {
            mListener.toPayActivity();
        }
    }

    private class GiftAdapter extends RecyclerView.Adapter<GiftHolder> {
        @Override
        public GiftHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GiftHolder(LayoutInflater.from(getContext()).inflate(R.layout.live_gift_box_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GiftHolder holder, int position) {
            // Captured as final so the click listener toggles this item; the listener is set again
            // on every bind, so a recycled holder never keeps a stale gift.
            final GiftItem gift = mGifts.get(position);
            AppServices.getInstance().getImageProvider().loadGift(holder.icon, gift.ig, false);
            holder.name.setText(gift.gn);
            holder.price.setText(String.valueOf(gift.pr));
            holder.itemView.setSelected(gift.selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle is read before clearGiftCheck, which resets this gift too.
                    // Tapping the chosen gift: true becomes false, all are cleared, and nothing
                    // stays chosen. Tapping another gift: it becomes the only chosen one. The
                    // listener gets the gift in both cases, so it must read gift.selected to tell
                    // choosing from un-choosing.
                    boolean selected = !gift.selected;
                    clearGiftCheck();
                    gift.selected = selected;
                    // clearGiftCheck already refreshed once with every flag false; this refresh
                    // shows the new flag.
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onGiftItemClick(gift);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mGifts.size();
        }
    }

    /**
     * Holds the item's child views so that binding does not look them up again.
     */
    private static class GiftHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, price;

        GiftHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_gift);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            price = (TextView) itemView.findViewById(R.id.tv_price);
        }
    }
}

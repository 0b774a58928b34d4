/*
 * Queues gift notices and shows them as rows in a vertical strip, with at most two rows on screen.
 * addGift appends to mPending and calls showNext. Each row schedules its own fade after SHOW_MS,
 * and the end of that fade removes the row and calls showNext again, so the queue drains one gift
 * for each row that leaves. All delays go through mHandler, so releaseResource can cancel the
 * fades that have not started yet.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import qsbk.app.core.utils.AppServices;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;

/**
 * The strip of ordinary gifts: each gift slides in as a row with the sender, the text and the
 * gift's picture, stays a moment and fades; at most MAX_ROWS rows show at once, the rest wait.
 */
public class GiftLayout extends LinearLayout {
    private static final int MAX_ROWS = 2;
    /**
     * How long a row stays fully shown after its 300 ms slide-in, before its 300 ms fade begins.
     */
    private static final long SHOW_MS = 3000;

    private final LinkedList<GiftInfo> mPending = new LinkedList<>();
    private final Handler mHandler = new Handler();
    private boolean mHideGiftCount;

    public GiftLayout(Context context) {
        this(context, null);
    }

    public GiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Hides the "x count" of each row, for gifts that always come one at a time.
     */
    public void hideGiftCount(boolean hide) {
        mHideGiftCount = hide;
    }

    public void addGift(GiftInfo giftInfo) {
        // Gifts without m are dropped, because showNext reads m.g and m.c.
        if (giftInfo == null || giftInfo.m == null) {
            return;
        }
        mPending.add(giftInfo);
        showNext();
    }

    private void showNext() {
        // The strip is full or the queue is empty; the next row removal will try again. A third
        // gift that arrives while two rows show waits about 3.6 s for the first row to leave.
        if (getChildCount() >= MAX_ROWS || mPending.isEmpty()) {
            return;
        }
        GiftInfo giftInfo = mPending.poll();
        final View row = View.inflate(getContext(), R.layout.live_gift_item, null);
        AppServices.getInstance().getImageProvider().loadAvatar((ImageView) row.findViewById(R.id.iv_avatar), giftInfo.getUserAvatar());
        ((TextView) row.findViewById(R.id.tv_name)).setText(giftInfo.getUserName());
        ((TextView) row.findViewById(R.id.tv_gift_text)).setText(giftInfo.getText());
        if (giftInfo.m.g != null) {
            AppServices.getInstance().getImageProvider().loadGift((ImageView) row.findViewById(R.id.iv_gift), giftInfo.m.g.m, false);
        }
        TextView count = (TextView) row.findViewById(R.id.tv_count);
        // The count shown is at least 1, so a count of 0 or below appears as 1.
        count.setText(getContext().getString(R.string.live_gift_count, Math.max(1, giftInfo.m.c)));
        count.setVisibility(mHideGiftCount ? GONE : VISIBLE);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Slides the row in from one full screen width to the left.
        ObjectAnimator.ofFloat(row, View.TRANSLATION_X, -DisplayUtils.getScreenWidth(), 0).setDuration(300).start();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(row, View.ALPHA, 1, 0),
                        ObjectAnimator.ofFloat(row, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(30)));
                set.setDuration(300);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row is removed before showNext, so getChildCount falls below
                        // MAX_ROWS and a waiting gift can take the free slot.
                        removeView(row);
                        showNext();
                    }
                });
                set.start();
            }
        }, SHOW_MS);
    }

    /**
     * Clears the queue and cancels fades not yet started. A fade that is already running still
     * ends and calls showNext, but then finds the queue empty.
     */
    public void releaseResource() {
        mPending.clear();
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}

/*
 * Sends a gift from the first hot video's gift box and checks the balance the server returns. The
 * helper sendGift logs in, opens MainActivity and the box, waits until the server's balance and
 * all three gifts are shown, picks a gift by name, and presses send. It leaves main, box and
 * balance in fields that each test then reads, so sendGift must run first.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.R;
import qsbk.app.pay.ui.PayActivity;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.ui.MainActivity;

/** Sending a gift to the hot feed's first video (Leo's) from the gift box, with the balance the server holds. */
@RunWith(AppRunner.class)
public class FeedGiftTest {
    /**
     * Assigned by sendGift, so it is null until that has run.
     */
    private MainActivity main;
    private View box;
    private TextView balance;

    /** Logs in, opens the first video's gift box, waits for the server's balance, chooses the gift and sends it. */
    private void sendGift(String phone, String serverBalance, String gift) {
        FeedScreens.logIn(phone);
        main = FeedScreens.openMain();
        FeedFragment feed = FeedScreens.shownVideo(main);
        feed.getView().findViewById(qsbk.app.remix.R.id.ll_gift).performClick();
        box = feed.getView().findViewById(qsbk.app.remix.R.id.gift_box);
        // The box's inner views use qsbk.app.live.R, while the feed's own views use
        // qsbk.app.remix.R.
        balance = box.findViewById(R.id.tv_balance);
        RecyclerView gifts = box.findViewById(R.id.recyclerview);
        // Both the balance and the three gifts are awaited, so the chosen gift exists and the
        // shown balance came from the server.
        AppTests.await(() -> serverBalance.equals(balance.getText().toString()) && gifts.getChildCount() == 3);
        // Clicks every child whose name matches. If none matches, no gift is chosen before send.
        for (int i = 0; i < gifts.getChildCount(); i++) {
            if (gift.equals(((TextView) gifts.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                gifts.getChildAt(i).performClick();
            }
        }
        box.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void aGiftIsSentWithTheServersBalance() {
        // Sam (seed) holds 1000 coins; the rocket costs 500
        sendGift("13800000004", "1000", "Rocket");
        // 1000 - 500 = 500, shown once the server answers the send.
        AppTests.await(() -> "500".equals(balance.getText().toString()));
        // the next video's box, built before the send, shows what is left
        FeedFragment first = FeedScreens.shownVideo(main);
        ((ViewPager) main.getSupportFragmentManager().findFragmentByTag("hot").getView().findViewById(qsbk.app.remix.R.id.pager)).setCurrentItem(1);
        AppTests.await(() -> FeedScreens.shownVideo(main) != null && FeedScreens.shownVideo(main) != first);
        View next = FeedScreens.shownVideo(main).getView();
        AppTests.tap(next.findViewById(qsbk.app.remix.R.id.ll_gift));
        assertEquals("500", ((TextView) next.findViewById(R.id.tv_balance)).getText().toString());
    }

    @Test
    public void swipingToTheNextVideoBeforeTheGiftIsAnsweredKeepsTheApp() {
        // without the mend the app crashes when the server's answer comes after the user swiped on
        sendGift("13800000004", "1000", "Rocket");
        FeedFragment first = FeedScreens.shownVideo(main);
        ((ViewPager) main.getSupportFragmentManager().findFragmentByTag("hot").getView().findViewById(qsbk.app.remix.R.id.pager)).setCurrentItem(1);
        AppTests.await(() -> "500".equals(balance.getText().toString()));
        // The first video's own tv_gift still takes the answer's 500 after its page has been left.
        assertEquals("500", ((TextView) first.getView().findViewById(qsbk.app.remix.R.id.tv_gift)).getText().toString());
    }

    @Test
    public void rechargeFromTheNotEnoughBalanceDialogComesBackUnpaid() {
        // Nora (seed) holds no coins: the rose's 10 are more than she has
        sendGift("13800000003", "0", "Rose");
        AppTests.await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        AppTests.await(() -> dialog.getDialog() != null);
        // The positive button of the not enough balance dialog starts the recharge.
        dialog.getDialog().findViewById(qsbk.app.core.R.id.btn_positive).performClick();

        // The pay screen is started for a result, so it is read from that queue and built by hand
        // from its intent.
        ShadowActivity.IntentForResult toPay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), toPay.intent.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, toPay.intent).setup().get();
        assertTrue(AppTests.texts(pay).contains(pay.getString(qsbk.app.pay.R.string.pay_recharge_unavailable)));
        // Backing out leaves the result at RESULT_CANCELED.
        pay.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // the feed's own return path runs: the box stays open with the balance still at 0
        shadowOf(main).receiveResult(toPay.intent, shadowOf(pay).getResultCode(), null);
        assertTrue(box.isShown());
        assertEquals("0", balance.getText().toString());
    }
}

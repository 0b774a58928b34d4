/*
 * Runs the real app through withdrawing coupons. A gift to the logged-in user's video gives a
 * balance of 500. Each call to withdraw opens a fresh WithdrawActivity, checks the balance it
 * shows, fills in the form and submits. The first test then follows the record link; the second
 * chains withdrawals until one exceeds what is left.
 */
package qsbk.app.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.pay.R;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.ui.feed.FeedScreens;

/** Withdrawing received coupons and seeing the record, in the real app against the stand-in server. */
@RunWith(AppRunner.class)
public class WithdrawRecordActivityTest {

    @Test
    public void aWithdrawalShowsInTheWithdrawRecords() throws Exception {
        Intent intent = logInAsLeoWith500Coupons();
        withdraw(intent, 500, "200");

        // The earlier screen finished after its withdrawal was granted, so a new one is built from
        // the same intent to reach the record link.
        WithdrawActivity again = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();
        again.findViewById(R.id.tv_record).performClick();
        WithdrawRecordActivity records = AppTests.next(again);
        AppTests.await(() -> AppTests.texts(records).contains("Withdraw to leo@bank"));
        assertTrue(AppTests.texts(records).contains(records.getString(R.string.pay_withdraw_total, "200")));
        assertTrue(AppTests.texts(records).contains("200"));
    }

    @Test
    public void eachWithdrawalLowersWhatIsLeft() throws Exception {
        Intent intent = logInAsLeoWith500Coupons();
        withdraw(intent, 500, "200");
        // After 200 of 500, 300 is left; taking 120 of it leaves 180, the balance the third call
        // expects.
        withdraw(intent, 300, "120");
        // 300 more is over what is left: the app's own check refuses it, the server is not asked
        WithdrawActivity third = withdraw(intent, 180, "300");
        // The refusal is read from the latest toast, and the refused screen is still open.
        assertEquals(third.getString(R.string.pay_withdraw_bad_amount), ShadowToast.getTextOfLatestToast());
    }

    /** Mia (seed) sends Leo's video a 500-coin gift, so Leo has coupons to withdraw; Leo logs in. */
    private static Intent logInAsLeoWith500Coupons() throws Exception {
        FeedScreens.postAs("13800000001", String.format(ApiUrls.VIDEO_REWARD, 2002), "gift_id", "3");
        FeedScreens.logIn("13800000002");
        // The intent carries no extras, and the same one is reused for every WithdrawActivity in a
        // test.
        return new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class);
    }

    /** Opens the withdraw screen, checks what it says is left, and asks for the amount; a granted one closes it. */
    private static WithdrawActivity withdraw(Intent intent, long left, String amount) {
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();
        // The balance line is checked before anything is typed, so a wrong remaining amount fails
        // here rather than at submit.
        assertTrue(AppTests.texts(withdraw).contains(withdraw.getString(R.string.pay_withdraw_coupon, left)));
        ((EditText) withdraw.findViewById(R.id.et_amount)).setText(amount);
        ((EditText) withdraw.findViewById(R.id.et_account)).setText("leo@bank");
        ((EditText) withdraw.findViewById(R.id.et_name)).setText("Leo");
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        // Only an amount within the shown balance is expected to close the screen; for 300 against
        // 180 the helper returns at once, with the screen still open.
        if (Long.parseLong(amount) <= left) {
            AppTests.await(withdraw::isFinishing);
        }
        return withdraw;
    }
}

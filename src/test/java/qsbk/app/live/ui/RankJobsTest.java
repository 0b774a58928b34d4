/*
 * Robolectric tests, run under AppRunner, that drive the main screen into the family ranking and
 * the live gift rankings over seeded gift data. They check the names listed and the intents
 * started. Loads are asynchronous, so every check first waits with AppTests.await. receivedRanks
 * opens the live rank screen and switches it to the received tab. names reads the laid-out rows of
 * each page fragment of a given type.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import qsbk.app.live.R;
import qsbk.app.live.ui.family.FamilyDetailActivity;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedScreens;
import qsbk.app.remix.ui.user.UserPageActivity;

/** The ranks from the main screen, over the seed's past gifts (Sam sent Mia 300, Nora sent her 120). */
@RunWith(AppRunner.class)
public class RankJobsTest {

    @Test
    public void theFamilyTabRanksFamiliesByFameAndOpensOne() {
        MainActivity main = FeedScreens.openMain();
        // Switches to the family tab, which loads the family ranking.
        main.findViewById(qsbk.app.remix.R.id.tab_family).performClick();
        // the family's fame is what its members sent: Nora's 120
        AppTests.await(() -> AppTests.texts(main).containsAll(Arrays.asList("Night Owls", main.getString(R.string.family_fame, "120"))));
        AppTests.tap(main, "Night Owls");
        // Robolectric's shadow hands back the intent that the tap started, without starting the
        // activity.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The seeded family has id 1.
        assertEquals(1L, detail.getLongExtra("familyId", 0));
    }

    @Test
    public void theReceivedPageRanksWhoReceived() {
        LiveRankActivity rank = receivedRanks();
        // Waits for both pages, because the sent page's fragment loads alongside the received one.
        AppTests.await(() -> names(rank, 2).size() == 1 && names(rank, 1).size() == 2);
        assertEquals(Arrays.asList("Mia"), names(rank, 2));
        // Senders are ordered by amount, so the 300 sender comes before the 120 sender.
        assertEquals(Arrays.asList("Sam", "Nora"), names(rank, 1));
        // The received tab must be the one shown as selected.
        assertTrue(rank.findViewById(R.id.ll_tab_gift_receive).isSelected());
    }

    @Test
    public void aUsersCouponsOpenWhoSentThemToTheUser() {
        // without the mend the user page's coupons opened everyone's received ranking
        FeedScreens.logIn("13800000003");
        LiveRankActivity rank = receivedRanks();
        AppTests.await(() -> names(rank, 2).size() == 1);
        AppTests.tap(rank, "Mia");
        UserPageActivity mia = AppTests.next(rank);
        // Waits until the user page has loaded far enough to show the coupon row.
        AppTests.await(() -> mia.findViewById(qsbk.app.remix.R.id.ll_coupon) != null && mia.findViewById(qsbk.app.remix.R.id.ll_coupon).isShown());
        mia.findViewById(qsbk.app.remix.R.id.ll_coupon).performClick();
        LiveRankActivity hers = AppTests.next(mia);
        AppTests.await(() -> names(hers, 2).size() == 2);
        // The new screen's received page must list only the two users who sent gifts to that
        // recipient, in order of amount.
        assertEquals(Arrays.asList("Sam", "Nora"), names(hers, 2));
    }

    /** Opens the live ranks from the main screen's live tab, on their received page. */
    private static LiveRankActivity receivedRanks() {
        MainActivity main = FeedScreens.openMain();
        // The rank button appears only after the live tab has loaded, hence the wait below.
        main.findViewById(qsbk.app.remix.R.id.tab_grid).performClick();
        AppTests.await(() -> main.findViewById(qsbk.app.remix.R.id.iv_live_rank) != null);
        main.findViewById(qsbk.app.remix.R.id.iv_live_rank).performClick();
        LiveRankActivity rank = AppTests.next(main);
        // Switches to the received tab before any rows are read.
        rank.findViewById(R.id.ll_tab_gift_receive).performClick();
        return rank;
    }

    /** The names the rank page of the type (1 sent, 2 received) lists. */
    private static List<String> names(LiveRankActivity rank, int type) {
        List<String> names = new ArrayList<>();
        for (Fragment page : rank.getSupportFragmentManager().getFragments()) {
            // Fragments whose view has not been created are skipped; every page is assumed to have
            // arguments.
            if (page.getArguments().getInt("type") == type && page.getView() != null) {
                RecyclerView list = page.getView().findViewById(R.id.recyclerview);
                // Only rows that are laid out are counted, so rows scrolled off screen would not
                // be listed.
                for (int i = 0; i < list.getChildCount(); i++) {
                    names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
                }
            }
        }
        return names;
    }
}

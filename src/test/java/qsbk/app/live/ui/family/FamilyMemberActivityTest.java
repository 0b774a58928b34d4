/*
 * Follows the family head from the family's detail screen to its member list, checks the order of
 * that list, and expels the last member through the row's popup menu and a confirmation dialog.
 * Every step that waits on the server or on a fragment transaction goes through AppTests.await,
 * since both finish on later passes of the main looper.
 */
package qsbk.app.live.ui.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.live.R;
import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.ui.feed.FeedScreens;

/** The family of the seed (1, "Night Owls": head Leo, members Mia and Nora) in the real app against the stand-in server, seen by its head. */
@RunWith(AppRunner.class)
public class FamilyMemberActivityTest {

    @Test
    public void theMembersOfAFamilyLoadWithTheHeadFirstAndTheHeadExpelsOne() {
        // The login must come before FamilyDetailActivity is built, because the member screen's
        // menu is read as the head sees it.
        FeedScreens.logIn("13800000002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyDetailActivity.class)
                .putExtra("familyId", 1L).putExtra("familyName", "Night Owls");
        // setup() takes the activity through create, start and resume, so its requests are already
        // sent when the wait below begins.
        FamilyDetailActivity detail = Robolectric.buildActivity(FamilyDetailActivity.class, intent).setup().get();
        // the members have come (Mia, as Leo is the family's anchor too), with the viewer's role in the family that the member list is opened with
        AppTests.await(() -> AppTests.texts(detail).contains("Mia"));
        detail.findViewById(R.id.ll_members).performClick();
        FamilyMemberActivity members = AppTests.next(detail);
        RecyclerView list = members.findViewById(R.id.recyclerview);
        // Three rows means the head and both members have arrived.
        AppTests.await(() -> list.getChildCount() == 3);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_username)).getText().toString());
        }
        // the head, then the members by what they sent (Nora 120 in the seed, Mia nothing)
        assertEquals(Arrays.asList("Leo", "Nora", "Mia"), names);

        // the head's menu on Mia reads what it does, and expels her after the confirmation
        list.getChildAt(2).findViewById(R.id.iv_more).performClick();
        // The row menu opens as a PopupWindow outside the activity's view tree, so it is reached
        // through the application's shadow as the latest popup shown.
        TextView expel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_quit);
        assertEquals(members.getString(R.string.family_expel), expel.getText().toString());
        expel.performClick();
        // The confirmation is a DialogFragment tagged dialog; its transaction and then its Dialog
        // are created on later looper passes, so each is awaited in turn.
        AppTests.await(() -> members.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment confirm = (DialogFragment) members.getSupportFragmentManager().findFragmentByTag("dialog");
        AppTests.await(() -> confirm.getDialog() != null);
        confirm.getDialog().findViewById(R.id.btn_positive).performClick();
        // The row count falling from 3 to 2 shows the expelled row is gone before the toast is
        // read.
        AppTests.await(() -> list.getChildCount() == 2);
        assertEquals(members.getString(R.string.family_expel_success), ShadowToast.getTextOfLatestToast());
    }
}

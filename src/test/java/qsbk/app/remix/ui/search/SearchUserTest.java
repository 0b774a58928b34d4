/*
 * Checks that a user search typed in the app shows the server's matches. open and search are
 * public because other tests use them to reach a user's page. open goes through the grid tab and
 * lets it settle before tapping its search icon.
 */
package qsbk.app.remix.ui.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginScreens;

/** Searching users from the home grid's search entry. */
@RunWith(AppRunner.class)
public class SearchUserTest {

    /** Opens the user search from the main screen's grid tab. */
    public static SearchUserActivity open(MainActivity main) {
        main.findViewById(R.id.tab_grid).performClick();
        // Lets the tab switch finish before the search icon is tapped.
        AppTests.settle();
        main.findViewById(R.id.iv_search).performClick();
        return AppTests.next(main);
    }

    /** Types the words and taps "search". */
    public static void search(SearchUserActivity screen, String words) {
        ((EditText) screen.findViewById(R.id.et_search)).setText(words);
        screen.findViewById(R.id.tv_search).performClick();
    }

    @Test
    public void resultsFromTheServerShow() {
        SearchUserActivity screen = open(LoginScreens.openMain());
        // of the server's users Mia, Leo, Nora and Sam, two have an "o" in their names
        search(screen, "o");
        // One expected name showing means the results have arrived; only then is the whole list
        // checked for the other match and for names that must be absent.
        AppTests.await(() -> AppTests.texts(screen).contains("Nora"));
        List<String> shown = AppTests.texts(screen);
        assertTrue(shown.contains("Leo"));
        assertFalse(shown.contains("Mia"));
        assertFalse(shown.contains("Sam"));
    }
}

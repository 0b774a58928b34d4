/*
 * Checks the saved-login list kept by LoginData's static methods, where an entry is identified by
 * its user's origin and origin_id together. Entries are added through addNewLoginDataIfNotExists,
 * then changed with updateToken and updateLoginData and removed with deleteLoginData. Each of
 * those calls looks the entry up by account alone.
 */
package qsbk.app.core.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginDataTest {

    @Before
    public void setUp() {
        // Runs before every test, so AppServices is set up on the Robolectric application before
        // any LoginData call.
        AppServices.init(RuntimeEnvironment.getApplication(), 2, "key", "test");
    }

    /**
     * Sets only the three fields the account key and the assertions use; every other User field
     * keeps its default.
     */
    private static User user(int origin, long originId, String name) {
        User user = new User();
        user.origin = origin;
        user.origin_id = originId;
        user.name = name;
        return user;
    }

    @Test
    public void savedLoginsAreOnePerAccount() {
        // The third argument is the entry's type; b is given type 1, which is checked at the end
        // to survive both updates.
        LoginData.addNewLoginDataIfNotExists(new LoginData(user(2, 1, "a"), "t1", 0));
        LoginData.addNewLoginDataIfNotExists(new LoginData(user(2, 2, "b"), "t2", 1));
        // the same account logging in again replaces its entry
        LoginData.addNewLoginDataIfNotExists(new LoginData(user(2, 1, "a2"), "t3", 3));
        // same id from another origin is another account
        LoginData.addNewLoginDataIfNotExists(new LoginData(user(1, 1, "c"), "t4", 0));

        // Four adds leave three entries: a2 replaced a, b is unchanged, and c is distinct because
        // its origin is 1, not 2.
        FeedList list = LoginData.getLoginDataList();
        assertEquals(3, list.feeds.size());
        assertEquals("a2", list.feeds.get(0).user.name);
        assertEquals("t3", list.feeds.get(0).token);

        // The lookup user has a null name, so it matches on origin 2 and id 2 alone.
        LoginData.updateToken(user(2, 2, null), "t5");
        LoginData.updateLoginData(user(2, 2, "b2"));
        // Deletion matches the account even with a null token and type 0.
        LoginData.deleteLoginData(new LoginData(user(1, 1, null), null, 0));

        list = LoginData.getLoginDataList();
        assertEquals(2, list.feeds.size());
        // b sits at index 1 and carries the token from updateToken, the name from updateLoginData
        // and the type it was added with.
        assertEquals("t5", list.feeds.get(1).token);
        assertEquals("b2", list.feeds.get(1).user.name);
        assertEquals(1, list.feeds.get(1).type);
    }
}

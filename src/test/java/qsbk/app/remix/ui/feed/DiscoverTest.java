/*
 * Opens the grid tab's Discover page with location permission granted but no fix ever delivered,
 * and checks that the page first holds back and then loads without coordinates once the locate
 * times out.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import qsbk.app.remix.AppRunner;
import qsbk.app.remix.AppTests;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginScreens;

/** Discover, the grid tab's third page, on a phone whose GPS is on but gets no fix. */
@RunWith(AppRunner.class)
public class DiscoverTest {

    @Test
    public void discoverLoadsWithoutCoordinatesOnceTheLocateFails() {
        // Granting the permission makes the page try to locate before it loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = LoginScreens.openMain();
        main.findViewById(R.id.tab_grid).performClick();
        String recommended = main.getString(R.string.recommend_video);
        AppTests.await(() -> AppTests.texts(main).contains(main.getString(R.string.newest_find)));
        AppTests.tap(main, main.getString(R.string.newest_find));
        AppTests.settle();
        // While the locate is pending, the recommended section is not shown.
        assertFalse(AppTests.texts(main).contains(recommended));

        // no fix comes within the locate's time-out
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppTests.await(() -> AppTests.texts(main).contains(recommended));
    }
}

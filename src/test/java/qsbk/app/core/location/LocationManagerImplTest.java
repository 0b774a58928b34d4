/*
 * Drives the singleton LocationManagerImpl against Robolectric's shadow of the platform
 * LocationManager. Fixes go in as a last-known location or as simulated updates, and results are
 * read from a listener that records every callback. The singleton outlives a single test, so setUp
 * and tearDown both stop it to keep one test's listeners and requests from leaking into the next.
 * Each test idles the main looper before asserting, so work posted there has run.
 */
package qsbk.app.core.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import qsbk.app.core.utils.AppServices;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationManagerImplTest {

    static class Recorder implements LocationListener {
        /**
         * Holds each callback's arguments in order, boxed: the type as an Integer and the
         * coordinates as Doubles.
         */
        final List<Object[]> calls = new ArrayList<>();

        @Override
        public void onLocation(int type, double latitude, double longitude, String province, String district, String city) {
            calls.add(new Object[]{type, latitude, longitude, province, district, city});
        }
    }

    private ShadowLocationManager platform;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised with fixed test values before any location call.
        AppServices.init(app, 2, "key", "test");
        // Grants fine location and enables the GPS provider, so the manager has a provider to read
        // from.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        platform = shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        platform.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        LocationManagerImpl.instance().stop();
    }

    @After
    public void tearDown() {
        LocationManagerImpl.instance().stop();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, as a fresh fix would be.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void reportsThePlatformsLastKnownLocation() {
        platform.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix(39.9, 116.4));
        Recorder listener = new Recorder();

        assertEquals(0, LocationManagerImpl.instance().getLocation(listener));
        // The last-known fix is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.calls.size());
        Object[] call = listener.calls.get(0);
        // Type 65 is expected for a last-known fix and 61 for a live update (see the next test);
        // the values are only compared here.
        assertEquals(65, call[0]);
        assertEquals(39.9, (Double) call[1], 1e-9);
        assertEquals(116.4, (Double) call[2], 1e-9);
        // No city is expected for a raw fix.
        assertNull(call[5]);
    }

    @Test
    public void aListenerAskingTwiceIsCalledOncePerFix() {
        Recorder listener = new Recorder();
        LocationManagerImpl.instance().getLocation(listener);
        LocationManagerImpl.instance().getLocation(listener);

        platform.simulateLocation(fix(31.2, 121.5));
        shadowOf(Looper.getMainLooper()).idle();
        // A single call after two fixes shows that the repeated request added no second delivery
        // and that an answered request does not hear the later fix.
        platform.simulateLocation(fix(31.3, 121.6));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.calls.size());
        assertEquals(61, listener.calls.get(0)[0]);
        assertEquals(31.2, (Double) listener.calls.get(0)[1], 1e-9);
    }

    @Test
    public void aRemovedListenerHearsNothing() {
        Recorder listener = new Recorder();
        LocationManagerImpl.instance().getLocation(listener);

        // Removed before any fix arrives, so the simulated fix reaches no listener.
        LocationManagerImpl.instance().remove(listener);
        platform.simulateLocation(fix(22.5, 114.1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, listener.calls.size());
    }
}

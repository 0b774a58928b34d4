/*
 * Checks BaseEvent.encodeTo under Robolectric with two minimal subclasses: one adds a field and
 * succeeds, and the other's appendFields throws. Each test starts from a config with a fixed key,
 * channel and version and the important flag set, then reads the keys written into the JSON.
 * Robolectric gives each test a fresh application, so shared preferences start empty unless a test
 * writes them. That is what the install and user flags depend on.
 */
package com.tencent.wxop.stat.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tencent.wxop.stat.StatCustomConfig;
import com.tencent.wxop.stat.StatServiceProvider;
import com.tencent.wxop.stat.common.StatUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseEventTest {

    static class DetectorEvent extends BaseEvent {
        DetectorEvent(Context context, StatCustomConfig config) {
            // The 7 passed here is expected back under "si".
            super(context, 7, config);
        }

        @Override
        public EventType getEventType() {
            return EventType.NETWORK_DETECTOR;
        }

        @Override
        public boolean appendFields(JSONObject json) throws JSONException {
            json.put("extra", "x");
            // Returning true reports the fields written; the test expects encodeTo to pass that
            // success on.
            return true;
        }
    }

    static class SessionEvent extends BaseEvent {
        SessionEvent(Context context, StatCustomConfig config) {
            super(context, 3, config);
        }

        @Override
        public EventType getEventType() {
            return EventType.SESSION_ENV;
        }

        @Override
        public boolean appendFields(JSONObject json) throws JSONException {
            // Throws rather than returning false, to check that encodeTo reports the failure as
            // false while keeping the fields written before it.
            throw new IllegalStateException("broken event");
        }
    }

    private Context context;
    private StatCustomConfig config;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        config = new StatCustomConfig();
        config.setAppKey("key-1");
        config.setInstallChannel("channel-1");
        config.setVersion("2.0");
        // The important flag is expected to appear as "impt" 1.
        config.setImportant(true);
    }

    @Test
    public void encodeToWritesTheEventForANewUserOnFirstInstall() throws Exception {
        JSONObject json = new JSONObject();

        // Empty preferences stand for a first install: "ut" is expected to be 0, "ia" 1, "mid" the
        // string "0", and "idx" the negated event type value.
        assertTrue(new DetectorEvent(context, config).encodeTo(json));

        assertEquals("key-1", json.getString("ky"));
        assertEquals(EventType.NETWORK_DETECTOR.getValue(), json.getInt("et"));
        assertEquals(0, json.getInt("ut"));
        assertEquals(1, json.getInt("ia"));
        assertEquals("2.0", json.getString("av"));
        assertEquals("channel-1", json.getString("ch"));
        assertEquals(1, json.getInt("impt"));
        assertEquals("0", json.getString("mid"));
        assertEquals(-EventType.NETWORK_DETECTOR.getValue(), json.getInt("idx"));
        assertEquals(7, json.getInt("si"));
        assertEquals("x", json.getString("extra"));
    }

    @Test
    public void firstInstallIsMarkedOnlyOnce() throws Exception {
        // The first encode leaves state behind, so the second event in the same test no longer
        // carries "ia" while "ut" stays 0.
        new DetectorEvent(context, config).encodeTo(new JSONObject());
        JSONObject json = new JSONObject();

        new DetectorEvent(context, config).encodeTo(json);

        assertEquals(0, json.getInt("ut"));
        assertFalse(json.has("ia"));
    }

    @Test
    public void returningUserIsNotMarkedAsInstall() throws Exception {
        // A stored user id marks a returning user, so "ut" becomes 1 and no install flag is
        // written; commit() writes at once, before the event reads the preferences.
        StatUtils.prefs(context).edit().putString(StatServiceProvider.KEY_USER_ID, "u1")
                .putLong(StatServiceProvider.KEY_USER_DAY, 0).commit();
        JSONObject json = new JSONObject();

        new DetectorEvent(context, config).encodeTo(json);

        assertEquals(1, json.getInt("ut"));
        assertFalse(json.has("ia"));
    }

    @Test
    public void sessionEnvironmentLeavesOutVersionAndChannelAndFailsOnBrokenFields() throws Exception {
        JSONObject json = new JSONObject();

        // Even though appendFields throws, the base fields stay in the JSON; the session type
        // leaves out "av" and "ch", and its "idx" is expected to be 1.
        assertFalse(new SessionEvent(context, config).encodeTo(json));

        assertEquals(EventType.SESSION_ENV.getValue(), json.getInt("et"));
        assertFalse(json.has("av"));
        assertFalse(json.has("ch"));
        assertEquals(1, json.getInt("idx"));
        assertTrue(json.has("ts"));
    }
}

/*
 * Checks ApiResponse reads over a parsed reply. Typed lists and objects come through Gson
 * TypeTokens, and scalar getters return null, 0 or false for keys that are absent.
 */
package qsbk.app.core.net.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import qsbk.app.core.model.User;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiResponseTest {

    /**
     * Builds the response from both the raw text and its parsed JSONObject, matching the
     * constructor's two inputs.
     */
    private static ApiResponse reply(String json) throws Exception {
        return new ApiResponse(json, new JSONObject(json));
    }

    @Test
    public void readsListsAndObjectsAsTheTypesAsked() throws Exception {
        ApiResponse r = reply("{\"err\":0,\"users\":[{\"name\":\"a\",\"origin_id\":5},{\"name\":\"b\"}],\"user\":{\"name\":\"c\",\"is_follow\":true}}");

        List<User> users = r.getListResponse("users", new TypeToken<List<User>>() {});
        User user = r.getResponse("user", new TypeToken<User>() {});

        assertEquals(2, users.size());
        assertEquals("a", users.get(0).name);
        // origin_id from the JSON is mapped onto the User and read back through getOriginId.
        assertEquals(5, users.get(0).getOriginId());
        assertTrue(user.isFollow());
        // A list key absent from the reply yields null, not an empty list.
        assertNull(r.getListResponse("feeds", new TypeToken<List<User>>() {}));
    }

    @Test
    public void readsSimpleValuesWithEmptyDefaultsForMissingKeys() throws Exception {
        ApiResponse r = reply("{\"token\":\"t\",\"count\":4,\"last\":12345678901,\"isnew\":true,\"id\":9,\"none\":null}");

        assertEquals("t", r.getSimpleDataStr("token"));
        // A numeric value is returned as its text, so id 9 becomes "9".
        assertEquals("9", r.getSimpleDataStr("id"));
        // A JSON null yields null rather than the text "null".
        assertNull(r.getSimpleDataStr("none"));
        assertNull(r.getSimpleDataStr("missing"));
        assertEquals(4, r.getSimpleDataInt("count"));
        assertEquals(0, r.getSimpleDataInt("missing"));
        // 12345678901 is beyond the int range, so it needs the long getter.
        assertEquals(12345678901L, r.getSimpleDataLong("last"));
        assertTrue(r.getSimpleDataBoolean("isnew"));
        assertFalse(r.getSimpleDataBoolean("missing"));
    }
}

/*
 * Checks ACache as a directory-backed store. Values written by one instance are read back by a
 * second instance opened on the same directory, with typed reads that fall back to a default.
 * Opening a directory that cannot be created throws RuntimeException.
 */
package qsbk.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ACacheTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void keepsWhatItIsGivenAcrossInstances() throws Exception {
        File dir = new File(mFolder.getRoot(), "cache");
        ACache cache = ACache.get(dir);
        cache.put("feed", "{\"feeds\":[]}");
        cache.put("hotSelected", "7");
        cache.put("openScreen", "[{\"id\":1},{\"id\":2}]");

        ACache again = ACache.get(dir);
        assertEquals("{\"feeds\":[]}", again.getAsString("feed"));
        // The stored text "7" is parsed as an int.
        assertEquals(7, again.getAsInt("hotSelected", 0));
        assertEquals(2, again.getAsJSONArray("openScreen").length());
        // file(key) returns the backing file, which holds the stored text.
        assertTrue(again.file("feed").length() > 0);
        assertNull(again.getAsString("missing"));
        // Text that is not a number falls back to the given default, 3.
        assertEquals(3, again.getAsInt("feed", 3));
        // a JSON string is no serialized object
        assertNull(again.getAsObject("feed"));
    }

    @Test(expected = RuntimeException.class)
    public void refusesAFolderItCannotMake() throws Exception {
        File file = mFolder.newFile("plain");
        // The parent is a plain file, so the "sub" directory cannot be created.
        ACache.get(new File(file, "sub"));
    }
}

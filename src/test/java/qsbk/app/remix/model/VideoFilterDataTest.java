/*
 * Checks VideoFilterData's two lookups from a filter key. getFilterId gives a strip position whose
 * entry's remark is that key. getFilter builds the matching filter with its texture arrays filled.
 * An unknown or null key maps to position 0 and yields no filter.
 */
package qsbk.app.remix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.filter.LomoFilter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoFilterDataTest {

    @Test
    public void keyChosenInTheStripBuildsItsFilterWithTexturesLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        int position = VideoFilterData.getFilterId("lomo");
        assertEquals("lomo", VideoFilterData.getSupportFilterList().get(position).remark);

        BaseFilter filter = VideoFilterData.getFilter(context, "lomo");

        assertTrue(filter instanceof LomoFilter);
        // Each texture array holds one entry per texel, so its length must equal width times
        // height.
        assertTrue(filter.mWidth1 > 0 && filter.mHeight1 > 0);
        assertEquals(filter.mWidth1 * filter.mHeight1, filter.mTexture1.length);
        assertEquals(filter.mWidth2 * filter.mHeight2, filter.mTexture2.length);
        // This filter loads only two textures, so the third array stays unset.
        assertNull(filter.mTexture3);
    }

    @Test
    public void unknownKeyFallsBackToNoFilter() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(0, VideoFilterData.getFilterId("retired"));
        assertNull(VideoFilterData.getFilter(context, "retired"));
        // getFilter is also called with a position, and position 0, which is what a null key maps
        // to, gives no filter either.
        assertNull(VideoFilterData.getFilter(context, VideoFilterData.getFilterId(null)));
    }
}

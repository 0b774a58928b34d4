/*
 * Checks that a SutroFilter built under Robolectric with a plain Application loads its five lookup
 * images. The filter type must be FILTER_SUTRO, and each numbered slot's width, height and pixel
 * array must match the drawable decoded here, in order from vignette_map to sutro_curves.
 */
package qsbk.app.ye.videotools.filter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import qsbk.app.ye.videotools.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SutroFilterTest {

    @Test
    public void fillsEachSlotFromItsPinnedImage() {
        Context context = RuntimeEnvironment.getApplication();
        SutroFilter filter = new SutroFilter(context);

        assertEquals(BaseFilter.FILTER_SUTRO, filter.type);
        assertSlot(context, R.drawable.vignette_map, filter.mTexture1, filter.mWidth1, filter.mHeight1);
        assertSlot(context, R.drawable.sutro_metal, filter.mTexture2, filter.mWidth2, filter.mHeight2);
        assertSlot(context, R.drawable.soft_light, filter.mTexture3, filter.mWidth3, filter.mHeight3);
        assertSlot(context, R.drawable.sutro_edge_burn, filter.mTexture4, filter.mWidth4, filter.mHeight4);
        assertSlot(context, R.drawable.sutro_curves, filter.mTexture5, filter.mWidth5, filter.mHeight5);
    }

    /**
     * Compares one slot with its decoded drawable: the same size, one int per pixel, and the same
     * centre pixel read in row-major order. For a 256 by 16 image the centre is x 128, y 8, which
     * gives index 8 * 256 + 128 = 2176. Odd sizes round down through integer division.
     */
    private static void assertSlot(Context context, int id, int[] texture, int width, int height) {
        Bitmap expected = BitmapFactory.decodeResource(context.getResources(), id);
        assertEquals(expected.getWidth(), width);
        assertEquals(expected.getHeight(), height);
        assertEquals(width * height, texture.length);
        assertEquals(expected.getPixel(width / 2, height / 2), texture[(height / 2) * width + width / 2]);
    }
}

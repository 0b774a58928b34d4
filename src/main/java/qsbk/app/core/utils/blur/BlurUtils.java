/*
 * Scales the bitmap down by SCALE and blurs its pixel array with three passes, each horizontal
 * then vertical. Two buffers swap roles inside each pass. The result is scaled back up to the
 * source size. Working small cuts the work and widens the effective radius.
 */
package qsbk.app.core.utils.blur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture (a box blur run three times, close to a gaussian one) on a smaller copy.
 */
public class BlurUtils {
    /**
     * Each side shrinks by this factor, so a 400x300 source is blurred at 100x75, and a radius of
     * r covers about 4r source pixels.
     */
    private static final int SCALE = 4;

    /** A new blurred bitmap of the source; null when the source is unusable or memory runs out. */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        if (source == null || source.isRecycled() || radius < 1) {
            return null;
        }
        try {
            // Math.max keeps at least one pixel per side, so a 3x3 source is still blurred, as
            // 1x1.
            int w = Math.max(1, source.getWidth() / SCALE);
            int h = Math.max(1, source.getHeight() / SCALE);
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, tmp, w, h, radius, true);
                // The horizontal step writes pixels into tmp and the vertical step writes tmp back
                // into pixels, so after every pass the result is in pixels.
                boxBlur(tmp, pixels, w, h, radius, false);
            }
            // createScaledBitmap can return the source itself when the size is unchanged, and
            // setPixels needs a mutable bitmap, so in either case the pixels go into a mutable
            // ARGB_8888 copy instead.
            Bitmap out = small.isMutable() && small != source ? small : small.copy(Bitmap.Config.ARGB_8888, true);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return Bitmap.createScaledBitmap(out, source.getWidth(), source.getHeight(), true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Sets each pixel to the per-channel mean of up to 2r+1 neighbours on its row or column. The
     * window is clipped at the edges, so n is smaller there: with r=2 at i=0, only k=0..2 count
     * and n=3.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int value = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    out[line * w + i] = value;
                } else {
                    out[i * w + line] = value;
                }
            }
        }
    }
}

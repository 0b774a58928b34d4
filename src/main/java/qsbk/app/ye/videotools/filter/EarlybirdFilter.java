/*
 * Fills all five texture slots for a FILTER_EARLYBIRD filter with the curves, overlay map,
 * vignette map, blowout and earlybird map, in that order. Each bitmap is decoded, sized, copied
 * into an int array and recycled before the next decode, so the pixel memory of only one bitmap is
 * held at a time.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class EarlybirdFilter extends BaseFilter {
	public EarlybirdFilter(Context context) {
		type = FILTER_EARLYBIRD;
		
		Resources res = context.getResources();
		
		Bitmap colormap1 = BitmapFactory.decodeResource(res, R.drawable.earlybird_curves);
		mWidth1 = colormap1.getWidth();
		mHeight1 = colormap1.getHeight();
		// Each int array costs 4 bytes per pixel, so a 256 by 256 map takes 262,144 bytes.
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap1.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap1.recycle();
		
		Bitmap colormap2 = BitmapFactory.decodeResource(res, R.drawable.earlybird_overlay_map);
		mWidth2 = colormap2.getWidth();
		mHeight2 = colormap2.getHeight();
		mTexture2 = new int[mWidth2 * mHeight2];
		colormap2.getPixels(mTexture2, 0, mWidth2, 0, 0, mWidth2, mHeight2);
		colormap2.recycle();
		
		// Slot 3 takes vignette_map, the same drawable that other filters load into different
		// slots, so what a slot holds depends on the filter.
		Bitmap colormap3 = BitmapFactory.decodeResource(res, R.drawable.vignette_map);
		mWidth3 = colormap3.getWidth();
		mHeight3 = colormap3.getHeight();
		mTexture3 = new int[mWidth3 * mHeight3];
		colormap3.getPixels(mTexture3, 0, mWidth3, 0, 0, mWidth3, mHeight3);
		colormap3.recycle();
		
		Bitmap colormap4 = BitmapFactory.decodeResource(res, R.drawable.earlybird_blowout);
		mWidth4 = colormap4.getWidth();
		mHeight4 = colormap4.getHeight();
		mTexture4 = new int[mWidth4 * mHeight4];
		colormap4.getPixels(mTexture4, 0, mWidth4, 0, 0, mWidth4, mHeight4);
		colormap4.recycle();
		
		Bitmap colormap5 = BitmapFactory.decodeResource(res, R.drawable.earlybird_map);
		mWidth5 = colormap5.getWidth();
		mHeight5 = colormap5.getHeight();
		mTexture5 = new int[mWidth5 * mHeight5];
		colormap5.getPixels(mTexture5, 0, mWidth5, 0, 0, mWidth5, mHeight5);
		colormap5.recycle();
	}
}

/*
 * Fills all five slots for a FILTER_SUTRO filter with vignette_map, sutro_metal, soft_light,
 * sutro_edge_burn and sutro_curves, in that order. Each step decodes one drawable, stores its
 * size, copies its pixels into a new int array and recycles the bitmap before the next decode.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class SutroFilter extends BaseFilter {
	public SutroFilter(Context context) {
		type = FILTER_SUTRO;
		
		Resources res = context.getResources();
		
		// Unlike Earlybird and Xpro, this filter puts the vignette in slot 1, so slot meanings
		// differ between filter types.
		Bitmap colormap1 = BitmapFactory.decodeResource(res, R.drawable.vignette_map);
		mWidth1 = colormap1.getWidth();
		mHeight1 = colormap1.getHeight();
		// getPixels with offset 0 and stride mWidth1 packs the rows back to back, which fills the
		// width * height array exactly.
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap1.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap1.recycle();
		
		Bitmap colormap2 = BitmapFactory.decodeResource(res, R.drawable.sutro_metal);
		mWidth2 = colormap2.getWidth();
		mHeight2 = colormap2.getHeight();
		mTexture2 = new int[mWidth2 * mHeight2];
		colormap2.getPixels(mTexture2, 0, mWidth2, 0, 0, mWidth2, mHeight2);
		colormap2.recycle();
		
		Bitmap colormap3 = BitmapFactory.decodeResource(res, R.drawable.soft_light);
		mWidth3 = colormap3.getWidth();
		mHeight3 = colormap3.getHeight();
		mTexture3 = new int[mWidth3 * mHeight3];
		colormap3.getPixels(mTexture3, 0, mWidth3, 0, 0, mWidth3, mHeight3);
		colormap3.recycle();
		
		Bitmap colormap4 = BitmapFactory.decodeResource(res, R.drawable.sutro_edge_burn);
		mWidth4 = colormap4.getWidth();
		mHeight4 = colormap4.getHeight();
		mTexture4 = new int[mWidth4 * mHeight4];
		colormap4.getPixels(mTexture4, 0, mWidth4, 0, 0, mWidth4, mHeight4);
		colormap4.recycle();
		
		Bitmap colormap5 = BitmapFactory.decodeResource(res, R.drawable.sutro_curves);
		mWidth5 = colormap5.getWidth();
		mHeight5 = colormap5.getHeight();
		mTexture5 = new int[mWidth5 * mHeight5];
		colormap5.getPixels(mTexture5, 0, mWidth5, 0, 0, mWidth5, mHeight5);
		colormap5.recycle();
	}
}

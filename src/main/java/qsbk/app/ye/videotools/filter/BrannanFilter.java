/*
 * Loads five drawables into texture slots 1 to 5, in the order process, blowout, contrast, luma,
 * screen, and tags the filter FILTER_BRANNAN. Every slot repeats one sequence: decode, record the
 * size, copy the pixels into a new int array, recycle the bitmap.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class BrannanFilter extends BaseFilter {
	public BrannanFilter(Context context) {
		type = FILTER_BRANNAN;
		
		// One Resources lookup serves all five decodes.
		Resources res = context.getResources();
		
		// If the drawable cannot be decoded, decodeResource returns null and the next line throws,
		// so the constructor never completes.
		Bitmap colormap1 = BitmapFactory.decodeResource(res, R.drawable.brannan_process);
		mWidth1 = colormap1.getWidth();
		mHeight1 = colormap1.getHeight();
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap1.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		// Recycling has to come after getPixels, because a recycled bitmap can no longer be read;
		// the int array keeps its own copy of the pixels.
		colormap1.recycle();
		
		Bitmap colormap2 = BitmapFactory.decodeResource(res, R.drawable.brannan_blowout);
		mWidth2 = colormap2.getWidth();
		mHeight2 = colormap2.getHeight();
		mTexture2 = new int[mWidth2 * mHeight2];
		colormap2.getPixels(mTexture2, 0, mWidth2, 0, 0, mWidth2, mHeight2);
		colormap2.recycle();
		
		Bitmap colormap3 = BitmapFactory.decodeResource(res, R.drawable.brannan_contrast);
		mWidth3 = colormap3.getWidth();
		mHeight3 = colormap3.getHeight();
		mTexture3 = new int[mWidth3 * mHeight3];
		colormap3.getPixels(mTexture3, 0, mWidth3, 0, 0, mWidth3, mHeight3);
		colormap3.recycle();
		
		Bitmap colormap4 = BitmapFactory.decodeResource(res, R.drawable.brannan_luma);
		mWidth4 = colormap4.getWidth();
		mHeight4 = colormap4.getHeight();
		mTexture4 = new int[mWidth4 * mHeight4];
		colormap4.getPixels(mTexture4, 0, mWidth4, 0, 0, mWidth4, mHeight4);
		colormap4.recycle();
		
		Bitmap colormap5 = BitmapFactory.decodeResource(res, R.drawable.brannan_screen);
		mWidth5 = colormap5.getWidth();
		mHeight5 = colormap5.getHeight();
		mTexture5 = new int[mWidth5 * mHeight5];
		colormap5.getPixels(mTexture5, 0, mWidth5, 0, 0, mWidth5, mHeight5);
		colormap5.recycle();
	}
}

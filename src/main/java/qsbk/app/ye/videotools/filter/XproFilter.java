/*
 * Loads xpro_map into slot 1 and vignette_map into slot 2 for a FILTER_XPROLL filter, recycling
 * each bitmap once its pixels are copied; slots 3 to 5 stay null.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class XproFilter extends BaseFilter {
	public XproFilter(Context context) {
		type = FILTER_XPROLL;
		
		Resources res = context.getResources();
		
		Bitmap colormap1 = BitmapFactory.decodeResource(res, R.drawable.xpro_map);
		mWidth1 = colormap1.getWidth();
		mHeight1 = colormap1.getHeight();
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap1.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap1.recycle();
		
		// A failed decode here throws after slot 1 is already filled, but because the exception
		// leaves the constructor, no half-built object is returned.
		Bitmap colormap2 = BitmapFactory.decodeResource(res, R.drawable.vignette_map);
		mWidth2 = colormap2.getWidth();
		mHeight2 = colormap2.getHeight();
		mTexture2 = new int[mWidth2 * mHeight2];
		colormap2.getPixels(mTexture2, 0, mWidth2, 0, 0, mWidth2, mHeight2);
		colormap2.recycle();
	}
}

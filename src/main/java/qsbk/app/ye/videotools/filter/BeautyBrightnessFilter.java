/*
 * Builds a one-texture filter tagged FILTER_HIGHCONTRAST: decodes the beautybrightness drawable,
 * copies its ARGB pixels into slot 1 and recycles the bitmap, leaving slots 2 to 5 empty.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class BeautyBrightnessFilter extends BaseFilter {
	public BeautyBrightnessFilter(Context context) {
		type = FILTER_HIGHCONTRAST;
		
		Bitmap colormap = BitmapFactory.decodeResource(context.getResources(), R.drawable.beautybrightness);
		mWidth1 = colormap.getWidth();
		mHeight1 = colormap.getHeight();
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap.recycle();
	}
}

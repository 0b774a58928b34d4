/*
 * Builds a single-texture FILTER_COLORMAP filter: decodes nashville_map, copies its width times
 * height ARGB pixels into slot 1, then recycles the bitmap; slots 2 to 5 stay empty.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class NashvilleFilter extends BaseFilter {
	public NashvilleFilter(Context context) {
		type = FILTER_COLORMAP;
		
		Bitmap colormap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map);
		mWidth1 = colormap.getWidth();
		mHeight1 = colormap.getHeight();
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap.recycle();
	}
}

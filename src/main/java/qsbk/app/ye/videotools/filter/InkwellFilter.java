/*
 * Builds a one-texture FILTER_INKWELL filter from inkwell_map: its pixels are copied into slot 1
 * as ARGB ints, the bitmap is recycled, and slots 2 to 5 stay null.
 */
package qsbk.app.ye.videotools.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import qsbk.app.ye.videotools.R;

public class InkwellFilter extends BaseFilter {
	public InkwellFilter(Context context) {
		type = FILTER_INKWELL;
		
		Bitmap colormap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map);
		mWidth1 = colormap.getWidth();
		mHeight1 = colormap.getHeight();
		mTexture1 = new int[mWidth1 * mHeight1];
		colormap.getPixels(mTexture1, 0, mWidth1, 0, 0, mWidth1, mHeight1);
		colormap.recycle();
	}
}

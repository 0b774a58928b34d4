/*
 * Loads images for the library. The host app supplies a concrete subclass, and library code calls
 * it through AppServices. Only the two-argument loadAvatar has a body: it passes vip false to the
 * three-argument version.
 */
package qsbk.app.core.provider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * How the library loads pictures; the host app supplies it (AppServices.setImageProvider).
 */
public abstract class ImageProvider {

    /** Receives a loaded bitmap. */
    public interface Callback {
        /**
         * Receives the result of getCacheBitmap; when it is called depends on the subclass.
         */
        void call(Bitmap bitmap);
    }

    public void loadAvatar(ImageView imageView, String avatar) {
        // The default for avatars is non-VIP.
        loadAvatar(imageView, avatar, false);
    }

    public abstract void loadAvatar(ImageView imageView, String avatar, boolean vip);

    public abstract void loadAvatar(ImageView imageView, String avatar, int size);

    public abstract void loadGift(ImageView imageView, String giftImage, boolean showAnim);

    public abstract void loadImage(ImageView imageView, String url);

    public abstract void loadWebpImage(ImageView imageView, String url);

    public abstract void getCacheBitmap(Activity activity, String url, Callback callback);

    public abstract void clearMemoryCaches();
}

package qsbk.app.ye.videotools.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import qsbk.app.ye.videotools.recorder.MediaRecorder;

/**
 * Stand-in for the media library's CameraRenderer, which draws the camera preview (with beauty)
 * on a TextureView with GL and feeds the frames to the recorder. Nothing is drawn; it reports the
 * TextureView's surface coming and going to its Callback, and keeps the recorder it feeds. The
 * camera image is the stand-in camera's preview size, 720 x 1280 (portrait).
 */
public class CameraRenderer implements TextureView.SurfaceTextureListener {
    private static final int IMAGE_WIDTH = 720;
    private static final int IMAGE_HEIGHT = 1280;

    public interface Callback {
        void onSurfaceTextureAvailable();

        void onSurfaceTextureDestroyed();
    }

    private final Callback mCallback;
    private TextureView mTextureView;
    private MediaRecorder mSink;

    public CameraRenderer(Callback callback) {
        mCallback = callback;
    }

    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    public int getImageWidth() {
        return IMAGE_WIDTH;
    }

    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    /** The recorder that receives the frames; null detaches it. */
    public void setSink(MediaRecorder recorder) {
        mSink = recorder;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCallback != null) {
            mCallback.onSurfaceTextureAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCallback != null) {
            mCallback.onSurfaceTextureDestroyed();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

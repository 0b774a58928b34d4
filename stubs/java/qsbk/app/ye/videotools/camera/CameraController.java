package qsbk.app.ye.videotools.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

/**
 * Stand-in for the media library's CameraController, which opens the camera and runs its preview
 * into the CameraRenderer from native code. No camera is opened and no frame is taken: set-up
 * succeeds when the app holds the CAMERA permission and the platform's camera service
 * (android.hardware.Camera) reports a camera with that id; switching goes to the camera facing
 * the other way, and fails when there is none. Focus requests have nothing to act on.
 */
public class CameraController {
    private final CameraHelper mHelper;
    private final CameraRenderer mRenderer;
    private int mCameraId;
    private boolean mEnabled;

    public CameraController(int cameraId, CameraHelper helper, CameraRenderer renderer, Looper looper) {
        mCameraId = cameraId;
        mHelper = helper;
        mRenderer = renderer;
    }

    public void setUpCamera() {
        mEnabled = mHelper.mContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && mCameraId >= 0 && mCameraId < Camera.getNumberOfCameras();
        if (!mEnabled) {
            throw new IllegalStateException("camera " + mCameraId + " cannot be opened");
        }
    }

    public void releaseCamera() {
        mEnabled = false;
    }

    public void switchCamera() {
        if (mCameraId < 0 || mCameraId >= Camera.getNumberOfCameras()) {
            throw new IllegalStateException("no camera to switch from");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int other = CameraHelper.findCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (other < 0) {
            throw new IllegalStateException("no camera facing the other way");
        }
        boolean wasEnabled = mEnabled;
        mCameraId = other;
        if (wasEnabled) {
            setUpCamera();
        }
    }

    public boolean isCameraEnable() {
        return mEnabled;
    }

    public void continueFocus(boolean continuous) {
    }

    public void focus(int x, int y) {
    }
}

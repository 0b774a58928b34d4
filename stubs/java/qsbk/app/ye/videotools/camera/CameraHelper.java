package qsbk.app.ye.videotools.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

/**
 * Stand-in for the media library's CameraHelper, which looks up the device's cameras for the
 * native camera code. It answers from the platform's camera service (android.hardware.Camera).
 */
public class CameraHelper {
    final Context mContext;

    public CameraHelper(Context context) {
        mContext = context;
    }

    /** The id of the front camera, or -1 when there is none. */
    public int hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** A description of the device and its cameras, handed to VideoEditer.create(String). */
    public static String getCameraInfo() {
        StringBuilder info = new StringBuilder();
        info.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("; api ").append(Build.VERSION.SDK_INT);
        int count = Camera.getNumberOfCameras();
        info.append("; cameras ").append(count);
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            info.append("; ").append(i)
                    .append(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? " front" : " back")
                    .append(" orientation ").append(cameraInfo.orientation);
        }
        return info.toString();
    }

    static int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}

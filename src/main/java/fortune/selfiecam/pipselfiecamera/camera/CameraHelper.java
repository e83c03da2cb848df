/*
 * Picks a camera backend once, by platform version, and forwards camera count, opening and info
 * lookups to it, so callers see the same calls on every API level. getDisplayOrientation combines
 * the screen rotation with the chosen camera's facing and mounting angle to give the angle a
 * preview must be turned by.
 */
package fortune.selfiecam.pipselfiecamera.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraHelper {

    /**
     * Holds only the facing and mounting orientation a backend reports; callers allocate it and
     * the backend fills it in.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    public interface CameraBackend {
        int getNumberOfCameras();
        Camera openCamera(int cameraId);
        void getCameraInfo(int cameraId, CameraInfoHolder out);
    }
    private final CameraBackend backend;

    /**
     * Gingerbread and newer get the backend that can count and address several cameras; older
     * devices get the single-camera legacy backend.
     */
    public CameraHelper(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            backend = new ModernCameraBackend();
        } else {
            backend = new LegacyCameraBackend(context);
        }
    }
    public int getCameraCount() {
        return backend.getNumberOfCameras();
    }

    public Camera openCamera(int cameraId) {
        return backend.openCamera(cameraId);
    }

    public void getCameraInfo(int cameraId, CameraInfoHolder out) {
        backend.getCameraInfo(cameraId, out);
    }
    public int getDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        // A rotation value outside the four cases leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        CameraInfoHolder holder = new CameraInfoHolder();
        getCameraInfo(cameraId,holder);
        int result;
        // Front camera example: mounted at 270 with the screen at 90 gives (270 + 90) % 360 = 0.
        if (holder.facing== Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (holder.orientation + degrees) % 360;
        } else { // back-facing
            // Adding 360 before the modulo keeps the result non-negative; a back camera at 90 with
            // the screen at 180 gives (90 - 180 + 360) % 360 = 270.
            result = (holder.orientation - degrees + 360) % 360;
        }
        return result;
    }
}

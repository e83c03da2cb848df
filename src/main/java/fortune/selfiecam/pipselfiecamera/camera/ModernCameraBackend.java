/*
 * Passes each call straight to the per-id Camera API and copies the platform CameraInfo's facing
 * and orientation into the shared holder, so CameraHelper gets the same shape of result from
 * either backend.
 */
package fortune.selfiecam.pipselfiecamera.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraBackend implements CameraHelper.CameraBackend {

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    @Override
    public void getCameraInfo(int cameraId, CameraHelper.CameraInfoHolder out) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        out.facing = info.facing;
        out.orientation = info.orientation;
    }
}

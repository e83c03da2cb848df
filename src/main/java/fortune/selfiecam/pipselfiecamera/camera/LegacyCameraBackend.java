/*
 * Serves devices that can only address one camera: it reports one camera only when the device
 * declares the camera feature, and it answers every info request with fixed values.
 */
package fortune.selfiecam.pipselfiecamera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraHelper.CameraBackend {

    private final Context context;

    public LegacyCameraBackend(Context context) {
        this.context = context;
    }

    private boolean isCameraFeatureAvailable() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getNumberOfCameras() {
        return (isCameraFeatureAvailable() ? 1 : 0);
    }

    @Override
    public Camera openCamera(int cameraId) {
        // cameraId is ignored; the no-argument open returns the device's default camera.
        return Camera.open();
    }

    @Override
    public void getCameraInfo(int cameraId, CameraHelper.CameraInfoHolder out) {
        // The same back-facing, 90-degree values are reported for any cameraId.
        out.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        out.orientation = 90;
    }
}

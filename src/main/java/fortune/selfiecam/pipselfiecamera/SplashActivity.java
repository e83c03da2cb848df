package fortune.selfiecam.pipselfiecamera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

/**
 * Checks permissions and then opens CameraActivity after a 4 second delay. If the permissions are
 * refused, the app closes.
 */
public class SplashActivity extends android.support.v7.app.AppCompatActivity {
    Handler handler = new Handler();
    Runnable launchRunnable = new Runnable() {
        public void run() {
            Intent intent = new Intent(SplashActivity.this, CameraActivity.class);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();
        }
    };

    public void scheduleLaunch() {
        this.handler.postDelayed(this.launchRunnable, 4000);
    }

    /**
     * A result of 0 means granted. Below API 23 it returns true without asking, since permissions
     * are granted at install. Otherwise it requests all three under code 201 and returns false.
     */
    boolean checkPermissions() {
        boolean deniedWriteExternalStorage = false;
        boolean deniedReadExternalStorage = false;
        boolean deniedCamera = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            deniedWriteExternalStorage = true;
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            deniedReadExternalStorage = true;
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            deniedCamera = true;
        }
        if ((Build.VERSION.SDK_INT < 23) || (!deniedWriteExternalStorage && !deniedReadExternalStorage && !deniedCamera)) {
            return true;
        }
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 201);
        return false;
    }

    /**
     * Cancels the pending launch so that CameraActivity does not open after the splash has been
     * left.
     */
    public void onBackPressed() {
        try {
            handler.removeCallbacks(launchRunnable);
        } catch (Exception ex) {
        }
        finish();
    }

    /**
     * A launch still pending when this screen goes, as on a rotation, is cancelled with it.
     */
    protected void onDestroy() {
        handler.removeCallbacks(launchRunnable);
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (checkPermissions()) {
            scheduleLaunch();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissionResult, int[] results) {
        switch (requestCode) {
            case 201:
                // Indexes 1 and 2 are read whenever the array is non-empty, which assumes all
                // three results come back. Any denial shows a toast and ends the activity.
                if (results.length > 0 && results[0] == 0 && results[1] == 0 && results[2] == 0) {
                    scheduleLaunch();
                    return;
                }
                Toast.makeText(this, "Premission not granted", 0).show();
                finish();
                return;
            default:
                return;
        }
    }
}

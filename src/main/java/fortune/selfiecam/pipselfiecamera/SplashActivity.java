package fortune.selfiecam.pipselfiecamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
     * Below API 23 it returns true without asking, since permissions are granted at install.
     * Otherwise it requests all three under code 201 and returns false.
     */
    boolean checkPermissions() {
        boolean deniedWriteExternalStorage = false;
        boolean deniedReadExternalStorage = false;
        boolean deniedCamera = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            deniedWriteExternalStorage = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            deniedReadExternalStorage = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            deniedCamera = true;
        }
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (!deniedWriteExternalStorage && !deniedReadExternalStorage && !deniedCamera)) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 201);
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
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED && results[2] == PackageManager.PERMISSION_GRANTED) {
                    scheduleLaunch();
                    return;
                }
                Toast.makeText(this, "Premission not granted", Toast.LENGTH_SHORT).show();
                finish();
                return;
            default:
                return;
        }
    }
}

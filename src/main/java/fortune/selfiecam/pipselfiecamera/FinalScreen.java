/*
 * Shows the picture that the previous screen left in the static capturedBitmap, stamps the logo in
 * its bottom-right corner, and lets the user save it as a JPEG or share it. onCreate builds a
 * bitmap of the same size and composes into it. It then points capturedBitmap at the result, so
 * later showing and saving use the version with the logo. Each share button records its target in
 * shareTarget and saves first if nothing is saved yet. shareImage then sends savedFile, so one
 * saved file serves every later share and download on this screen.
 */
package fortune.selfiecam.pipselfiecamera;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.transition.Slide;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class FinalScreen extends android.support.v7.app.AppCompatActivity {

    /**
     * -1 until a button is pressed; 0 to 2 pin the intent to one app package, and 3 opens the
     * system chooser.
     */
    int              shareTarget       = -1;
    Bitmap           composedBitmap;
    Canvas           canvas;
    Bitmap           logoBitmap;
    int              screenWidth, screenHeight;
    View.OnClickListener clickListener = new ButtonClickListener();
    /**
     * Static so the calling screen can hand over the picture before starting this one; it must be
     * set before onCreate runs, or only a toast is shown.
     */
    public static Bitmap capturedBitmap;
    public static Bitmap plainBitmap;
    ImageView        imageView         = null;
    String           saveDirectory;
    File             savedFile;
    boolean          exitPending       = false;
    boolean          useCapturedBitmap = true;
    public static boolean isBitmapReady;
    /**
     * Once true, the buttons no longer call saveImage and shares reuse savedFile.
     */
    boolean          saved             = false;
    float            density           = 1.0f;

    /**
     * Writes the chosen bitmap to saveDirectory as "<millis>.jpeg" at quality 100, then broadcasts
     * a media scan so the gallery sees it. saved is set once the file is written; a missing
     * picture or any IOException closes the screen.
     */
    public void saveImage() {
        FileOutputStream fos = null;
        String           fileName = System.currentTimeMillis() + ".jpeg";
        try {
            // saveDirectory already ends with a slash, so the timestamp name is appended as is.
            savedFile = new File(saveDirectory + fileName);
            Bitmap bitmap = useCapturedBitmap ? capturedBitmap : plainBitmap;
            if (bitmap == null)
                throw new IOException("No image to save");
            fos = new FileOutputStream(savedFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Set only once the stream is closed, so a true value means the file is fully written.
            saved = true;
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(savedFile));
            sendBroadcast(mediaScanIntent);
            Toast.makeText(FinalScreen.this, "Image saved to " + savedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException closeError) {
            }
            // Closing the screen on failure leaves saved false, so the shareImage call that
            // follows in the click handler returns at once.
            finish();
            return;
        }
    }

    /**
     * Only targets 0 to 2 pin a package; any other value, including -1 and 3, returns and leaves
     * the intent open to every matching app.
     */
    public void setSharePackage(Intent intent) {
        String packageName;
        switch (shareTarget) {
            case 0:
                packageName = "com.whatsapp";
                break;
            case 1:
                packageName = "com.facebook.katana";
                break;
            case 2:
                packageName = "com.instagram.android";
                break;
            default:
                return;
        }
        intent.setPackage(packageName);
    }

    /**
     * Shares savedFile as a file URI, so only after saveImage has saved it. Target 3 always goes
     * through the chooser, while a pinned app that is not installed only shows a toast.
     */
    public void shareImage() {
        // Without a successful save, savedFile does not point to a written picture, so nothing is
        // sent.
        if (!saved)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (shareTarget == 3) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
            startActivity(Intent.createChooser(intent, "Share Image "));
            return;
        }
        setSharePackage(intent);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(FinalScreen.this, "App is not install", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the canvas, draws the picture at the origin and places the logo so their bottom-right
     * corners meet: a 1080 by 1920 picture with a 200 by 100 logo puts the logo at 880, 1820. It
     * needs the canvas and composedBitmap that onCreate sizes like the picture, and it ends by
     * making capturedBitmap the composed one.
     */
    public void composeImage() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(capturedBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(logoBitmap, capturedBitmap.getWidth() - logoBitmap.getWidth(), capturedBitmap.getHeight() - logoBitmap.getHeight(), null);

        imageView.setImageBitmap(composedBitmap);
        capturedBitmap = composedBitmap;
    }

    @Override
    public void onBackPressed() {
        if (saved && !exitPending) {
            super.onBackPressed();
            exitPending = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide transitions need Lollipop; older versions keep the default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setDuration(500);
            getWindow().setExitTransition(slide);
            getWindow().setEnterTransition(slide);
        }
        setContentView(R.layout.activity_final_screen);
        CameraActivity.selectedIndex++;
        density = getResources().getDisplayMetrics().density;

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        imageView = (ImageView) findViewById(R.id.finalImage);
        // Without a handed-over picture, canvas and composedBitmap stay null and the screen
        // remains open after the toast.
        if (capturedBitmap != null) {
            composedBitmap = Bitmap.createBitmap(capturedBitmap.getWidth(), capturedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(composedBitmap);
            composeImage();
        } else {
            Toast.makeText(FinalScreen.this, "Please Try Again No Image Found", Toast.LENGTH_LONG).show();
        }
        saveDirectory = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/";

        // An empty VM policy replaces the platform default, so the file URIs that shareImage sends
        // are not rejected with a file URI exposure error on newer versions.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        findViewById(R.id.facebook).setOnClickListener(clickListener);
        findViewById(R.id.insta).setOnClickListener(clickListener);
        findViewById(R.id.whatsapp).setOnClickListener(clickListener);
        findViewById(R.id.more).setOnClickListener(clickListener);
        findViewById(R.id.download).setOnClickListener(clickListener);
        findViewById(R.id.result_back).setOnClickListener(clickListener);
        // Creates the folder up front so saveImage can write into it without checking.
        File saveDir = new File(saveDirectory);
        if (!saveDir.exists())
            saveDir.mkdirs();
    }

    @Override
    protected void onResume() {
        // Shows capturedBitmap again, which after onCreate is the version with the logo.
        imageView.setImageBitmap(capturedBitmap);
        super.onResume();
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            // The share buttons differ only in the target they record; download saves without
            // sharing, and back goes through onBackPressed.
            switch (clickedView.getId()) {
                case R.id.facebook: {
                    shareTarget = 1;
                    if (!saved)
                        saveImage();
                    shareImage();
                }
                break;
                case R.id.insta: {
                    shareTarget = 2;
                    if (!saved)
                        saveImage();
                    shareImage();
                }
                break;
                case R.id.whatsapp: {
                    shareTarget = 0;
                    if (!saved)
                        saveImage();
                    shareImage();
                }
                break;
                case R.id.more: {
                    shareTarget = 3;
                    if (!saved)
                        saveImage();
                    shareImage();
                }
                break;
                case R.id.download: {
                    if (!saved)
                        saveImage();
                }
                break;
                case R.id.result_back: {
                    onBackPressed();
                }
                break;
            }
        }
    }
}

/*
 * Robolectric tests of FinalScreen, which takes its picture from two static bitmap fields that are
 * set before the activity is built. The first test follows one picture through display, a single
 * save into the "Selfie Frames" folder of external storage, a media-scan broadcast for that file,
 * shares pinned to three apps, a general chooser and the back button. The other two check that a
 * share with no prior save writes the file first and reports a missing app by toast, and that a
 * null picture gives a toast, no share, no file and a finishing screen.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FinalScreenTest {

    /**
     * setup() runs the activity through creation and resume, so both statics have to hold the
     * picture before the build; the same bitmap goes into each.
     */
    FinalScreen open(Bitmap picture) {
        FinalScreen.capturedBitmap = picture;
        FinalScreen.plainBitmap = picture;
        return Robolectric.buildActivity(FinalScreen.class).setup().get();
    }

    /**
     * listFiles gives null while the folder does not exist yet, so that case counts as zero files.
     */
    File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Selfie Frames").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Returns null when the click started nothing, which the no-picture test relies on.
     */
    Intent sent(FinalScreen screen, int button) {
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void thePictureIsStampedSavedOnceAndShared() {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        FinalScreen screen = open(picture);

        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.finalImage)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(0, 0));
        // The bottom-right pixel is expected to be a fixed colour other than green, so what is
        // shown is the picture with something drawn over it.
        assertEquals(0xFFFF6F00, shown.getPixel(199, 199));

        screen.findViewById(R.id.download).performClick();
        // A second click must not write a second file.
        screen.findViewById(R.id.download).performClick();
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d+\\.jpeg"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());

        String[][] pinned = {{"facebook", "com.facebook.katana"}, {"insta", "com.instagram.android"}, {"whatsapp", "com.whatsapp"}};
        for (String[] target : pinned) {
            // Looks up each button's id by its resource name; the second entry of each pair is the
            // package the share intent must be pinned to.
            int id = screen.getResources().getIdentifier(target[0], "id", screen.getPackageName());
            Intent share = sent(screen, id);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(target[1], share.getPackage());
            assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        Intent chooser = sent(screen, R.id.more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent wrapped = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[0]), wrapped.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing reuses the saved file instead of writing another.
        assertEquals(1, saved().length);

        screen.findViewById(R.id.result_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aShareBeforeASaveSavesFirstAndAMissingAppGivesTheToast() {
        FinalScreen screen = open(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // With this on, starting an intent that no installed activity resolves throws, which is
        // how a missing app is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.whatsapp).performClick();
        assertEquals(1, saved().length);
        assertEquals("App is not install", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPictureTheScreenSaysSoAndSavesOrSharesNothing() {
        FinalScreen screen = open(null);
        assertEquals("Please Try Again No Image Found", ShadowToast.getTextOfLatestToast());
        assertNull(sent(screen, R.id.whatsapp));
        assertEquals(0, saved().length);
        assertTrue(screen.isFinishing());
    }
}

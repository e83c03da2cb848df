/*
 * Robolectric tests of GalleryActivity, which on start asks for a photo with an ACTION_PICK intent
 * for result. Each test answers that request through the shadow with a PNG written to a temporary
 * folder. It then waits with TestUtil.idleUntil while the activity loads the photo and its frame
 * and shape lists, and drives CustomView directly with synthetic touch events. The checks cover
 * switching to a shape, the two decoded bitmaps, how ImageTransform bounds drags and pinches
 * around its fit scale, back navigation between the lists, and the composed bitmap handed to
 * FinalScreen through its static field.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    GalleryActivity activity;
    Intent pick;

    @Before
    public void setUp() {
        // The static URI outlives each activity, so it is cleared first; otherwise the
        // cancelled-pick test could see a URI left by an earlier test.
        GalleryActivity.selectedImageUri = null;
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The pick is started during setup, so its intent is captured here for receiveResult to
        // answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        pick = started.intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }

    /** A photo, red above its middle and blue below. */
    Uri photo(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // Pixels fill row by row, so the first half of the array is the upper half of the image;
        // 1920 by 1920 gives 960 red rows over 960 blue.
        Arrays.fill(pixels, 0, width * height / 2, Color.RED);
        Arrays.fill(pixels, width * height / 2, pixels.length, Color.BLUE);
        File file = folder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Coordinates come as x, y pairs, one pair per pointer, and pointer i gets id i; an odd count
     * of floats drops the last value.
     */
    static MotionEvent touch(long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The remaining arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers sit on the line y = 160, centred on x = 160, and their span moves in five equal
     * steps; pinch(100, 250) starts them at 110 and 210 and passes through spans 130, 160, 190,
     * 220 and 250.
     */
    void pinch(float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        CustomView view = activity.customView;
        view.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 160 - fromSpan / 2, 160));
        // The pointer index shifted into the action marks this as the second finger going down.
        view.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                160 - fromSpan / 2, 160, 160 + fromSpan / 2, 160));
        for (int step = 1; step <= 5; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 5;
            // Advances the clock so each move carries a later event time than the one before.
            SystemClock.sleep(10);
            view.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 160 - span / 2, 160, 160 + span / 2, 160));
        }
        view.onTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                160 - toSpan / 2, 160, 160 + toSpan / 2, 160));
        view.onTouchEvent(touch(down, MotionEvent.ACTION_UP, 160 - toSpan / 2, 160));
    }

    /**
     * Only a down and one move are sent, with no up.
     */
    static void drag(CustomView view, float dy) {
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 160, 160));
        view.onTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 160, 160 + dy));
    }

    @Test
    public void aPickedPhotoIsComposedIntoTheEffectsAndHandedToTheFinalScreen() throws Exception {
        CustomView view = activity.customView;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(1920, 1920)));
        TestUtil.idleUntil(() -> view.effectController != null
                && activity.frameItems.size() == 1 && activity.shapeItems.size() == 2);
        // Only frames with source art are offered here.
        assertEquals("frame/f1", activity.frameItems.get(0).getBasePath());
        assertSame(activity.effectDetail, view.effectItem);

        activity.findViewById(R.id.shape).performClick();
        assertEquals(View.VISIBLE, activity.shapeRecycler.getVisibility());
        assertEquals(View.GONE, activity.galleryRecycler.getVisibility());
        // The row must be laid out before it can be clicked.
        TestUtil.idleUntil(() -> activity.shapeRecycler.findViewHolderForAdapterPosition(1) != null);
        activity.shapeRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestUtil.idleUntil(() -> view.effectItem == activity.shapeItems.get(1));

        // Decoded twice at a quarter of its side: the sharp copy fills the window, the other is blurred
        // behind it.
        assertEquals(480, view.baseBitmap.getWidth());
        assertSame(view.baseBitmap, view.effectController.bitmap);
        assertEquals(480, view.backgroundBitmap.getWidth());
        assertNotSame(view.baseBitmap, view.backgroundBitmap);
        // Drawing once into a square of the screen width runs the view's drawing with both bitmaps
        // in place.
        view.draw(new Canvas(Bitmap.createBitmap(view.screenWidth, view.screenWidth, Bitmap.Config.ARGB_8888)));

        ImageTransform transform = view.effectController;
        float fit = transform.getFitScale();
        // At the fit scale the photo just covers the window, so a drag would uncover an edge.
        drag(view, 10);
        assertEquals(150f, transform.centerY, 0.01f);
        pinch(100, 250);
        assertTrue(transform.getScale() > fit);
        float scaled = transform.getScale();
        // Pinching back in lowers the scale, but the test expects it to stop at the fit scale
        // rather than go below it.
        pinch(250, 60);
        assertTrue(transform.getScale() >= fit);
        assertTrue(transform.getScale() < scaled);

        float centerY = transform.centerY;
        // Once zoomed in there is room to move, so a one-pixel drag moves the centre by that
        // pixel.
        drag(view, 1);
        assertEquals(centerY + 1, transform.centerY, 0.01f);

        // Back while the shape list is open returns to the gallery list instead of closing the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.shapeRecycler.getVisibility());
        assertEquals(View.VISIBLE, activity.galleryRecycler.getVisibility());

        activity.findViewById(R.id.pip_done).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalScreen.class.getName(), next.getComponent().getClassName());
        // The test expects the very bitmap from getFinalBitmap, not a copy, in the static field
        // FinalScreen reads.
        assertSame(view.getFinalBitmap(), FinalScreen.capturedBitmap);
        assertEquals(view.screenWidth, FinalScreen.capturedBitmap.getWidth());
    }

    @Test
    public void aSmallWidePhotoStillCoversTheSquareBehindTheEffect() throws Exception {
        CustomView view = activity.customView;
        // Half the screen width wide and a quarter high, so a 320-pixel view would get 160 by 80;
        // the short side is the height.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(view.screenWidth / 2, view.screenWidth / 4)));
        TestUtil.idleUntil(() -> view.effectController != null);
        assertTrue(view.getHeight() >= view.backgroundBitmap.getWidth());
        // The background is scaled by its height, the short side, so it reaches the full screen
        // width and covers the square.
        assertEquals(view.screenWidth, view.backgroundBitmap.getHeight() * view.backgroundScale, 0.01f);
    }

    @Test
    public void aCancelledPickChangesNothingAndAPinchWithoutAPhotoIsIgnored() {
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(GalleryActivity.selectedImageUri);
        // With no photo loaded the pinch must leave both bitmaps null and throw nothing.
        pinch(100, 250);
        assertNull(activity.customView.baseBitmap);
        assertNull(activity.customView.backgroundBitmap);
    }
}

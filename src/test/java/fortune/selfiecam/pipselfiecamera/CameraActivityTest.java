/*
 * Robolectric tests drive CameraActivity with the cameras TestUtil registers, feed synthetic NV21
 * frames through the shadow camera's preview callback, and call the Renderer's GL callbacks by
 * hand. The renderer, the open camera and the quads are read from private fields by reflection, so
 * renamed fields break these tests. Asynchronous effect loads are awaited by idling the main
 * looper or by polling with TestUtil.idleUntil.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import fortune.selfiecam.pipselfiecamera.render.Renderer;
import fortune.selfiecam.pipselfiecamera.render.TextureQuad;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    CameraActivity activity;
    Renderer renderer;

    @Before
    public void setUp() throws Exception {
        TestUtil.addCameras();
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        renderer = ReflectionHelpers.getField(activity, "renderer");
        TestUtil.idleUntil(() -> ReflectionHelpers.getField(renderer, "maskQuad") != null);
        // onSurfaceCreated and onSurfaceChanged do not read their GL or config arguments, so null
        // is passed. The square surface, screenWidth on each side, is why a capture comes out at
        // that size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, activity.screenWidth, activity.screenWidth);
    }

    /** A frame of one colour in NV21: luma 81, U 90, V 240 is a strong red. */
    static byte[] redFrame(int width, int height) {
        // The frame holds width*height luma bytes followed by half as many chroma bytes, V before
        // U as NV21 orders them. Through Renderer.nv21ToArgb, luma 81-16=65, V 240-128=112 and U
        // 90-128=-38 give red (1192*65+1634*112)>>10=254, green -616>>10, clamped to 0, and blue
        // -1028>>10, clamped to 0.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 81);
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) 240;
            frame[i + 1] = (byte) 90;
        }
        return frame;
    }

    Camera openCamera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraController"), "camera");
    }

    @Test
    public void previewFramesReachTheEffectAndACaptureOpensTheFinalScreen() {
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("frame/f1", activity.selectedEffect.getBasePath());
        TextureQuad mask = ReflectionHelpers.getField(renderer, "maskQuad");
        assertEquals(300, mask.bitmap.getWidth());

        Camera.Size size = openCamera().getParameters().getPreviewSize();
        shadowOf(openCamera()).invokePreviewCallback(redFrame(size.width, size.height));
        TextureQuad effect = ReflectionHelpers.getField(renderer, "effectQuad");
        assertEquals(size.width, effect.bitmap.getWidth());
        assertEquals(size.height, effect.bitmap.getHeight());
        int pixel = effect.bitmap.getPixel(size.width / 2, size.height / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);
        renderer.onDrawFrame(null);

        // The click sets the capture request, and the next onDrawFrame reads the view back.
        // capture posts the listener to the main looper, so FinalScreen starts only once that
        // looper is idled.
        activity.findViewById(R.id.pip_capture).performClick();
        shadowOf(openCamera()).invokePreviewCallback(redFrame(size.width, size.height));
        renderer.onDrawFrame(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.screenWidth, FinalScreen.capturedBitmap.getWidth());
        assertEquals(activity.screenWidth, FinalScreen.capturedBitmap.getHeight());
        assertFalse(Renderer.captureRequested);
    }

    @Test
    public void aTwoWindowFrameShowsTheCameraInEachWindowAtTheWindowsAspect() {
        TestUtil.idleUntil(() -> activity.frameRecycler.findViewHolderForAdapterPosition(1) != null);
        activity.frameRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestUtil.idleUntil(() -> "frame/f2".equals(activity.selectedEffect.getBasePath())
                && ReflectionHelpers.getField(renderer, "effectQuad") != null
                && !((TextureQuad) ReflectionHelpers.getField(renderer, "effectQuad")).hasBitmap);
        Camera.Size size = openCamera().getParameters().getPreviewSize();
        shadowOf(openCamera()).invokePreviewCallback(redFrame(size.width, size.height));
        renderer.onDrawFrame(null);

        // A 120 by 180 window takes the 320 by 240 frame turned a quarter: its whole width, and a
        // centred band of its height in the window's proportion.
        TextureQuad effect = ReflectionHelpers.getField(renderer, "effectQuad");
        FloatBuffer texCoords = (FloatBuffer) ReflectionHelpers.getField(effect, "texCoordBuffer");
        // Taking the smaller of two entries finds the crop's low edge whichever corner comes
        // first. The window's band is 120*320/180/240 = 0.889 of the frame's height, so the
        // expected low edge is (1-0.889)/2 = 0.056.
        float u = Math.min(texCoords.get(0), texCoords.get(2));
        float l = Math.min(texCoords.get(1), texCoords.get(5));
        assertEquals(0f, u, 0.001f);
        assertEquals((1f - 120f * 320f / 180f / 240f) / 2f, l, 0.001f);

        // Tapped again, the frame keeps its two windows.
        activity.frameRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping the same frame again builds a fresh effect quad, so the wait is on a new object,
        // and the effect must still hold two coordinates afterwards.
        TestUtil.idleUntil(() -> ReflectionHelpers.getField(renderer, "effectQuad") != effect);
        assertEquals(2, activity.selectedEffect.getCoordinates().size());
    }

    @Test
    public void anEffectFolderWithoutItsInfoFileIsStillShown() throws Exception {
        // The folder follows the .pip layout that DownloadAsyncTask unpacks into, and it holds
        // only mask.png, with no info file.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/.pip/plain");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "mask.png"));
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        CameraActivity.pendingPath = "plain";
        // pendingPath names the folder before the pause and resume; the test then waits until the
        // renderer's mask quad holds the 64-pixel image written above.
        activity.onPause();
        activity.onResume();
        TestUtil.idleUntil(() -> ((TextureQuad) ReflectionHelpers.getField(renderer, "maskQuad")).bitmap.getWidth() == 64);
    }

    @Test
    public void switchingTheCameraOpensTheOtherOneAndFlipsTheEffect() {
        TextureQuad frontEffect = ReflectionHelpers.getField(renderer, "effectQuad");
        // Camera 1, opened first, comes with a flipped effect and a mirrored preview; after the
        // switch, camera 0 gets a new quad with neither.
        assertTrue(frontEffect.flipped);
        assertTrue(renderer.cameraPreview.mirrored);

        activity.findViewById(R.id.pip_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        TextureQuad backEffect = ReflectionHelpers.getField(renderer, "effectQuad");
        assertNotSame(frontEffect, backEffect);
        assertFalse(backEffect.flipped);
        assertFalse(renderer.cameraPreview.mirrored);
    }

    @Test
    public void switchingBeforeAnyEffectHasLoadedOnlySwitchesTheCamera() {
        // An executor that drops every task keeps AsyncTask work from running, so no effect is
        // loaded when the switch is tapped, yet camera 0 must still open.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        CameraActivity waiting = Robolectric.buildActivity(CameraActivity.class).setup().get();
        waiting.findViewById(R.id.pip_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void fromALongAscendingListThePreviewTakesTheSizeAsWideAsTheScreen() {
        int width = activity.screenWidth;
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        // The list ascends from a quarter of the screen width to twice it, all at 4:3, so the
        // choice must be exactly the screen width rather than the first or the largest entry.
        for (int w : new int[]{width / 4, width / 2, width, width * 2})
            shadowOf(parameters).addSupportedPreviewSize(w, w * 3 / 4);
        activity.findViewById(R.id.pip_switch_camera).performClick();
        assertEquals(width, openCamera().getParameters().getPreviewSize().width);
    }

    @Test
    public void theShapeButtonSwapsTheListsAndBackSwapsThemBack() {
        activity.findViewById(R.id.shape).performClick();
        assertEquals(View.VISIBLE, activity.shapeRecycler.getVisibility());
        assertEquals(View.GONE, activity.frameRecycler.getVisibility());
        assertEquals(View.GONE, activity.moreButton.getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, activity.shapeRecycler.getVisibility());
        assertEquals(View.VISIBLE, activity.frameRecycler.getVisibility());
        assertFalse(activity.isFinishing());
    }
}

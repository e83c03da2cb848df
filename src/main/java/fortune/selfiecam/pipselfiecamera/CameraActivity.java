/*
 * Runs a live camera preview with a frame effect drawn over it. onCreate sizes a square
 * GLSurfaceView to the screen width, wires up a Renderer, and starts ThumbLoader tasks that report
 * each frame and shape thumbnail back through the EffectLoadListener callbacks. The first frame
 * thumbnail to arrive, or an effect folder named by the static pendingPath, goes to an
 * EffectLoaderTask. Its onEffectDetailLoaded result becomes selectedEffect, and showEffect turns
 * it into effect, mask and source quads for the Renderer. CameraController opens the camera in
 * onResume and releases it in onPause, and a capture only raises a static flag on Renderer.
 */
package fortune.selfiecam.pipselfiecamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import fortune.selfiecam.pipselfiecamera.camera.CameraHelper;
import fortune.selfiecam.pipselfiecamera.render.RenderParams;
import fortune.selfiecam.pipselfiecamera.render.Renderer;
import fortune.selfiecam.pipselfiecamera.render.TextureQuad;
import fortune.selfiecam.pipselfiecamera.store.RowItem;
import fortune.selfiecam.pipselfiecamera.store.StoreActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class CameraActivity extends android.support.v7.app.AppCompatActivity implements EffectLoadListener {


    private GLSurfaceView glView;
    private CameraController cameraController;
    private CameraHelper cameraHelper;
    RecyclerView frameRecycler;
    private Renderer renderer;
    /**
     * Overwritten in onCreate by findFrontCameraId, which gives -1 when no camera faces the front;
     * openCamera then falls back to camera 0 if opening fails.
     */
    int cameraId = 1;
    int screenWidth;
    View.OnClickListener clickListener = new ClickHandler();
    boolean mirrored = false;
    EffectAdapter frameAdapter;
    /**
     * Decoded from a drawable resource in onCreate; being public static, it is shared by all
     * instances and outlives this activity.
     */
    public static Bitmap frameBitmap;
    ThumbLoader frameLoadTask;
    ArrayList<EffectData> frameEffects;
    /**
     * Name of an effect folder under the app's external .pip directory. onResume loads it and
     * clears it, and onCreate resets it to null, so a value set before this activity is created is
     * dropped.
     */
    public static String pendingPath;
    /**
     * Once true, later frame thumbnails no longer start an EffectLoaderTask. It is set by the
     * first frame thumbnail, by a pending path and by onEffectDetailLoaded.
     */
    boolean effectLoaded = false;
    /**
     * Kept so the effect can be applied again after a camera switch or a resume, when the mirrored
     * flag may have changed.
     */
    EffectData selectedEffect;
    ArrayList<EffectData> shapeEffects;
    EffectAdapter shapeAdapter;
    RecyclerView shapeRecycler;
    ImageButton moreButton;
    public static int selectedIndex;

    /**
     * Returns the index of the first camera that faces the front, or -1 if none does; the loop
     * stops at the first match.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d("TAG", "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns null when the asset can't be opened; BitmapFactory also gives null for data it can't
     * decode.
     */
    public Bitmap loadAssetBitmap(Context context, String path) {

        try {
            InputStream inputStream = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;

        } catch (IOException e) {
            Log.d("TAG", "Exception ThumbAdapter" + e.getMessage());
            return null;
        }
    }

    /**
     * One listener shared by every button, routing on the view id.
     */
    class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.pip_switch_camera:
                    cameraController.switchCamera();
                    // openCamera has just updated mirrored for the new camera, so the effect is
                    // rebuilt so that its flipped flag matches.
                    if (selectedEffect != null)
                        showEffect(selectedEffect);
                    break;

                case R.id.pip_capture:
                    // Nothing is captured here; the flag is only raised for the Renderer to read.
                    Renderer.captureRequested = true;
                    break;

                case R.id.pip_back:
                    onBackPressed();
                    break;

                case R.id.shape:
                    // Toggles between the shape list and the frame list, and the more button shows
                    // only with the frame list; onBackPressed performs the same close.
                    if (shapeRecycler.isShown()) {
                        shapeRecycler.setVisibility(View.GONE);
                        frameRecycler.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.VISIBLE);

                    } else {
                        shapeRecycler.setVisibility(View.VISIBLE);
                        frameRecycler.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                    }
                    break;

                case R.id.pip_gallery:
                    startActivity(new Intent(CameraActivity.this, GalleryActivity.class));
                    break;

                case R.id.more_btn:
                    startActivity(new Intent(CameraActivity.this, StoreActivity.class));
                    break;
            }
        }
    }

    /**
     * Owns the one open Camera. cameraIndex reads cameraId once, when the controller is
     * constructed, so onCreate finds the front camera first.
     */
    private class CameraController {

        private Camera camera;
        private int cameraIndex = cameraId;


        /**
         * If the requested camera fails to open, camera 0 is tried instead. If that fails too,
         * no camera is open.
         */
        private void openCamera(int index) {
            camera = tryOpenCamera(index);
            if (camera == null) {
                cameraIndex = 0;
                camera = tryOpenCamera(0);
            }
            if (camera == null)
                return;
            // The preview size is chosen against the screen width, because the preview view is a
            // screen-width square.
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                Camera.Size previewSize = choosePreviewSize(screenWidth, parameters);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera lists it; otherwise the camera's own
            // focus mode stays.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Orientation and facing are read for cameraIndex rather than the requested index,
            // because the fallback above may have opened camera 0.
            int orientation = cameraHelper.getDisplayOrientation(CameraActivity.this, cameraIndex);
            final CameraHelper.CameraInfoHolder cameraInfo = new CameraHelper.CameraInfoHolder();
            cameraHelper.getCameraInfo(cameraIndex, cameraInfo);
            mirrored = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            renderer.cameraPreview.mirrored = mirrored;
            renderer.setCamera(camera, orientation, mirrored, false);
        }

        /**
         * Any exception from opening turns into null, so openCamera can try its fallback instead
         * of failing.
         */
        private Camera tryOpenCamera(int index) {
            try {
                return cameraHelper.openCamera(index);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The preview callback is cleared before release so no frame is delivered for a released
         * camera. Without an open camera it does nothing.
         */
        private void releaseCamera() {
            if (camera == null)
                return;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        public void resume() {

            openCamera(cameraIndex);
        }

        public void pause() {

            releaseCamera();
        }

        /**
         * The current camera is released before the next opens, so only one is held at a time. The
         * index cycles through all cameras: with two, 1 becomes (1 + 1) % 2 = 0, and 0 becomes 1.
         */
        public void switchCamera() {
            releaseCamera();
            cameraIndex = (cameraIndex + 1) % cameraHelper.getCameraCount();
            openCamera(cameraIndex);
        }
    }

    /**
     * maxWidth is compared with preview widths in pixels, and callers pass the screen width. A list
     * with one supported size always returns that size.
     */
    public Camera.Size choosePreviewSize(int maxWidth, Camera.Parameters params) {
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        for (int i = 0; i < previewSizes.size(); i++) {
            Log.d("TAG", " width " + previewSizes.get(i).width);
        }

        Camera.Size size = previewSizes.get(0);
        int k = 1;
        if (previewSizes.size() > 1) {
            // The supported sizes may be listed in ascending or descending width order
            while (k < previewSizes.size()) {
                // The list order is judged only from the first two entries. Ascending, the last
                // size no wider than maxWidth is kept.
                if (previewSizes.get(0).width < previewSizes.get(1).width) {
                    // With maxWidth 1080 and widths 320, 640, 1280, this keeps 640 and stops at
                    // 1280. If the first entry is already wider than maxWidth, it is still
                    // returned.
                    if (maxWidth < previewSizes.get(k).width) {
                        break;
                    }
                    size = previewSizes.get(k++);
                    continue;
                } else {
                    // Descending, or when the first two widths are equal, narrower entries are
                    // skipped, and the first entry from index 1 on that is at least maxWidth is
                    // returned. If no entry qualifies, entry 0 stays. With maxWidth 1080 and
                    // widths 1920, 1280, 720, the result is 1280.
                    if (maxWidth > previewSizes.get(k).width) {
                        k++;
                        continue;
                    }
                }
                size = previewSizes.get(k);
                break;
            }
        }
        return size;
    }


    /**
     * A new set of three quads is built on every call: the source image only for single-coordinate
     * effects, a mask image, and the effect quad. Images come from the file system when fromFile
     * is set and from assets otherwise, and all three quads replace what the renderer was drawing.
     */
    public void showEffect(EffectData effectData) {
        TextureQuad effectQuad = new TextureQuad();
        TextureQuad maskQuad = new TextureQuad();
        TextureQuad sourceQuad = new TextureQuad();

        if (effectData.isSingleCoordinate()) {
            if (effectData.fromFile) {
                sourceQuad.setBitmap(BitmapFactory.decodeFile(effectData.getSourcePath()));

            } else
                sourceQuad.setBitmap(loadAssetBitmap(this, effectData.getSourcePath()));
        }

        if (effectData.fromFile)
            maskQuad.setBitmap(BitmapFactory.decodeFile(effectData.getMaskPath()));

        else
            maskQuad.setBitmap(loadAssetBitmap(this, effectData.getMaskPath()));

        maskQuad.alternateBlend = true;
        // The mask must decode, since its height and width are read here. The scale maps the mask
        // height onto the screen width: a 1080 pixel screen and a 720 pixel mask give 1.5.
        float scale = screenWidth * 1.0f / maskQuad.bitmap.getHeight();
        effectQuad.setEffect(scale, effectData);

        float[] rect = new float[4];

        if (effectData.isSingleCoordinate()) {

            rect[0] = effectData.getLeft();
            rect[1] = effectData.getTop();
            rect[2] = effectData.getRight();
            rect[3] = effectData.getBottom();
            // For single-coordinate effects, the left, top, right and bottom values place the
            // quad, measured against the mask width.
            effectQuad.updateVertices(rect, maskQuad.bitmap.getWidth());
        }

        effectQuad.premultiplied = true;
        // The overlay is flipped together with a front camera's mirrored preview, so that the two
        // stay aligned.
        effectQuad.flipped = mirrored;
        effectQuad.setLayers(effectData.getCoordinates(), maskQuad.bitmap.getWidth());
        renderer.setQuads(effectQuad, maskQuad, sourceQuad);
    }

    /**
     * Looks for source.png inside the effect folder at path: through the app's assets when
     * fromFile is true, and on the file system otherwise.
     */
    public boolean hasSource (String path, boolean fromFile)
    {
        if (fromFile) {
            if (assetExists(this, path + "/source.png"))
                return true;

            return false;

        } else {
            File file = new File(path + "/source.png");
            if (file.exists())
                return true;

            return false;
        }
    }


    /**
     * Opening and closing the asset at once is enough to test that it exists; an IOException means
     * false.
     */
    public boolean assetExists(Context context, String path) {

        try {
            context.getAssets().open(path).close();

            return true;

        } catch (IOException e) {
            Log.d("TAG", "Exception ThumbAdapter" + e.getMessage());
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // An open shape list is closed first, and only a second press leaves the activity.
        if (shapeRecycler.isShown()) {
            shapeRecycler.setVisibility(View.GONE);
            frameRecycler.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

        } else
            super.onBackPressed();
    }

    @Override
    public void onBitmapLoaded() {
        // Called through the listener that onCreate registers on the Renderer.
        startActivity(new Intent(this, FinalScreen.class));
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setDuration(500);

            getWindow().setExitTransition(slide);
            getWindow().setEnterTransition(slide);
        }

        setContentView (R.layout.activity_camera);
        pendingPath = null;

        frameEffects = new ArrayList<>();
        shapeEffects = new ArrayList<>();
        glView = (GLSurfaceView) findViewById (R.id.glSurfaceView);
        renderer = new Renderer(this);
        renderer.setRenderParams(new RenderParams(7.0f));
        renderer.setSurfaceView(glView);
        cameraHelper = new CameraHelper(this);
        cameraId = findFrontCameraId();
        cameraController = new CameraController();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        // The preview is made square at the screen width, matching the screenWidth-based scales in
        // showEffect and choosePreviewSize.
        glView.getLayoutParams().width = screenWidth;
        glView.getLayoutParams().height = screenWidth;
        glView.requestLayout();
        frameBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.frame_04);


        findViewById(R.id.pip_switch_camera).setOnClickListener(clickListener);
        findViewById(R.id.pip_back).setOnClickListener(clickListener);
        findViewById(R.id.pip_capture).setOnClickListener(clickListener);
        frameAdapter = new EffectAdapter(this, frameEffects, this, "frame");
        frameRecycler = (RecyclerView) findViewById(R.id.pip_recycler);
        frameRecycler.setAdapter(frameAdapter);
        frameRecycler.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameRecycler.setLayoutManager(llm);

        renderer.setListener(this);

        findViewById(R.id.shape).setOnClickListener(clickListener);
        // Shape thumbnails load once here, while frame thumbnails are reloaded on every resume.
        new ThumbLoader(this, this, "shapes", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        shapeAdapter = new EffectAdapter(this, shapeEffects, this, "shapes");
        shapeRecycler = (RecyclerView) findViewById(R.id.shape_recycler);
        shapeRecycler.setAdapter(shapeAdapter);
        shapeRecycler.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager shapeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shapeRecycler.setLayoutManager(shapeLayoutManager);

        findViewById(R.id.pip_gallery).setOnClickListener(clickListener);

        moreButton = (ImageButton) findViewById(R.id.more_btn);
        moreButton.setOnClickListener(clickListener);
        // Created but not started, so the first onResume sees it not RUNNING and starts a fresh
        // loader itself.
        frameLoadTask = new ThumbLoader(this, this, "frame", false);
    }

    @Override
    public void onEffectDetailLoaded(EffectData effectData) {
        selectedEffect = effectData;
        showEffect(effectData);
        effectLoaded = true;
    }

    @Override
    public void onEffectThumbLoaded(EffectData effectData, String type) {

        // Any type other than "frame" is treated as a shape. The first frame thumbnail also loads
        // its full effect, so the preview gets a default frame, and effectLoaded is set at once so
        // that later thumbnails start no further tasks.
        if (type.equals("frame")) {
            frameEffects.add(effectData);
            frameAdapter.notifyDataSetChanged();
            if (!effectLoaded) {
                EffectLoaderTask loaderTask = new EffectLoaderTask(this, effectData, this);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                effectLoaded = true;
            }

        } else {

            shapeEffects.add(effectData);
            shapeAdapter.notifyDataSetChanged();
        }

        Log.d ("TAG", "Path " + effectData.getInfoPath());
    }

    @Override
    public void onRowItemLoaded(RowItem rowItem) {

    }

    /**
     * Marks selectedEffect in the frame list by matching base paths and scrolls to it. If no frame
     * matches, or nothing is selected, the list is left as it is.
     */
    @Override
    public void onLoadingFinished() {

        if (selectedEffect == null)
            return;

        for (EffectData effectData: frameEffects) {

            if (effectData.getBasePath().equals(selectedEffect.getBasePath())) {

                EffectAdapter.selectedPosition = frameEffects.indexOf(effectData);
                this.frameAdapter.notifyItemChanged(EffectAdapter.selectedPosition);

                if (EffectAdapter.selectedPosition >= 0 && EffectAdapter.selectedPosition < this.frameEffects.size())
                    this.frameRecycler.scrollToPosition(EffectAdapter.selectedPosition);

                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // The camera is released before the activity pauses, so another app can open it.
        cameraController.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        cameraController.resume();

        // An AsyncTask runs only once, so a new loader is made each time. The list is cleared only
        // when a load starts, and a load still running is left alone so that thumbnails aren't
        // added twice.
        if (frameLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            frameEffects.clear();
            frameLoadTask = new ThumbLoader(this, this, "frame", false);
            frameLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (selectedEffect != null)
            showEffect(selectedEffect);

        if (pendingPath != null) {

            // The folder resolves to external storage /Android/data/<package>/.pip/<pendingPath>.
            // The loaded effect comes back through onEffectDetailLoaded, and effectLoaded is set
            // so that the first frame thumbnail doesn't replace it.
            selectedEffect = new EffectData();
            selectedEffect.setBasePath(Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Android/data/" + this.getPackageName() + "/.pip/" + pendingPath);
            selectedEffect.setSingleCoordinate(hasSource(selectedEffect.getBasePath(), selectedEffect.fromFile));
            selectedEffect.setInfoPath(selectedEffect.getBasePath() + "/thumb.png");
            selectedEffect.setFromFile (true);
            EffectLoaderTask loaderTask = new EffectLoaderTask(this, selectedEffect, this);
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            pendingPath = null;
            effectLoaded = true;
        }

        super.onResume();
    }
}

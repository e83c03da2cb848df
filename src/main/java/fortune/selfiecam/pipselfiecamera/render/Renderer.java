package fortune.selfiecam.pipselfiecamera.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.util.Log;

import fortune.selfiecam.pipselfiecamera.BitmapUtils;
import fortune.selfiecam.pipselfiecamera.EffectLoadListener;
import fortune.selfiecam.pipselfiecamera.FinalScreen;
import fortune.selfiecam.pipselfiecamera.camera.ShaderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera screen: the blurred live camera as the background, then the effect's mask, the
 * live camera inside the effect's window, and the effect's art on top. Camera frames arrive
 * through the preview callback, a new Bitmap for each quad every frame.
 */
public class Renderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * vPosition;\n" +
            "  v_texCoord = a_texCoord;\n" +
            "}\n";
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 v_texCoord;\n" +
            "uniform sampler2D s_texture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(s_texture, v_texCoord);\n" +
            "}\n";

    /**
     * Set by the capture button; the next frame drawn is read back and handed to FinalScreen.
     */
    public static boolean captureRequested = false;
    public CameraPreview cameraPreview = new CameraPreview();

    RenderParams renderParams;
    EffectLoadListener listener;
    TextureQuad effectQuad;
    TextureQuad maskQuad;
    TextureQuad sourceQuad;
    int previewWidth;
    int previewHeight;
    int viewWidth;
    int viewHeight;
    float[] identity = new float[16];
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One RenderScript context blurs every frame, as creating one per frame would cost more than
     * the blur. It is released when the renderer is collected.
     */
    RenderScript renderScript;

    public Renderer(Context context) {
        renderScript = RenderScript.create(context);
        Matrix.setIdentityM(identity, 0);
    }

    public void setRenderParams(RenderParams renderParams) {
        this.renderParams = renderParams;
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(this);
    }

    public void setListener(EffectLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the preview of an opened camera and takes its frames through the preview callback.
     * previewRunning tells that the caller has started the preview already.
     */
    public void setCamera(Camera camera, int orientation, boolean mirrored, boolean previewRunning) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        cameraPreview.orientation = orientation;
        cameraPreview.mirrored = mirrored;
        camera.setPreviewCallback(this);
        if (previewRunning)
            return;
        try {
            // The frames are read from the callback, so the preview goes to a texture never drawn.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            Log.d("TAG", "Exception setPreviewTexture" + e.getMessage());
        }
        camera.startPreview();
    }

    public synchronized void setQuads(TextureQuad effectQuad, TextureQuad maskQuad, TextureQuad sourceQuad) {
        this.effectQuad = effectQuad;
        this.maskQuad = maskQuad;
        this.sourceQuad = sourceQuad;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        int[] pixels = nv21ToArgb(data, previewWidth, previewHeight);
        if (effectQuad != null)
            effectQuad.setBitmap(Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888));
        Bitmap background = Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        cameraPreview.setBitmap(BitmapUtils.blur(renderScript, background, renderParams.blurRadius));
    }

    /**
     * Converts an NV21 frame (a full-size Y plane, then interleaved V and U at half size) to ARGB.
     */
    static int[] nv21ToArgb(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((data[y * width + x] & 0xff) - 16, 0);
                int v = (data[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (data[uvRow + (x & ~1) + 1] & 0xff) - 128;
                int r = (1192 * luma + 1634 * v) >> 10;
                int g = (1192 * luma - 833 * v - 400 * u) >> 10;
                int b = (1192 * luma + 2066 * u) >> 10;
                pixels[y * width + x] = 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        return pixels;
    }

    static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        ShaderUtil.programHandle = program;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The clear leaves alpha at 1, so the background, blended by the destination alpha, is drawn
     * as it is. The mask then writes the effect window into the alpha, which lets the camera frame
     * show only inside the window.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (cameraPreview.hasBitmap)
            cameraPreview.draw(gl);
        if (maskQuad != null) {
            maskQuad.drawTexture(gl, identity);
            if (effectQuad.hasBitmap) {
                if (effectQuad.effect.isSingleCoordinate())
                    effectQuad.drawLayer(gl, identity, 0, 0);
                else
                    effectQuad.drawLayers(gl, identity);
            }
            if (sourceQuad.hasBitmap)
                sourceQuad.drawTexture(gl, identity);
        }
        if (captureRequested)
            capture();
    }

    /**
     * Reads the view back into FinalScreen's bitmaps and tells the listener on the main thread.
     * GL rows run bottom-up in RGBA; the picture is opaque, as the view shows it.
     */
    void capture() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[viewWidth * viewHeight];
        for (int y = 0; y < viewHeight; y++) {
            for (int x = 0; x < viewWidth; x++) {
                int i = (y * viewWidth + x) * 4;
                pixels[(viewHeight - 1 - y) * viewWidth + x] = 0xff000000 | ((buffer.get(i) & 0xff) << 16)
                        | ((buffer.get(i + 1) & 0xff) << 8) | (buffer.get(i + 2) & 0xff);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        FinalScreen.capturedBitmap = bitmap;
        FinalScreen.plainBitmap = bitmap;
        FinalScreen.isBitmapReady = true;
        captureRequested = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBitmapLoaded();
            }
        });
    }
}

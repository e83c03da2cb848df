package fortune.selfiecam.pipselfiecamera.render;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * The live camera frame drawn over the whole view as the background. The landscape frame is
 * cropped to its centre square, turned by the display orientation and, for a front camera,
 * mirrored.
 */
public class CameraPreview extends TextureQuad {
    public boolean mirrored = false;
    public int orientation;
    float[] matrix = new float[16];

    public CameraPreview() {
        premultiplied = true;
    }

    public void draw(GL10 gl) {
        // A negative angle turns the picture clockwise, as the camera orientation is given.
        Matrix.setRotateM(matrix, 0, -orientation, 0f, 0f, 1f);
        if (mirrored) {
            // Negating the x row mirrors the turned picture across the vertical axis.
            for (int i = 0; i < 16; i += 4)
                matrix[i] = -matrix[i];
        }
        drawTexture(gl, matrix);
    }
}

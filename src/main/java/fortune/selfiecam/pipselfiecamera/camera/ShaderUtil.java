/*
 * Creates a GLES 2.0 shader of the given type, attaches the source, compiles it and returns its
 * handle; a GL context must be current on the calling thread.
 */
package fortune.selfiecam.pipselfiecamera.camera;

import android.opengl.GLES20;

public class ShaderUtil {
    public static int programHandle;
    public static int compileShader(int shaderType, String source)
    {
        int shader=GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader,source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

package fortune.selfiecam.pipselfiecamera.camera;

import android.opengl.GLES20;

public class ShaderUtil {
    public static int programHandle;
    public static int shaderHandle;
    public static int compileShader(int shader_type, String source)
    {
        int shader=GLES20.glCreateShader(shader_type);
        GLES20.glShaderSource(shader,source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

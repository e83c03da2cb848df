/*
 * Draws a bitmap as a textured quad with OpenGL ES 2.0, either over the corners in the vertices
 * array (drawTexture) or once per rectangle in a list of layer bounds (drawLayers). setBitmap
 * stores the image and raises needsUpload. The next draw creates the texture, computes texture
 * coordinates that crop the image when premultiplied is set, and clears the flag. Texture
 * coordinates are fixed when the texture is first created, while layer vertices are rewritten from
 * pixel bounds before each layer is drawn. Every draw reads vPosition, a_texCoord, uMVPMatrix and
 * s_texture from ShaderUtil.programHandle and must run on a thread with a current GL context.
 */
package fortune.selfiecam.pipselfiecamera.render;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import fortune.selfiecam.pipselfiecamera.Bounds;
import fortune.selfiecam.pipselfiecamera.EffectData;
import fortune.selfiecam.pipselfiecamera.camera.ShaderUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TextureQuad {
    /**
     * Two triangles over the four corners, 0-1-2 and 0-2-3.
     */
    short[] indices = { 0, 1, 2, 0, 2, 3 };
    /**
     * Corners as x,y,z triples: top-left, bottom-left, bottom-right, top-right of clip space;
     * updateVertices overwrites this array in place for each layer.
     */
    float[] vertices = { -1f, 1f, 0f, -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f };
    Buffer vertexBuffer;
    Buffer texCoordBuffer;
    Buffer indexBuffer;

    public boolean hasBitmap = false;
    /**
     * Turns on the cropping of texture coordinates and the destination-alpha blend.
     */
    public boolean premultiplied = false;
    public boolean alternateBlend = false;
    /**
     * Raised by setBitmap; while true the next draw uploads before drawing and then clears it.
     */
    public boolean needsUpload = true;
    public Bitmap bitmap;
    /**
     * Chooses between two mirror-image texture coordinate orders in the effect-sized uploads.
     */
    public boolean flipped = false;
    /**
     * Centre of the last bounds passed to updateVertices, in clip-space units.
     */
    public float centerX;
    public float centerY;

    ArrayList<Bounds> layers;
    /**
     * Pixel size used as the divisor when layer bounds are mapped to clip space.
     */
    int viewSize;
    EffectData effect;
    float scale = 1;
    float aspect;
    /**
     * -1 means no GL texture exists yet; the first upload generates one and later uploads reuse
     * it.
     */
    int textureId = -1;

    public int imageWidth;
    public int imageHeight;

    /**
     * glVertexAttribPointer needs direct, native-order storage for client-side arrays; rewinding
     * puts the position back at 0 so GL reads from the first element.
     */
    private static Buffer toFloatBuffer(float[] a) {
        Buffer b = ByteBuffer.allocateDirect(4 * a.length).order(ByteOrder.nativeOrder()).asFloatBuffer().put(a);
        b.rewind();
        return b;
    }
    private static Buffer toShortBuffer(short[] a) {
        Buffer b = ByteBuffer.allocateDirect(4 * a.length).order(ByteOrder.nativeOrder()).asShortBuffer().put(a);
        b.rewind();
        return b;
    }

    /**
     * On first use this creates the texture, computes the crop from the effect's size, builds the
     * buffers, sets linear filtering and edge clamping, uploads the bitmap and recycles it. Later
     * calls only rebind the existing texture and upload bitmap again, keeping the texture
     * coordinates from the first call.
     */
    public void uploadTexture() {
        int[] resources = new int[1];
        if (textureId == -1) {
            GLES20.glGenTextures(1, resources, 0);
            textureId = resources[0];
            float u = 0;
            float l = 0;

            // flags to deal with shifted in canvas extraction
            if (premultiplied) {
                // Same steps as in uploadTextureSized, with the effect's stored width and height
                // as the layer size.
                if (effect.getHeight() > effect.getWidth()) {
                    scale = imageHeight / effect.getWidth();
                    if (imageWidth < effect.getHeight() * scale) {
                        scale = imageWidth / effect.getHeight();
                    }
                } else {
                    scale = imageWidth / effect.getHeight();
                    if (imageHeight < effect.getWidth() * scale) {
                        scale = imageHeight / effect.getWidth();
                    }
                }
                // u and l are the fractions trimmed from each side horizontally and vertically,
                // which keeps the sampled window centred.
                u = 0.5f * ((float) imageWidth - effect.getHeight() * scale) / imageWidth;
                l = 0.5f * ((float) imageHeight - effect.getWidth() * scale) / imageHeight;
            }

            float[] texCoord;
            if (flipped) {
                // The two orders differ only in swapping u and 1-u, so one is the horizontal
                // mirror of the other.
                texCoord = new float[] { u, 1 - l, 1 - u, 1 - l, 1 - u, l, u, l };
            } else {
                texCoord = new float[] { 1 - u, 1 - l, u, 1 - l, u, l, 1 - u, l };
            }
            texCoordBuffer = toFloatBuffer(texCoord);
            vertexBuffer = toFloatBuffer(vertices);
            indexBuffer = toShortBuffer(indices);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resources[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            if (bitmap != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // The pixels have been copied into the GL texture, so the Java bitmap is recycled.
                bitmap.recycle();
            }
        } else {
            // For an existing texture, only its pixels are replaced; the texture coordinates and
            // crop stay as first computed.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    /**
     * This scale is overwritten by the crop computation when premultiplied is set and the texture
     * gets created.
     */
    public void setEffect(float scale, EffectData data) {
        this.scale = scale;
        this.effect = data;
    }

    /**
     * Works like uploadTexture, except that the layer size comes from the arguments and is
     * computed in float, the bitmap is not recycled, and the vertex buffer is left to drawLayer.
     */
    public void uploadTextureSized(int width, int height) {
        int[] resources = new int[1];
        if (textureId == -1) {
            GLES20.glGenTextures(1, resources, 0);
            textureId = resources[0];
            float u = 0;
            float l = 0;
            // flags to deal with shifted in canvas extraction
            if (premultiplied) {
                // Both branches leave scale at the smaller of imageWidth/height and
                // imageHeight/width. Example: a 1000x800 image with width 400 and height 200 takes
                // the else branch, scale 1000/200=5; 800<400*5, so scale becomes 800/400=2. Then
                // u=0.5*(1000-400)/1000=0.3 and l=0.5*(800-800)/800=0, trimming 30% from each side
                // horizontally.
                if (height > width) {
                    scale = ((float) imageHeight / (float) width);
                    if (imageWidth < (float) height * scale) {
                        scale = ((float) imageWidth / (float) height);
                    }
                } else {
                    scale = ((float) imageWidth / (float) height);
                    if (imageHeight < (float) width * scale) {
                        scale = ((float) imageHeight / (float) width);
                    }
                }
                u = 0.5f * ((float) imageWidth - (float) height * scale) / imageWidth;
                l = 0.5f * ((float) imageHeight - (float) width * scale) / imageHeight;
            }
            float[] texCoord;
            if (flipped) {
                texCoord = new float[] { u, 1 - l, 1 - u, 1 - l, 1 - u, l, u, l };
            } else {
                texCoord = new float[] { 1 - u, 1 - l, u, 1 - l, u, l, 1 - u, l };
            }
            texCoordBuffer = toFloatBuffer(texCoord);
            indexBuffer = toShortBuffer(indices);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resources[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);


            // Without a bitmap the texture exists but holds no image, and drawLayer still clears
            // needsUpload afterwards.
            if(bitmap==null) return;

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        }
    }

    /**
     * A null bitmap only clears hasBitmap; the previous bitmap, its size and needsUpload are left
     * unchanged.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap=bitmap;
            aspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            needsUpload=true;
        }
        this.hasBitmap=bitmap!=null;

    }

    /**
     * Must be called before drawLayers, which iterates these bounds and divides by size.
     */
    public void setLayers(ArrayList<Bounds> bounds, int size) {
        this.viewSize = size;
        this.layers = bounds;
    }


    /**
     * Creates the texture used by drawTexture and builds the vertex buffer from the vertices array
     * as it stands at that moment; later calls rebind and re-upload as uploadTexture does.
     */
    public void uploadTextureCentered(GL10 gl) {
        int[] resources = new int[1];
        if (textureId == -1) {
            GLES20.glGenTextures(1, resources, 0);
            textureId = resources[0];
            float u = 0;
            float l = 0;
            // flags to deal with shifted in canvas extraction
            if (premultiplied) {
                // Trims equal strips left and right so the sampled width equals the image height.
                // Example: 1280x720 gives u=(1280-720)/2/1280=0.21875, sampling 0.21875 to
                // 0.78125.
                u =  ((float) imageWidth - (float) imageHeight )/ 2.0f / imageWidth;

            }
            // Corner i of the vertex array gets texture coordinate i; t is 0 at the top corners
            // and 1 at the bottom ones, matching the bitmap's top row uploaded at t=0.
            float tex[]=new float[]{u,0,u,1,1-u,1,1-u,0};
            texCoordBuffer = toFloatBuffer(tex);
            vertexBuffer = toFloatBuffer(vertices);
            indexBuffer = toShortBuffer(indices);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resources[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            if (bitmap != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
            }
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    /**
     * Each layer's pixel bounds become the quad's corners before it is drawn. Texture coordinates
     * are only computed when the texture is first created, so every layer shares the crop worked
     * out for the first layer drawn.
     */
    public void drawLayers(GL10 gl, float[] mvp) {
        for (Bounds bounds:layers){
            float coords[]={bounds.getLeft(),bounds.getTop(),bounds.getRight(),bounds.getBottom()};
            updateVertices(coords,viewSize);
            drawLayer(gl,mvp,bounds.getWidth(),bounds.getHeight());
        }

    }
    public void drawLayer(GL10 gl, float[] mvp, int totalWidth, int totalHeight){
        int positionHandle = GLES20.glGetAttribLocation(ShaderUtil.programHandle, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        if(needsUpload){
            // A zero height means no layer size is known, so the crop falls back to the effect's
            // stored size.
            if(totalHeight!=0){
                uploadTextureSized(totalWidth,totalHeight);
            }
            else{
                uploadTexture();
            }
            needsUpload=false;
        }
        // Rebuilt on every call because updateVertices has just overwritten vertices for this
        // layer.
        vertexBuffer=TextureQuad.toFloatBuffer(vertices);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glVertexAttribPointer(positionHandle,3,GLES20.GL_FLOAT,false,0,vertexBuffer);
        int texCoordHandle = GLES20.glGetAttribLocation(ShaderUtil.programHandle, "a_texCoord");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (premultiplied) {
            // blend weighted by the destination alpha
            GLES20.glBlendFunc(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_DST_ALPHA);
        } else if (alternateBlend){
            // The destination colour is kept and only the alpha changes, to the source alpha
            // squared: a mask drawn this way marks its window for the premultiplied draw.
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_SRC_COLOR,GLES20.GL_ZERO);
        } else {
            // pre-multiplied alpha blending
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
        GLES20.glVertexAttribPointer(texCoordHandle,2,GLES20.GL_FLOAT,false,0,texCoordBuffer);
        // first to be drawn completely
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "uMVPMatrix"), 1, false, mvp, 0);
        // Sampler 0 matches the GL_TEXTURE0 unit the texture was bound to above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "s_texture"), 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // second pass with the same state
        GLES20.glVertexAttribPointer(positionHandle,3,GLES20.GL_FLOAT,false,0,vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "s_texture"), 0);
        // With blending on, this draw composites over the first one; under the default blend,
        // opaque texels give the same result while partly transparent ones are applied twice.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * Maps left, top, right, bottom pixel bounds to clip space as x/maxSize*2-1, negating y
     * because pixel rows grow downward. Example: maxSize 1000 and bounds 250,100,750,600 give
     * corners (-0.5,-0.2), (-0.5,0.8), (0.5,0.8), (0.5,-0.2). These are bottom-left, top-left,
     * top-right, bottom-right, the vertical mirror of the initial corner order.
     */
    public void updateVertices(float[] coord,int maxSize){
        centerX=((((coord[0]+coord[2])*0.5f)*1f/(float)maxSize)*2f)-1f;
        centerY=((((coord[1]+coord[3])*0.5f)*1f/(float)maxSize)*2f-1f)*-1f;
        // 1
        vertices[0] = (((coord[0] * 1f / (float) maxSize) * 2.0f) - 1.0f);
        vertices[1] = (((coord[3] * 1f / (float) maxSize) * 2.0f) - 1.0f) * -1.0f;
        vertices[2] = 0.0f; //Depth
        // 2
        vertices[3] = (((coord[0] * 1f / (float) maxSize) * 2.0f) - 1.0f) ;
        vertices[4] = (((coord[1] * 1f / (float) maxSize) * 2.0f) - 1.0f) * -1.0f;
        vertices[5] = 0.0f; //Depth
        // 3
        vertices[6] = (((coord[2] * 1f / (float) maxSize) * 2.0f) - 1.0f);
        vertices[7] = (((coord[1] * 1f / (float) maxSize) * 2.0f) - 1.0f) * -1.0f;
        vertices[8] = 0.0f; //Depth
        // 4
        vertices[9] = (((coord[2] * 1f / (float) maxSize) * 2.0f) - 1.0f);
        vertices[10] = (((coord[3] * 1f / (float) maxSize) * 2.0f) - 1.0f)*-1.0f;
        vertices[11] = 0.0f; //Depth
        for(float i:vertices){
        Log.d("tag","index  i "+i+"Vertices "+coord[0]+" "+coord[1]+" "+coord[2]+" "+coord[3]+" "+maxSize);}
    }

    /**
     * The first call uploads with the centred crop. Later calls only bind the texture and reuse
     * the vertex and texture coordinate buffers built then, so the quad keeps the corners the
     * vertices array held at that upload.
     */
    public void drawTexture(GL10 gl, float[] mvp) {
        int positionHandle = GLES20.glGetAttribLocation(ShaderUtil.programHandle, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        if(needsUpload){
            uploadTextureCentered(gl);
            needsUpload=false;
        }
        else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        GLES20.glVertexAttribPointer(positionHandle,3,GLES20.GL_FLOAT,false,0,vertexBuffer);
        int texCoordHandle = GLES20.glGetAttribLocation(ShaderUtil.programHandle, "a_texCoord");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (premultiplied) {
            // blend weighted by the destination alpha
            GLES20.glBlendFunc(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_DST_ALPHA);
        } else if (alternateBlend){
            // Same destination-preserving mask blend as in drawLayer.
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_SRC_COLOR,GLES20.GL_ZERO);
        } else {
            // pre-multiplied alpha blending
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
        GLES20.glVertexAttribPointer(texCoordHandle,2,GLES20.GL_FLOAT,false,0,texCoordBuffer);
        // first to be drawn completely
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "s_texture"), 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // second pass with the same state
        GLES20.glVertexAttribPointer(positionHandle,3,GLES20.GL_FLOAT,false,0,vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(ShaderUtil.programHandle, "s_texture"), 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

}

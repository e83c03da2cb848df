package fortune.selfiecam.pipselfiecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers shared by the gallery screen and the camera renderer.
 */
public class BitmapUtils {

    /**
     * Decodes the image behind uri with the largest power-of-two inSampleSize that still keeps it
     * at least reqWidth by reqHeight. Returns null when the image cannot be read.
     */
    public static Bitmap decodeSampled(Uri uri, int reqWidth, int reqHeight, Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream bounds = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            InputStream image = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(image, null, options);
            image.close();
            return bitmap;
        } catch (IOException e) {
            Log.d("TAG", "Exception decodeSampled" + e.getMessage());
            return null;
        }
    }

    /**
     * Blurs once with a RenderScript context of its own.
     */
    public static Bitmap blur(Context context, Bitmap sentBitmap, float radius) {
        final RenderScript rs = RenderScript.create(context);
        Bitmap bitmap = blur(rs, sentBitmap, radius);
        rs.destroy();
        return bitmap;
    }

    /**
     * Returns null for a null input. The blur is written into a copy, and the radius is passed
     * straight to ScriptIntrinsicBlur, which accepts values above 0 up to 25. The caller keeps rs,
     * as the renderer does for every camera frame.
     */
    public static Bitmap blur(RenderScript rs, Bitmap sentBitmap, float radius) {
        if (sentBitmap == null)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(sentBitmap);

        final Allocation input = Allocation.createFromBitmap(rs, sentBitmap);
        final Allocation output = Allocation.createFromBitmap(rs, bitmap);
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // The renderer blurs every camera frame, so nothing is left for the collector.
        input.destroy();
        output.destroy();
        script.destroy();

        return bitmap;
    }
}

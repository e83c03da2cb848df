/*
 * Composites a photo under an effect inside a screen-width square. A blurred copy of the gallery
 * image, scaled by backgroundScale, fills finalBitmap. A second buffer is wiped on each draw;
 * there the ImageTransform draws the sharp photo, the effect's mask cuts it with DST_IN, and the
 * effect's foreground image is laid over it before the layer is copied onto finalBitmap. refresh
 * must run before setEffectItem does more than store the item, because both photo bitmaps are
 * decoded there from GalleryActivity.selectedImageUri. Drags and pinches move and scale the photo
 * through the ImageTransform.
 */
package fortune.selfiecam.pipselfiecamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class CustomView extends View {

    Paint paint;
    /**
     * Both are screen-width squares allocated in init, with a Canvas each; onDraw writes into
     * them, and getFinalBitmap hands out finalBitmap.
     */
    Bitmap maskBitmap, finalBitmap;
    Canvas maskCanvas, finalCanvas;
    Bitmap baseBitmap;
    Bitmap backgroundBitmap;
    float lastX, lastY;
    float touchX, touchY;
    ScaleGestureDetector scaleDetector;
    int screenWidth, screenHeight;
    Context context;
    ImageTransform effectController;
    /**
     * Chosen in setEffectItem so that the blurred photo covers the whole square.
     */
    float backgroundScale = 1.0f;
    Bitmap effectForeground, effectBackground;
    EffectData effectItem;
    /**
     * Maps the mask image's width onto the screen width, and is used to scale the whole effect
     * layer.
     */
    float effectScale = 1.0f;

    public CustomView(Context context) {
        super(context);
        init(context);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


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

    public Bitmap blur(Bitmap sentBitmap, float radius) {
        return BitmapUtils.blur(context, sentBitmap, radius);
    }


   /**
    * The photo is decoded twice: one copy is blurred with radius 20 for the background, and the
    * other stays sharp as the base for the ImageTransform.
    */
   public void refresh()
   {
       backgroundBitmap = BitmapUtils.decodeSampled(GalleryActivity.selectedImageUri, screenWidth, screenHeight, context);
       backgroundBitmap = blur (backgroundBitmap, 20);
       baseBitmap = BitmapUtils.decodeSampled(GalleryActivity.selectedImageUri, screenWidth,screenHeight, context);
       measure(screenWidth, screenWidth);

        // Re-applies the stored effect so that its ImageTransform and scales are built from the
        // newly decoded bitmaps.
        if (effectItem != null)
            setEffectItem(effectItem);

   }

    public void init(Context context) {

        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        maskBitmap = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_8888);
        finalBitmap = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        finalCanvas = new Canvas(finalBitmap);

        paint = new Paint();
        paint.setAntiAlias(true);
        // DST_IN keeps the pixels already drawn only where the drawn image is opaque, so drawing
        // the mask with this paint cuts the photo to the mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Returns the live buffer rather than a copy, so later draws keep changing it.
     */
    public Bitmap getFinalBitmap ()
    {
        if (finalBitmap != null)
            return finalBitmap;

        return null;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (effectController == null)
                return true;
            // The pinch factor multiplies the current scale and is accepted only while it stays
            // above the fit scale. With a fit of 1.0, a scale of 1.2 and a factor of 0.9, the new
            // scale is 1.08.
            float scale = effectController.getScale();
            scale *= detector.getScaleFactor();

            if (effectController.getFitScale() < scale)
                effectController.setScale(scale);

            invalidate();
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the effect layer is wiped; finalBitmap is simply overdrawn by the background when
        // one is loaded.
        maskCanvas.drawColor(0xffffffff, PorterDuff.Mode.CLEAR);

        if (backgroundBitmap != null) {

            finalCanvas.save();
            finalCanvas.scale(backgroundScale, backgroundScale);
            finalCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
            finalCanvas.restore();

        }

        // The test covers only the foreground, but effectController and effectBackground are set
        // alongside it in setEffectItem.
        if (effectForeground != null) {

            maskCanvas.save();
            maskCanvas.scale(effectScale, effectScale);
            effectController.draw(maskCanvas);
            maskCanvas.drawBitmap(effectBackground, 0, 0, paint);
            maskCanvas.drawBitmap(effectForeground, 0, 0, null);
            maskCanvas.restore();
        }

        // maskBitmap is exactly screenWidth square, so both offsets come to zero and the layer
        // lands at the origin.
        finalCanvas.drawBitmap(maskBitmap, screenWidth * 0.5f - maskBitmap.getWidth() * 0.5f, screenWidth * 0.5f - maskBitmap.getHeight() * 0.5f, null);
        canvas.drawBitmap (finalBitmap, screenWidth * 0.5f - maskBitmap.getWidth() * 0.5f, screenWidth * 0.5f - maskBitmap.getHeight() * 0.5f, null);
    }

    /**
     * One-finger drags move the image by the distance since the last event. Pinches go to the
     * scale detector, and ACTION_DOWN and ACTION_POINTER_UP set the starting point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    touchX = event.getX();
                    touchY = event.getY();
                    if (effectController != null)
                    effectController.moveBy(touchX - lastX, touchY - lastY);
                            lastX = touchX;
                    lastY = touchY;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            // The finger left down after a pinch carries the drag on from where it is.
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        return true;
    }

    /**
     * Without a base bitmap, the item is only stored; refresh applies it once the photo has been
     * decoded.
     */
    public void setEffectItem(EffectData effectItem) {
        this.effectItem = effectItem;

        if (baseBitmap != null) {
            effectController = new ImageTransform(effectItem, baseBitmap);

            if (effectItem.isFromFile()) {
                effectBackground = BitmapFactory.decodeFile(effectItem.getMaskPath());
                effectForeground = BitmapFactory.decodeFile(effectItem.getSourcePath());
            } else {
                effectBackground = loadAssetBitmap(context, effectItem.getMaskPath());
                effectForeground = loadAssetBitmap(context, effectItem.getSourcePath());
            }

            // A 720 pixel wide mask on a 1080 pixel screen gives 1.5.
            effectScale = screenWidth * 1.0f / effectBackground.getWidth();

            // The shorter side is scaled to the screen width so that the square is covered: a
            // 2000x1000 photo on a 1080 screen gets 1.08 and becomes 2160 wide. A portrait
            // 1000x2000 photo scales by its width to the same 1.08.
            if (backgroundBitmap.getWidth() > backgroundBitmap.getHeight()) {
                backgroundScale = screenWidth * 1.0f / backgroundBitmap.getHeight();

                if (backgroundBitmap.getWidth() * backgroundScale < screenWidth)
                    backgroundScale = screenWidth * 1.0f / backgroundBitmap.getWidth();

            } else {
                backgroundScale = screenWidth * 1.0f / backgroundBitmap.getWidth();

                if (backgroundBitmap.getWidth() * backgroundScale < screenWidth)
                    backgroundScale = screenWidth * 1.0f / backgroundBitmap.getHeight();
            }
        }
    }
}

/*
 * Fits a bitmap to an effect's rectangle and tracks its zoom and position while the user adjusts
 * it. The constructor centers the image on the rectangle at fitScale, the smallest scale at which
 * it covers both axes. setScale re-clamps the center so that no edge leaves a gap, moveBy accepts
 * a drag on an axis only while the image still overflows both edges, and draw scales around the
 * center.
 */
package fortune.selfiecam.pipselfiecamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageTransform {
    Bitmap bitmap;
    float  boundBottom = 0.0f;
    float centerX = 0.0f;
    float centerY = 0.0f;
    EffectData effect;
    float  boundLeft   = 0.0f;
    float  boundRight  = 0.0f;
    float  boundTop    = 0.0f;
    float  fitScale;
    float  scale;

    public ImageTransform(EffectData effect, Bitmap image) {
        this.bitmap = image;
        this.effect = effect;
        this.boundLeft = effect.getLeft();
        this.boundTop = effect.getTop();
        this.boundRight = effect.getRight();
        this.boundBottom = effect.getBottom();
        this.centerX = (effect.left + effect.right) * 0.5f;
        this.centerY = (effect.top + effect.bottom) * 0.5f;
        // Tries the long side first and switches ratios if a gap remains: a 400 by 200 image in a
        // 200 by 200 area first gets 0.5, which leaves a height of 100, so the scale becomes 1.0.
        if (image.getWidth() > image.getHeight()) {
            this.fitScale = (1.0f * effect.getWidth()) / image.getWidth();
            if (effect.getHeight() > image.getHeight() * this.fitScale) {
                this.fitScale = (1.0f * effect.getHeight()) / image.getHeight();
            }
        } else {
            this.fitScale = (1.0f * effect.getHeight()) / image.getHeight();
            if (effect.getWidth() > image.getWidth() * this.fitScale) {
                this.fitScale = (1.0f * effect.getWidth()) / image.getWidth();
            }
        }
        this.scale = this.fitScale;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float sc) {
        this.scale = sc;
        clampToBounds();
    }

    public void moveBy(float deltaX, float deltaY) {
        float newCenterX = this.centerX + deltaX;
        float newCenterY = this.centerY + deltaY;
        // The comparisons are strict, so a drag that would bring an edge to or inside the bound is
        // dropped for that axis while the other axis can still move.
        if (this.boundLeft > newCenterX - this.bitmap.getWidth() * this.scale * 0.5f && this.bitmap.getWidth() * 0.5f * this.scale + newCenterX > this.boundRight) {
            this.centerX += deltaX;
        }
        if (this.boundTop > newCenterY - this.bitmap.getHeight() * this.scale * 0.5f && this.bitmap.getHeight() * 0.5f * this.scale + newCenterY > this.boundBottom) {
            this.centerY += deltaY;
        }
    }

    public void draw(Canvas canvas) {
        canvas.save();
        // Scaling about the center and then drawing the unscaled bitmap centered there keeps the
        // scaled image centered on the same point.
        canvas.scale(this.scale, this.scale, this.centerX, this.centerY);
        canvas.drawBitmap(this.bitmap, this.centerX - this.bitmap.getWidth() * 0.5f, this.centerY - this.bitmap.getHeight() * 0.5f, null);
        canvas.restore();
    }

    public float getFitScale() {
        return this.fitScale;
    }

    public void clampToBounds() {
        // When the scaled image is narrower than the area, both horizontal checks fire and the
        // second wins, leaving the image flush with boundRight; the vertical pair likewise ends
        // flush with boundBottom.
        if (this.boundLeft < this.centerX - this.bitmap.getWidth() * 0.5f * this.scale) {
            this.centerX -= (this.centerX - this.bitmap.getWidth() * 0.5f * this.scale) - this.boundLeft;
        }
        if (this.boundRight > this.centerX + this.bitmap.getWidth() * 0.5f * this.scale) {
            this.centerX += this.boundRight - (this.centerX + this.bitmap.getWidth() * 0.5f * this.scale);
        }
        if (this.boundTop < this.centerY - this.bitmap.getHeight() * 0.5f * this.scale) {
            this.centerY -= (this.centerY - this.bitmap.getHeight() * 0.5f * this.scale) - this.boundTop;
        }
        if (this.boundBottom > this.centerY + this.bitmap.getHeight() * 0.5f * this.scale) {
            this.centerY += this.boundBottom - (this.centerY + this.bitmap.getHeight() * 0.5f * this.scale);
        }
    }
}

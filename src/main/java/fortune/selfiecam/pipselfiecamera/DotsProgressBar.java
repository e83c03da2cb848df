/*
 * Draws a row of dots, six by default, with one lighter dot that bounces from end to end one step
 * every 300 ms. A Handler reposts the animator runnable to drive it. The chain starts at
 * construction and again on attach, and stops on detach. onMeasure fixes the height to the dot
 * diameter plus vertical padding, and onDraw spreads the row out from the middle of the width.
 */
package fortune.selfiecam.pipselfiecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {

    private int viewWidth;
    private int viewHeight;
    private Paint activePaint;
    private Paint inactivePaint;
    private Handler handler;
    private int activeDot = 0;
    private float dotRadius;
    /**
     * Gap between neighbouring dots, in pixels.
     */
    private int dotSpacing = 7;
    private int dotCount = 6;
    /**
     * +1 while the lit dot moves right and -1 while it moves left.
     */
    private int direction = 1;

    public DotsProgressBar(Context context) {
        super(context);
        this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.handler = new Handler();
        this.initPaints(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.handler = new Handler();
        this.initPaints(context);

    }
    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.handler = new Handler();
        this.initPaints(context);
    }

    private void initPaints (Context context){

        this.dotRadius = 8f;
        this.activePaint.setStyle(Paint.Style.FILL);
        this.activePaint.setColor(Color.parseColor("#d3d3d3"));
        this.inactivePaint.setStyle(Paint.Style.FILL);
        this.inactivePaint.setColor(0x66ffffff);
        this.start();
    }

    /**
     * Reset to -1 so that the next step lights dot 0 when moving right; when moving left it
     * reaches -2, which the runnable turns into dot 1. Callbacks are removed first so that two
     * repost chains never run at once.
     */
    public void start (){

        this.activeDot = -1;
        this.handler.removeCallbacks(animator);
        this.handler.post(animator);
    }

    private Runnable animator = new Runnable () {
        @Override
        public void run() {

            // With six dots the lit dot goes 0 to 5, then the step to 6 turns it back to 4 moving
            // left, and -1 turns it to 1 moving right, so the end dots are not lit twice in a row.
            // With one dot it stays at 0.
            activeDot += direction;

            if (activeDot < 0) {
                activeDot = 1;
                direction = 1;

            } else if (activeDot > (dotCount - 1)) {
                if (dotCount - 2 >= 0) {
                    activeDot = dotCount - 2;
                    direction = -1;

                } else {
                    activeDot = 0;
                    direction = 1;
                }
            }

            invalidate();
            handler.postDelayed(animator, 300);
        }
    };

    /**
     * The animation stops while the view is off screen and starts again when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.handler.removeCallbacks(animator);
        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float dotY = viewHeight / 2;
        // The width left over after all dots and gaps is halved: a width of 300 with six dots of
        // radius 8 and gaps of 7 gives (300 - 96 - 35) / 2 = 84.5.
        float dotX = (viewWidth - (dotCount * dotRadius * 2) - ((dotCount-1) * dotSpacing)) / 2;

        for (int i = 0; i < dotCount; i++) {
            canvas.drawCircle(dotX, dotY, dotRadius, (i == activeDot) ? activePaint: inactivePaint);
            dotX += (dotRadius*2) + dotSpacing;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The radius is cast before doubling: a radius of 8 with padding of 4 top and bottom gives
        // 24.
        this.viewHeight = (int) this.dotRadius * 2 + getPaddingBottom() + getPaddingTop();
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * Neither a redraw nor a remeasure is requested. If the lit dot is past the new count, the
     * next animator step brings it back into range.
     */
    public void setDotsCount (int count){
        this.dotCount = count;
    }
}

/*
 * Holds a rectangle as four float edges, with width and height derived from them and truncated to
 * int.
 */
package fortune.selfiecam.pipselfiecamera;

public class Bounds {
    float bottom;
    float left;
    float right;
    float top;

    public float getLeft() {
        return this.left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return this.top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return this.right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return this.bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    /**
     * The difference is cast, which truncates toward zero: right 10.7 and left 0.2 give 10.5, so
     * width 10, and right below left gives a negative width.
     */
    public int getWidth() {
        return (int) (this.right - this.left);
    }

    public int getHeight() {
        return (int) (this.bottom - this.top);
    }
}

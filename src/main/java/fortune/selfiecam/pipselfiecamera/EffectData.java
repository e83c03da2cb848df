/*
 * Describes one effect: a base folder, path fields for files under it, and its placement area. The
 * area is either a single rectangle in the four edge fields or a list of Bounds, as
 * singleCoordinate selects. EffectLoaderTask fills it from the folder's info.json, reading files
 * or assets as fromFile says, and ImageTransform fits a picture to the single rectangle.
 */
package fortune.selfiecam.pipselfiecamera;

import java.util.ArrayList;

public class EffectData {
    float bottom;
    boolean fromFile = false;
    String  infoPath;
    float  left;
    boolean singleCoordinate = false;
    float  right;
    String  basePath;
    float  top;
    String  maskPath;
    String sourcePath;
    /**
     * Starts empty, not null; in list mode the loader assigns a freshly built list instead of
     * adding to this one.
     */
    ArrayList<Bounds> coordinates;
    
    public EffectData() {
    	coordinates = new ArrayList<Bounds>();
    }

    public void setLeft(float val) {
        this.left = val;
    }

    public void addCoordinate(Bounds bound) {
        this.coordinates.add(bound);
    }

    public void setBasePath(String path) {
        this.basePath = path;
    }

    public void setSingleCoordinate(boolean single) {
        this.singleCoordinate = single;
    }

    public boolean isSingleCoordinate() {
        return this.singleCoordinate;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public void setTop(float val) {
        this.top = val;
    }

    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    public void setFromFile(boolean fromFile) {
        this.fromFile = fromFile;
    }

    public void setRight(float val) {
        this.right = val;
    }

    public void setMaskPath(String path) {
        this.maskPath = path;
    }

    public boolean isFromFile() {
        return this.fromFile;
    }

    public float getLeft() {
        return this.left;
    }

    public void setBottom(float val) {
        this.bottom = val;
    }

    public void setInfoPath(String path) {
        this.infoPath = path;
    }

    public float getTop() {
        return this.top;
    }

    public float getRight() {
        return this.right;
    }

    public float getBottom() {
        return this.bottom;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public String getMaskPath() {
        return this.maskPath;
    }

    public String getInfoPath() {
        return this.infoPath;
    }

    /**
     * Kept as float, unlike Bounds.getWidth, so left 100.5 and right 300 give 199.5.
     */
    public float getWidth() {
        return this.right - this.left;
    }

    public float getHeight() {
        return this.bottom - this.top;
    }

    /**
     * Returns the list currently held, not a copy.
     */
    public ArrayList<Bounds> getCoordinates() {
        return this.coordinates;
    }
}

/*
 * Carries one store entry: a name that also names its folder on storage and is what the camera is
 * given, the source and thumbnail locations, the thumbnail size in pixels, and whether the effect
 * is already on the device. LoadRowItemAsync fills it from the catalogue JSON.
 */
package fortune.selfiecam.pipselfiecamera.store;

public class RowItem {
    boolean isDownloaded;
    String name;

    String sourcePath;
    String thumbPath;
    int thumbWidth;
    int thumbHeight;

    public String getName() {
        return name;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }
}

/*
 * Lets a download report progress while it runs and hand back its item once it ends.
 */
package fortune.selfiecam.pipselfiecamera.store;

public interface DownloadCallback {
    public void downloadCallback(RowItem rowItem);
    public void progressCallback(int progress);
}

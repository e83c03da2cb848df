/*
 * Builds the list of effect thumbnails on a background thread. It walks the frame or shapes asset
 * folder, then a hidden folder under the app's external data directory, and creates one EffectData
 * per entry. Each entry goes to publishProgress, so the listener gets it through
 * onEffectThumbLoaded on the UI thread together with the requested type. onLoadingFinished follows
 * once both scans have returned. An entry counts as available when a source.png exists beside it,
 * and that result is recorded on the entry.
 */
package fortune.selfiecam.pipselfiecamera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ThumbLoader extends AsyncTask<Void, EffectData, Void> {

    Context context;
    EffectLoadListener listener;
    String type;
    /**
     * When true, frame and device entries whose source.png is missing are not published; the
     * shapes branch publishes every entry either way.
     */
    boolean onlyAvailable=false;

    public ThumbLoader(Context context, EffectLoadListener listener, String type, boolean onlyAvailable) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.onlyAvailable=onlyAvailable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Assets are scanned before the device folder, and progress updates arrive in the order
        // posted, so asset entries reach the listener first.
        loadAssetEffects(type);
        loadDeviceEffects();
        return null;
    }

    public void loadDeviceEffects() {
        // Each entry listed in this directory is treated as an effect folder holding thumb.png and
        // source.png.
        File deviceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/.pip");
        if (deviceFolder.exists()) {
            File[] list = deviceFolder.listFiles();
            for (File f : list) {
                EffectData effect = new EffectData();
                // Paths here are absolute, which is why the entry is marked as from a file:
                // EffectAdapter then decodes it with decodeFile instead of from assets.
                effect.setInfoPath(f.getAbsolutePath() + "/thumb.png");
                effect.setBasePath(f.getAbsolutePath());
                effect.setFromFile(true);
                //check whether the effect's source file exists on the device
                boolean canBeOpened=isEffectAvailable(effect.getBasePath(),false);
                // The availability result is stored on the entry through setSingleCoordinate
                // whether or not the entry is published.
                effect.setSingleCoordinate(canBeOpened);
                if(!onlyAvailable){
                    publishProgress(effect);
                }
                else{
                if(canBeOpened){
                    publishProgress(effect);
                }
                    }
                Log.d("TAG", "Do in Path Device" + effect.getInfoPath());
            }
        }
    }

    public void loadAssetEffects(String folder) {
        try {
            // "frame" lists the frame asset folder; any other type lists shapes.
            if (folder.equals("frame")) {
                String list[] = context.getAssets().list("frame");
                for (int i = 0; i < list.length; i++) {
                    EffectData frameEffect = new EffectData();
                    frameEffect.setBasePath("frame/" + list[i]);
                    // The info path is relative to the folder, and EffectAdapter adds the frame/
                    // prefix, giving frame/<name>/thumb.png for an entry named <name>.
                    frameEffect.setInfoPath(list[i] + "/thumb.png");
                    //check whether the effect's source file can be opened from assets
                    boolean canBeOpened=isEffectAvailable(frameEffect.getBasePath(),true);
                    frameEffect.setSingleCoordinate(canBeOpened);
                    if(!onlyAvailable){
                        publishProgress(frameEffect);
                    }
                    else{
                        if(canBeOpened){
                            publishProgress(frameEffect);
                        }
                    }
                    Log.d("TAG", "Do in  " + frameEffect.getInfoPath() + "Check ");
                }
            } else {
                String list[] = context.getAssets().list("shapes");
                for (int i = 0; i < list.length; i++) {
                    EffectData shapeEffect = new EffectData();
                    shapeEffect.setBasePath("shapes/" + list[i]);
                    // Shapes use their source image as the thumbnail, so the thumbnail asset is
                    // the same file the availability check opens.
                    shapeEffect.setInfoPath(list[i] + "/source.png");
                    boolean canBeOpened=isEffectAvailable(shapeEffect.getBasePath(),true);
                    shapeEffect.setSingleCoordinate(canBeOpened);
                    publishProgress(shapeEffect);
                    Log.d("TAG", "Do in Path " + shapeEffect.getInfoPath());
                }
            }
        } catch (IOException e) {
            // A listing failure ends the asset scan early, but doInBackground still goes on to
            // scan the device folder.
            Log.d("TAG", "Exception " + e.getMessage());
        }
    }



    /**
     * Reached from onPostExecute on the UI thread after both scans have returned.
     */
    protected void finishLoading(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onLoadingFinished();
    }

    /**
     * Only the first value is forwarded, which matches publishProgress being called with one entry
     * at a time.
     */
    protected void publishEffect(EffectData... values) {
        super.onProgressUpdate(values);
        listener.onEffectThumbLoaded(values[0], type);
    }
    /**
     * An asset counts as available only if it can be opened. The opened stream is closed at once.
     */
    public boolean canOpenAsset(Context context, String name) {
        try {
            context.getAssets().open(name).close();
            return true;
        } catch(IOException e) { Log.d("TAG", "Exception ThumbAdapter" + e.getMessage());
            return false;}
    }

    /**
     * Asset paths are checked by opening <url>/source.png; device paths by File.exists on the same
     * name.
     */
    public boolean isEffectAvailable(String url, boolean isAsset){
        //checks if a appropriate source file exists
        if(isAsset){return canOpenAsset(context,url+"/source.png");}
        else{
            File checkFile=new File(url+"/source.png");

            if(checkFile.exists()){return true;}
            else{return false;}
        }

    }

    @Override
    protected void onPostExecute(Void result) {
        finishLoading(result);
    }

    @Override
    protected void onProgressUpdate(EffectData... values) {
        publishEffect(values);
    }

}

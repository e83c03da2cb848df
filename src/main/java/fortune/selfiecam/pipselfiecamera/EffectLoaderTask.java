/*
 * Fills an EffectData from its folder off the main thread and hands the result to a listener on
 * the main thread. The background step sets source and mask paths under basePath and reads
 * info.json from the file system or from assets, as isFromFile says. It then parses the
 * "coordinate" entry into the edge fields or a list of Bounds. Read and parse failures are logged
 * and swallowed, so the listener still gets the same effect object, holding whatever was set
 * before the failure.
 */
package fortune.selfiecam.pipselfiecamera;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectLoaderTask extends AsyncTask<Void, Void, EffectData> {
    public EffectLoadListener listener;
    Context    context;
    EffectData effect;

    public EffectLoaderTask(Context context, EffectData item, EffectLoadListener listener) {
        this.listener = listener;
        this.context = context;
        this.effect = item;
    }

    @Override
    protected EffectData doInBackground(Void... params) {
        return loadEffect(params);
    }
    protected EffectData loadEffect(Void... params) {
        // Paths are set before anything is read, so they are present even when info.json is
        // missing or malformed.
        this.effect.setSourcePath(this.effect.getBasePath() + "/source.png");
        this.effect.setMaskPath(this.effect.getBasePath() + "/mask.png");
        try {
            String json;
            JSONObject obj;
            if (effect.isFromFile())
                json = readFile(this.effect.getBasePath() + "/info.json");
            else
                json = this.readAsset(this.effect.getBasePath() + "/info.json");
            // A failed read gives null, which is handled as a JSON failure.
            if (json == null)
                throw new JSONException("No info.json in " + this.effect.getBasePath());
            obj = new JSONObject(json);
            // In single mode "coordinate" is an object. Otherwise it is an array, read into a new
            // list that replaces the effect's, so running the task again on one effect, even while
            // another run or a draw reads the list, leaves each list whole.
            if (this.effect.isSingleCoordinate()) {
                JSONObject coordinates = obj.getJSONObject("coordinate");
                // Values come from getInt and are stored as floats, so fractions in the JSON are
                // lost; a missing key throws partway, leaving the earlier edges already set.
                this.effect.setLeft(coordinates.getInt("left"));
                this.effect.setRight(coordinates.getInt("right"));
                this.effect.setTop(coordinates.getInt("top"));
                this.effect.setBottom(coordinates.getInt("bottom"));
            } else {
                JSONArray boundArray = obj.getJSONArray("coordinate");
                ArrayList<Bounds> coordinates = new ArrayList<Bounds>();
                // The check only skips the loop; an empty array still replaces the effect's list
                // with an empty one.
                if (boundArray.length() > 0) {
                    for (int i = 0; i < boundArray.length(); i++) {
                        JSONObject boundObject = boundArray.getJSONObject(i);
                        Bounds bounds = new Bounds();
                        bounds.setLeft(boundObject.getInt("left"));
                        bounds.setTop(boundObject.getInt("top"));
                        bounds.setRight(boundObject.getInt("right"));
                        bounds.setBottom(boundObject.getInt("bottom"));
                        coordinates.add(bounds);
                    }
                }
                this.effect.coordinates = coordinates;
            }
        } catch (JSONException e) {
            // Logging without rethrowing lets the task return the effect and reach onPostExecute
            // as usual.
            Log.d("TAG", " JSON Error" + e.getMessage());
        }
        return this.effect;

    }

    /**
     * Sizes the buffer from available(), reads once and decodes as UTF-8; an IOException,
     * including a missing asset, is logged and gives null.
     */
    public String readAsset(String filePath) {
        try {
            InputStream stream = this.context.getAssets().open(filePath);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.d("TAG", " JSON Error load" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(EffectData item) {
        super.onPostExecute(item);
        // Runs on the main thread, so the listener may touch views.
        this.deliverEffect(item);
    }

    protected void deliverEffect(EffectData item) {
        // The listener is called without a null check, so one must be passed to the constructor.
        this.listener.onEffectDetailLoaded(item);
    }

    /**
     * Same as readAsset but opens filePath on the file system, so a missing file also ends up as
     * null.
     */
    public String readFile(String filePath) {
        try {
            InputStream stream = new FileInputStream(filePath);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.d("TAG", " JSON Error load" + e.getMessage());
            return null;
        }
    }
}

/*
 * Fetches the store catalogue as JSON with Volley and turns each entry of its "pip" array into a
 * RowItem. Each item is marked by whether that effect already exists on external storage. The
 * background step only queues the request; when Volley answers, every item is passed through
 * publishProgress to the listener's onRowItemLoaded, one at a time.
 */
package fortune.selfiecam.pipselfiecamera.store;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import fortune.selfiecam.pipselfiecamera.EffectLoadListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadRowItemAsync extends AsyncTask<Void,RowItem,Void>{
    EffectLoadListener loadEffectThumbCallback;
    Context context;
    final String TAG = "LoadRowItem";
    /**
     * The pip.store.url system property overrides the request URL; otherwise this default string
     * is used after the cleanup in makeJsonArrayRequest.
     */
    String Urls = System.getProperty("pip.store.url", "whxwtwtpx:x/x /xapxpwsx.wswxtylwwxishwxkweybxoarxdwx.iwnw /xadmxwixnxw/wrequxewxst.xwjsxonx");;
    public LoadRowItemAsync(Context context, EffectLoadListener loadEffectThumbCallback) {
        this.loadEffectThumbCallback = loadEffectThumbCallback;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        makeJsonArrayRequest();
        return null;
    }

    /**
     * Characters are stripped from the stored string and it is trimmed before it becomes the
     * request URL; each call builds a new request queue from the context.
     */
    private void makeJsonArrayRequest() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Urls.replace("x","").replace("w","").replace(" ","").trim(), null, new MyListener(), new MyErrorListener());
        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }
    /**
     * An effect counts as downloaded only if an info.json exists in its named folder under the
     * app's external data directory, so two entries sharing a name share the result.
     */
    public boolean isDownloaded(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/"+".pip"+"/"+fileName+"/info.json");
        return file.exists();
    }
    @Override
    protected void onProgressUpdate(RowItem... values) {
        super.onProgressUpdate(values);
        // Only the first value is forwarded; each publishProgress call here passes exactly one
        // item.
        loadEffectThumbCallback.onRowItemLoaded(values[0]);
    }
    class MyListener implements Response.Listener<JSONObject>{
        @Override
        public void onResponse(JSONObject response) {
            JSONObject object;
            JSONArray jsonArray;
            try {
                // A missing "pip" array or a missing or mistyped field throws JSONException and
                // ends the loop, so items before the bad entry are already published and the rest
                // are dropped.
                jsonArray = response.getJSONArray("pip");
                for (int i =0; i < jsonArray.length();i++) {
                    object = jsonArray.getJSONObject(i);
                    RowItem rowItem = new RowItem();
                    rowItem.setName(object.getString("name"));
                    rowItem.setSourcePath(object.getString("source"));
                    rowItem.setThumbPath(object.getString("thumb"));
                    rowItem.setThumbHeight(object.getInt("height"));
                    rowItem.setThumbWidth(object.getInt("width"));
                    if(isDownloaded(rowItem.getName())){
                        rowItem.setDownloaded(true);
                    }else{
                        rowItem.setDownloaded(false);
                    }
                    publishProgress(rowItem);
                }
                Log.d(TAG,"Json value"+response.toString());
            } catch (JSONException e) {
                Log.d(TAG,"Json Error"+e.getMessage());
            }
        }
    }
    class MyErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG,"Volley Error"+error.getMessage());
        }
    }
}

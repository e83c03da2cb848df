/*
 * Shows effect thumbnails in a RecyclerView and starts loading the full effect when one is tapped.
 * Each row decodes its thumbnail either from a device file or from the frame or shapes assets,
 * depending on the entry and on the folder given at construction. A tap runs EffectLoaderTask on
 * AsyncTask's shared thread pool with the adapter's listener. It then records the tapped position
 * and rebinds the list, so the matching row alone gets the selected background.
 */
package fortune.selfiecam.pipselfiecamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class EffectAdapter extends RecyclerView.Adapter{

    /**
     * Entries in display order; adapter positions index this list directly.
     */
    ArrayList<EffectData> effects;
    Context context;
    int screenWidth;
    float density;
    /**
     * Handed to every EffectLoaderTask started from a tap.
     */
    EffectLoadListener listener;
    /**
     * "frame" makes decodeThumb read from the frame asset folder; any other value reads from
     * shapes.
     */
    String folder;
    /**
     * Static, so the highlighted index is shared by every adapter instance in the process rather
     * than held per list.
     */
    static int selectedPosition =0;
    float offset=0;

    public EffectAdapter( Context context,  ArrayList<EffectData> effects,  EffectLoadListener listener,  String folder){
    this.effects=effects;
    this.context=context;
    this.screenWidth=context.getResources().getDisplayMetrics().widthPixels;
    this.density=context.getResources().getDisplayMetrics().density;
    this.listener=listener;
    this.folder=folder;

}

  /**
   * Prefixes the relative path with frame/ or shapes/ and decodes the asset; on an IOException the
   * error is logged and null is returned, which leaves the ImageView empty. For example,
   * ThumbLoader stores a frame entry as <name>/thumb.png, so the asset read is
   * frame/<name>/thumb.png.
   */
  public Bitmap decodeThumb(Context context, String baseUrl){
        Bitmap bm=null;
        InputStream sSource=null;
      AssetManager assets=context.getAssets();
      try {
          if(folder.equals("frame")){
          sSource=assets.open("frame/"+baseUrl);}
          else{
              sSource=assets.open("shapes/"+baseUrl);
          }
         bm=BitmapFactory.decodeStream(sSource);
         sSource.close();
      } catch(IOException e)
      { Log.d("TAG", "Exception ThumbAdapter"+e.getMessage());}
      return bm;
  }

    public ThumbHolder inflateHolder(final ViewGroup viewGroup, int viewType){

        return new ThumbHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.thumb_layout,viewGroup,false));

    }

    public void bindHolder( final ThumbHolder holder,  final int position){
        // Device entries built by ThumbLoader are marked through setFromFile and carry an absolute
        // path, so they are decoded from the file system; asset entries carry a folder-relative
        // path that decodeThumb completes.
        if(effects.get(position).fromFile)
        {
           holder.thumbView.setImageBitmap(BitmapFactory.decodeFile(effects.get(position).getInfoPath()));
        }
        else{
        holder.thumbView.setImageBitmap(decodeThumb(context, effects.get(position).getInfoPath()));}

          // position is captured when the row is bound; the notifyDataSetChanged call below
          // rebinds every row, so each listener is replaced with one holding its current position.
          holder.thumbView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  EffectLoaderTask detailTask = new EffectLoaderTask(context, effects.get(position), listener);
                  detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                  // Rebinding all rows lets the previous selection lose its background and the new
                  // one gain it.
                  selectedPosition =position;
                  notifyDataSetChanged();
              }
          });
          // 0 is fully transparent, and setting it explicitly clears a highlight left on a
          // recycled view.
          holder.thumbView.setBackgroundColor(selectedPosition== position ? context.getResources().getColor(R.color.selected) : 0);


    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i){
        // The cast holds because onCreateViewHolder returns a ThumbHolder for every view type.
        bindHolder((ThumbHolder) viewHolder,i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup,i);
    }

    public class ThumbHolder extends RecyclerView.ViewHolder{
        public ImageView thumbView;

        public ThumbHolder(View itemView) {
            super(itemView);
       thumbView = (ImageView) itemView.findViewById(R.id.thumbview);
        }
    }

}

/*
 * Binds each RowItem to a grid cell: Glide loads the thumbnail into a view sized to the item's
 * width and height, and the button reads "Try Now" or "Download". Tapping a downloaded item sends
 * its name straight to StoreActivity; otherwise it starts a DownloadAsyncTask with the activity's
 * DownloadCallback, whose finish report later refreshes this cell. The list is shared with
 * StoreActivity, so the count and contents follow its additions.
 */
package fortune.selfiecam.pipselfiecamera.store;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fortune.selfiecam.pipselfiecamera.EffectLoadListener;
import fortune.selfiecam.pipselfiecamera.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StoreRowItemAdapter extends RecyclerView.Adapter<StoreRowItemAdapter.MyViewHolder> {
    ArrayList<RowItem> rowItemArrayList;
    Context context;
    String type;
    int screenWidth;
    float screenDensity;
    EffectLoadListener loadEffectThumbCallback;
    DownloadCallback downloadCallback;
    float aspectRatio = 0f;
    Drawable drawable;
    public StoreRowItemAdapter(Context context,ArrayList<RowItem> rowItemArrayList,EffectLoadListener loadEffectThumbCallback,DownloadCallback downloadCallback) {
        super();
        this.rowItemArrayList = rowItemArrayList;
        this.context = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenDensity = context.getResources().getDisplayMetrics().density;
        this.loadEffectThumbCallback = loadEffectThumbCallback;
        this.downloadCallback = downloadCallback;
        // The rounded background is loaded once and reused for every downloaded cell.
        drawable = ContextCompat.getDrawable(context,R.drawable.download_round_corner);
    }
    /**
     * Opens frame/<name> when type is "frame" and shapes/<name> otherwise; type must be non-null
     * first, and the result is null if the asset cannot be opened or decoded.
     */
    public Bitmap getBitmapFromAsset(Context context, String name) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        Bitmap bitmap = null;
        try {
            if(type.equals("frame")){
                inputStream = assetManager.open("frame/"+name);
            }else{
                inputStream = assetManager.open("shapes/"+name);
            }
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.d("TAG","Exception ThumbAdapter"+e.getMessage());
        }
        return bitmap;
    }
    @Override
    public int getItemCount() {
        return rowItemArrayList.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final RowItem rowItem = rowItemArrayList.get(position);
        // The JSON width and height are applied as raw pixels, with no density scaling.
        holder.thumb.getLayoutParams().width = rowItem.getThumbWidth();
        holder.thumb.getLayoutParams().height = rowItem.getThumbHeight();
        Glide.with(context).load(rowItem.getThumbPath()).placeholder(R.drawable.thumb_drawable).into(holder.thumb);
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read when the button is tapped, not when the cell is bound.
                if(rowItem.isDownloaded()){
                    ((StoreActivity)context).startActivityCam(rowItem.getName());
                }else{
                    // position is the index captured at bind time and is looked up again in the
                    // shared list.
                    DownloadAsyncTask downloadTask = new DownloadAsyncTask(rowItemArrayList.get(position),context,downloadCallback);
                    // The thread pool lets several downloads run at once.
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // Both branches set the background and label, so a recycled cell never keeps a previous
        // item's look.
        if(rowItem.isDownloaded()){
            holder.downloadButton.setBackground(drawable);
            holder.textView.setText("Try Now");
        }else{
            holder.downloadButton.setBackgroundResource(R.color.download);
            holder.textView.setText("Download");
        }
    }
    /* Create new views (invoked by the layout manager) */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rowitem_layout, parent, false);
        // Inflating with attachToRoot false leaves attaching the view to RecyclerView.
        return new MyViewHolder(itemView);
    }

    // Provide a reference to the views for each data item
    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The child views are looked up once per holder and reused on every rebind.
         */
        public ImageView thumb;
        public LinearLayout downloadButton;
        public TextView textView;

        public MyViewHolder(View v) {
            super(v);
            thumb = (ImageView)v.findViewById(R.id.thumbview);
            downloadButton = (LinearLayout)v.findViewById(R.id.download_button);
            textView = (TextView)v.findViewById(R.id.row_text);

        }
    }

}

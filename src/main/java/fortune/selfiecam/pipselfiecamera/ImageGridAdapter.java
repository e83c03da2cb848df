/*
 * Backs a grid of image files given by path, loading each cell's thumbnail with Glide,
 * center-cropped, with the launcher icon shown until it loads. Cells are recycled through a
 * ViewHolder kept in each view's tag. The path list given to the constructor is used as is, so
 * removeItem also shrinks the caller's list.
 */
package fortune.selfiecam.pipselfiecamera;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

    final  int                thumbSize  = 128;
    LayoutInflater inflater;
    Context        context;
    ArrayList<String> imagePaths = new ArrayList<>();

    public ImageGridAdapter(Context context, ArrayList<String> paths) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imagePaths = paths;
    }

    public String getPath(int itemIndex) {
        return this.imagePaths.get(itemIndex);
    }

    /**
     * Later items shift down one index, and an index out of range throws from the list.
     */
    public void removeItem(int itemIndex) {
        this.imagePaths.remove(itemIndex);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public Object getItem(int i) {
        return getPath(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so after removeItem the same id can name a different path.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View itemView = view;
        if (itemView != null) {
            holder = (ViewHolder) itemView.getTag();
        } else {
            holder = new ViewHolder();
            itemView = this.inflater.inflate(R.layout.bcustom_gallery_grid, null);
            holder.titleView = (TextView) itemView.findViewById(R.id.title);
            holder.thumbView = (ImageView) itemView.findViewById(R.id.grid_item);
            holder.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
            itemView.setTag(holder);
        }
        // An exception thrown while starting the load is printed instead of propagated, and the
        // cell is still returned.
        try {
            Glide.with(this.context).load(new File(this.imagePaths.get(i))).centerCrop().placeholder(R.drawable.ic_launcher).into(holder.thumbView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return itemView;
    }

    class ViewHolder {
        ImageView thumbView;
        TextView titleView;
    }
}

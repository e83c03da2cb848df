/*
 * Robolectric test of ImageGridAdapter over two PNG files written to a temporary folder: it checks
 * the count and items, that each grid cell starts a Glide load of its file with the launcher icon
 * as placeholder and FIT_XY scaling, and that removing an item changes the caller's own list.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageGridAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each file is a blank 40 by 40 PNG, and its absolute path is what the adapter receives.
     */
    String image(String name) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void eachPathGetsACellWithItsThumbnailAndRemovalChangesTheCallersList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image("a.png"));
        paths.add(image("b.png"));
        ImageGridAdapter adapter = new ImageGridAdapter(activity, paths);
        assertEquals(2, adapter.getCount());
        assertEquals(paths.get(1), adapter.getItem(1));

        GridView grid = new GridView(activity);
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        // Glide starts its requests once its own fragment has started on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView thumb = (ImageView) grid.getChildAt(1).findViewById(R.id.grid_item);
        // The cell's tag holds the Glide request for that image, whose private fields are read by
        // reflection below.
        Object request = thumb.getTag();
        assertEquals(R.drawable.ic_launcher, (int) ReflectionHelpers.getField(request, "placeholderResourceId"));
        assertEquals(paths.get(1), ((File) ReflectionHelpers.getField(request, "model")).getPath());
        // Polls until Glide reports the request complete before the scale type is checked.
        TestUtil.idleUntil(() -> "COMPLETE".equals(ReflectionHelpers.getField(request, "status").toString()));
        assertEquals(ImageView.ScaleType.FIT_XY, thumb.getScaleType());

        String kept = paths.get(1);
        // The adapter keeps the caller's list rather than a copy, so removing position 0 shrinks
        // paths too and leaves the second path first.
        adapter.removeItem(0);
        assertEquals(1, paths.size());
        assertSame(kept, adapter.getItem(0));
    }
}

/*
 * Lets the user pick a gallery picture, place it in a frame or shape effect shown by a CustomView,
 * and carry the result to FinalScreen. onCreate opens the system picker at once, sets up two
 * horizontal strips and starts two ThumbLoader tasks. Their thumbnails come back through
 * onEffectThumbLoaded into the frame or shape list. The first thumbnail to arrive, of either kind,
 * is also loaded in full by EffectLoaderTask and applied to the view in onEffectDetailLoaded. The
 * picked URI is kept in a static field, and the view is refreshed when the picker returns.
 */
package fortune.selfiecam.pipselfiecamera;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fortune.selfiecam.pipselfiecamera.store.RowItem;

import java.util.ArrayList;

public class GalleryActivity extends android.support.v7.app.AppCompatActivity implements EffectLoadListener {
    /**
     * Static, and changed only when the picker returns data, so an earlier pick survives a
     * cancelled one.
     */
    static          Uri             selectedImageUri;
    final           int             pickRequestCode   = 10;
    CustomView      customView;
    RecyclerView    galleryRecycler;
    RecyclerView    shapeRecycler;
    EffectAdapter   shapeAdapter;
    EffectAdapter   frameAdapter;
    EffectData      effectDetail;
    ArrayList<EffectData> shapeItems;
    ArrayList<EffectData> frameItems;
    View.OnClickListener clickListener = new GalleryClickListener();
    /**
     * Makes sure that only one thumbnail, the first to arrive from either loader, triggers a full
     * effect load.
     */
    boolean thumbLoadStarted = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here and leaves the previous picture and the view as they were.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            default:
                break;
            case pickRequestCode:
                if (data != null)
                    selectedImageUri = data.getData();
                // Runs even when data is null, with selectedImageUri unchanged.
                customView.refresh();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the shape strip and brings the frame strip back; only when the shape
        // strip is hidden does it leave the screen.
        if(shapeRecycler.isShown()){
            shapeRecycler.setVisibility(View.GONE);
            galleryRecycler.setVisibility(View.VISIBLE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViewById(R.id.pip_back).setOnClickListener(clickListener);
        findViewById(R.id.pip_done).setOnClickListener(clickListener);
        findViewById(R.id.pip_gallery).setOnClickListener(clickListener);
        findViewById(R.id.pip_capture).setOnClickListener(clickListener);
        findViewById(R.id.shape).setOnClickListener(clickListener);
        shapeItems = new ArrayList<>();
        frameItems = new ArrayList<>();
        customView = (CustomView) findViewById(R.id.custom_view);
        // The picker opens before the strips are set up, and its result comes back later through
        // onActivityResult.
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickImageIntent, pickRequestCode);
        galleryRecycler = (RecyclerView) findViewById(R.id.pip_gallery_recycler);
        shapeRecycler = (RecyclerView) findViewById(R.id.gallery_shape_recycler);
        frameAdapter = new EffectAdapter(this, frameItems, this, "frame");
        shapeAdapter = new EffectAdapter(this, shapeItems, this, "shapes");
        LinearLayoutManager frameLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager shapeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shapeRecycler.setLayoutManager(shapeLayoutManager);
        galleryRecycler.setLayoutManager(frameLayoutManager);
        galleryRecycler.setAdapter(frameAdapter);
        shapeRecycler.setAdapter(shapeAdapter);
        // The thread pool lets both loaders run side by side instead of one after the other on
        // AsyncTask's default serial executor.
        new ThumbLoader(this, this, "frame",true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ThumbLoader(this, this, "shapes",true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onEffectDetailLoaded(EffectData detail) {
        effectDetail = detail;
        // The result is kept in effectDetail even when there is no view to apply it to.
        if (customView != null) {
            customView.setEffectItem(detail);
            customView.invalidate();
        }
    }

    @Override
    public void onEffectThumbLoaded(EffectData thumb, String type) {
        if (!thumbLoadStarted) {
            new EffectLoaderTask(this, thumb, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            thumbLoadStarted = true;
        }
        // Any type other than "frame" is treated as a shape.
        if(type.equals("frame")) {
            frameItems.add(thumb);
            frameAdapter.notifyDataSetChanged();
        }
        else {
            shapeItems.add(thumb);
            shapeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * These listener events need no action on this screen.
     */
    @Override
    public void onBitmapLoaded() {

    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    public void onRowItemLoaded(RowItem item) {

    }

    class GalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            switch (clickedView.getId()) {
                case R.id.pip_back: {
                    finish();
                }
                break;
                case R.id.pip_gallery: {
                    Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickImageIntent, pickRequestCode);
                }
                break;
                case R.id.pip_capture: {
                    // Both statics must be set before FinalScreen starts, because it reads them in
                    // onCreate; each field gets its own getFinalBitmap call.
                    FinalScreen.capturedBitmap = customView.getFinalBitmap();
                    FinalScreen.plainBitmap = customView.getFinalBitmap();
                    startActivity(new Intent(GalleryActivity.this, FinalScreen.class));
                }
                break;
                case R.id.pip_done: {
                    // Done behaves exactly like capture.
                    FinalScreen.capturedBitmap = customView.getFinalBitmap();
                    FinalScreen.plainBitmap = customView.getFinalBitmap();
                    startActivity(new Intent(GalleryActivity.this, FinalScreen.class));
                }
                break;
                case R.id.shape:
                    // The two strips share one place, and this swaps which of them is visible.
                    if(shapeRecycler.isShown()){
                        shapeRecycler.setVisibility(View.GONE);
                        galleryRecycler.setVisibility(View.VISIBLE);
                    }else {
                        shapeRecycler.setVisibility(View.VISIBLE);
                        galleryRecycler.setVisibility(View.GONE);
                    }
                    break;

            }
        }

    }
}

/*
 * Shows the store grid and receives results from both the catalogue loader and downloads. On
 * creation it builds a two-column grid over a list it owns, starts LoadRowItemAsync and prepares a
 * download dialog; each loaded item is appended and the grid refreshed. The first progress report
 * opens the dialog locked, the finish report turns its progress bar into an Apply button if the
 * item is on the device, and clicking it hands the item's name to CameraActivity and closes the
 * store.
 */
package fortune.selfiecam.pipselfiecamera.store;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fortune.selfiecam.pipselfiecamera.CameraActivity;
import fortune.selfiecam.pipselfiecamera.EffectData;
import fortune.selfiecam.pipselfiecamera.EffectLoadListener;
import fortune.selfiecam.pipselfiecamera.R;

import java.util.ArrayList;

public class StoreActivity extends AppCompatActivity implements EffectLoadListener,DownloadCallback{
    StoreRowItemAdapter storeRowItemAdapter;
    RecyclerView store_recycler_view;
    /**
     * The adapter holds this same list instance, so adding here is what the grid shows.
     */
    ArrayList<RowItem> rowItemArrayList;
    Dialog dialog;
    TextView progress_text;
    ProgressBar dialogProgress;
    RowItem rowItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rowItemArrayList = new ArrayList<>();
        setContentView(R.layout.activity_store);
        store_recycler_view = (RecyclerView) findViewById(R.id.store_recycler);
        store_recycler_view.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        storeRowItemAdapter = new StoreRowItemAdapter(this, rowItemArrayList, this, this);
        store_recycler_view.setAdapter(storeRowItemAdapter);
        LoadRowItemAsync loadRowItemAsync = new LoadRowItemAsync(this, this);
        // The thread pool executor lets this task run beside download tasks instead of waiting
        // behind them on the serial executor.
        loadRowItemAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //dialog works
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.download_dialog);
        dialogProgress = (ProgressBar)dialog.findViewById(R.id.progress_bar);
        progress_text = (TextView)dialog.findViewById(R.id.text_view);
        RelativeLayout adView = (RelativeLayout)dialog.findViewById(R.id.dialog_ad);
        // The progress bar doubles as the Apply button; it stays unclickable until
        // downloadCallback enables it.
        dialogProgress.setOnClickListener(new MyOnClickListener());
    }

    @Override
    public void onEffectThumbLoaded(EffectData effectData, String key) {

    }

    @Override
    public void onEffectDetailLoaded(EffectData effectData) {

    }

    @Override
    public void onBitmapLoaded() {

    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onRowItemLoaded(RowItem rowItem) {
        rowItemArrayList.add(rowItem);
        // Items arrive one per call, and each arrival rebinds the whole grid.
        storeRowItemAdapter.notifyDataSetChanged();
    }
    @Override
    public void downloadCallback(RowItem rowItem) {
        // Kept so the dialog's click handler knows which effect to apply.
        this.rowItem = rowItem;
        // Only an effect that was downloaded and unzipped is offered to apply.
        progress_text.setText(rowItem.isDownloaded() ? "Apply" : "Failed");
        dialogProgress.setClickable(rowItem.isDownloaded());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // indexOf needs the same instance that sits in the list; any other object gives -1.
        storeRowItemAdapter.notifyItemChanged(rowItemArrayList.indexOf(rowItem));
    }

    @Override
    public void progressCallback(int progress) {
        // Only the first progress update opens the dialog, and it is made non-dismissable so the
        // download cannot be hidden midway.
        if(!dialog.isShowing()) {
            dialog.show();
            dialogProgress.setClickable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        dialogProgress.setProgress(progress);
        // The raw number is shown, with no percent sign.
        progress_text.setText(progress+"");
    }
    public void startActivityCam(String path){
        // The name is passed through a static field rather than an intent, and finishing returns
        // to the activity below the store.
        CameraActivity.pendingPath = path;
        finish();
    }
    class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            // rowItem is the one set by the latest downloadCallback.
            startActivityCam(rowItem.getName());
        }
    }
}

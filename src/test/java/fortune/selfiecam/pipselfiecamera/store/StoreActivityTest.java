/*
 * Robolectric tests of the effect store against StoreServer on a free loopback port, reached
 * through the pip.store.url system property. One test downloads an effect and checks its unzipped
 * files under the app's external data folder. It then applies the effect on a paused
 * CameraActivity through the static pendingPath and reopens the store to find the row offered as
 * Try Now. Another test sends a download to a 404 and then to a zip streamed without a length. The
 * last points the list at a missing file and expects an empty store.
 */
package fortune.selfiecam.pipselfiecamera.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import fortune.selfiecam.pipselfiecamera.CameraActivity;
import fortune.selfiecam.pipselfiecamera.EffectData;
import fortune.selfiecam.pipselfiecamera.TestUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    HttpServer server;
    String address;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the served effects come from the folders under
        // stubs/store/effects.
        server = StoreServer.start(0, new File("stubs/store/effects"));
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so a later test does not inherit this test's list address.
        System.clearProperty("pip.store.url");
    }

    /**
     * Returns only when both rows are loaded and the second row's holder is bound, so row(store,
     * 1) can be used at once.
     */
    StoreActivity openStore() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        TestUtil.idleUntil(() -> store.rowItemArrayList.size() == 2
                && store.store_recycler_view.findViewHolderForAdapterPosition(1) != null);
        return store;
    }

    StoreRowItemAdapter.MyViewHolder row(StoreActivity store, int position) {
        RecyclerView.ViewHolder holder = store.store_recycler_view.findViewHolderForAdapterPosition(position);
        return (StoreRowItemAdapter.MyViewHolder) holder;
    }

    @Test
    public void aDownloadedEffectIsAppliedOnTheCamera() {
        TestUtil.addCameras();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        // The camera is ready once it has selected an effect; it is paused while the store is open
        // and resumed afterwards.
        TestUtil.idleUntil(() -> ReflectionHelpers.getField(camera.get(), "selectedEffect") != null);
        camera.pause();

        System.setProperty("pip.store.url", address + "pip.json");
        StoreActivity store = openStore();
        // The server sorts its folders by name, so circle comes before double.
        assertEquals("circle", store.rowItemArrayList.get(0).getName());
        assertEquals("double", store.rowItemArrayList.get(1).getName());
        assertEquals(120, row(store, 0).thumb.getLayoutParams().width);

        row(store, 0).downloadButton.performClick();
        // The dialog's text turns to Apply once the zip is downloaded and unpacked.
        TestUtil.idleUntil(() -> "Apply".contentEquals(store.progress_text.getText()));
        assertTrue(store.dialog.isShowing());
        File pip = new File(Environment.getExternalStorageDirectory(), "Android/data/" + store.getPackageName() + "/.pip/circle");
        for (String file : new String[]{"info.json", "mask.png", "thumb.png", "source.png"})
            assertTrue(file, new File(pip, file).isFile());

        // Apply stores the effect's name in CameraActivity.pendingPath and closes the store.
        store.dialogProgress.performClick();
        assertEquals("circle", CameraActivity.pendingPath);
        assertTrue(store.isFinishing());

        camera.resume();
        // On resume the camera loads the pending effect, and the wait polls its selected effect
        // until the downloaded one is in place.
        TestUtil.idleUntil(() -> ((EffectData) ReflectionHelpers.getField(camera.get(), "selectedEffect")).getRight() == 180);
        EffectData applied = ReflectionHelpers.getField(camera.get(), "selectedEffect");
        assertEquals(pip.getAbsolutePath(), applied.getBasePath());
        assertEquals(20, applied.getLeft(), 0);
        assertTrue(applied.isSingleCoordinate());

        // Opened again, the store offers the downloaded effect to try at once.
        StoreActivity again = openStore();
        assertEquals("Try Now", row(again, 0).textView.getText().toString());
        row(again, 0).downloadButton.performClick();
        assertEquals("circle", CameraActivity.pendingPath);
        // Its holder, bound again for a row still to download, reads Download.
        again.storeRowItemAdapter.onBindViewHolder(row(again, 0), 1);
        assertEquals("Download", row(again, 0).textView.getText().toString());
    }

    @Test
    public void aFailedDownloadIsNotOfferedAndOneWithoutALengthIsUnzipped() throws Exception {
        // HttpServer routes this more specific path here instead of to "/", and a length of 0
        // makes the reply chunked, with no Content-Length.
        server.createContext("/stream/circle.zip", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(StoreServer.zip(new File("stubs/store/effects/circle")));
            exchange.close();
        });
        System.setProperty("pip.store.url", address + "pip.json");
        StoreActivity store = openStore();
        RowItem circle = store.rowItemArrayList.get(0);

        // The server answers 404 for this path, since no effects folder is named gone/circle.
        circle.setSourcePath(address + "gone/circle.zip");
        row(store, 0).downloadButton.performClick();
        TestUtil.idleUntil(() -> store.rowItem == circle);
        assertFalse("Apply".contentEquals(store.progress_text.getText()));
        assertFalse(store.dialogProgress.isClickable());
        assertFalse(circle.isDownloaded());
        // A fresh loader must also find nothing on disk for circle.
        assertFalse(new LoadRowItemAsync(store, store).isDownloaded("circle"));

        circle.setSourcePath(address + "stream/circle.zip");
        row(store, 0).downloadButton.performClick();
        // The row switches to Try Now once the streamed zip is unpacked.
        TestUtil.idleUntil(() -> "Try Now".contentEquals(row(store, 0).textView.getText()));
        File pip = new File(Environment.getExternalStorageDirectory(), "Android/data/" + store.getPackageName() + "/.pip/circle");
        assertTrue(new File(pip, "info.json").isFile());
    }

    @Test
    public void aListAddressThatAnswersWithAnErrorLeavesTheStoreEmpty() {
        // No handler matches none.json, so the list request gets a 404.
        System.setProperty("pip.store.url", address + "none.json");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The wait ends once the loader logs under its tag, and that first entry is expected to be
        // the Volley error.
        TestUtil.idleUntil(() -> ShadowLog.getLogsForTag("LoadRowItem").size() > 0);
        assertTrue(ShadowLog.getLogsForTag("LoadRowItem").get(0).msg.startsWith("Volley Error"));
        assertEquals(0, store.rowItemArrayList.size());
        assertEquals(0, store.store_recycler_view.getAdapter().getItemCount());
    }
}

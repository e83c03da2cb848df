/*
 * Fetches one store item's zip over HTTP into a subfolder named after the item under the app's
 * external .pip folder, unpacks it into the .pip folder, and reports progress and outcome to a
 * DownloadCallback. The constructor fixes and creates the base folder. doInBackground runs
 * downloadFile and then unzip, each of which sets a flag on success, and onPostExecute reports the
 * item with isUnzip as its downloaded state. Progress and the result reach the callback through
 * onProgressUpdate and onPostExecute, which AsyncTask runs on the main thread.
 */
package fortune.selfiecam.pipselfiecamera.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadAsyncTask extends AsyncTask<Void,Integer,Void> {
    DownloadCallback downloadCallback;
    RowItem rowItem;
    Context context;
    String downloadPath = null;
    /**
     * Set by downloadFile once the bytes read reach the declared length, or, when no length is
     * declared, once the stream ends; doInBackground unzips only when it is true.
     */
    boolean isDownload = false;
    public DownloadAsyncTask(RowItem rowItem,Context context,DownloadCallback downloadCallback) {
        this.context = context;
        this.rowItem = rowItem;
        this.downloadCallback = downloadCallback;
        //set download path
       downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/"+".pip";
        File pipFolder = new File(downloadPath);
        if (!pipFolder.exists()){
            pipFolder.mkdirs();
        }
    }
    @Override
    protected Void doInBackground(Void... voids) {
        //this is the folder where the currently downloaded file will be saved.
        File subFolder = new File(downloadPath+"/"+rowItem.getName());
        if(!subFolder.exists()){
            subFolder.mkdirs();
        }
        // This is the same path downloadFile writes to, downloadPath/name/name.zip, so unzip reads
        // the file just downloaded.
        File zipFile = new File(subFolder, rowItem.getName()+".zip");
        downloadFile(rowItem.getSourcePath(),downloadPath); //download file
        //after download unzip file into the same pip folder
        if(isDownload){
            // Entries are placed relative to the .pip folder, not the item's subfolder, so the
            // archive's own paths decide where the files land.
            unzip(zipFile.getPath(), downloadPath+"/");
        }
        //a failed download takes its folder away again, so that it is not taken for an effect
        if(!isUnzip){
            // File.delete removes a folder only when it is empty, so the zip goes first, and the
            // subfolder goes only if nothing else is in it.
            zipFile.delete();
            subFolder.delete();
        }
        return null;
    }
    public void downloadFile(String link,String downloadPath) {
        URL url;
        HttpURLConnection  urlConnection= null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        int total;
        try {
            // Any exception from here on is only logged, and isDownload keeps its value, so a
            // break before the last byte leaves it false.
            url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            File file;
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                total = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
                file = new File(downloadPath+"/"+rowItem.getName());
            } else {
                total = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
                file = new File(downloadPath+"/"+rowItem.getName());
            }
            if(!file.exists()){
                file.mkdirs();
            }
            outputStream = new FileOutputStream(downloadPath+"/"+rowItem.getName()+"/"+rowItem.getName()+".zip");
            byte buffer[] = new byte[4096];
            long downloadBytes = 0;
            int progress;
            while (true) {
                progress=inputStream.read(buffer);
                if (progress != -1) {
                    if (isCancelled()) {
                        inputStream.close();
                    }
                    downloadBytes += progress;
                    if (total > 0) {
                        // downloadBytes is a long, so the multiply cannot overflow; for example,
                        // 4096 of 8192 bytes gives 50.
                        int percentage = (int) ((downloadBytes * 100) / total);
                        publishProgress(percentage);
                    }
                    outputStream.write(buffer, 0, progress);
                    if(downloadBytes == total){
                        isDownload = true;
                    }
                } else {
                    //without a length the download is whole when the stream ends
                    if(total < 0){
                        isDownload = true;
                    }
                    break;
                }
            }

        } catch (Exception e) {
            Log.d("Tag","Exp"+e.getMessage());
        } finally {
            // closing streams

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.d("Tag","Exp"+e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection !=null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The item counts as downloaded only if unzip finished every entry, so a complete download
        // whose archive fails to unpack is reported as not downloaded.
        rowItem.setDownloaded(isUnzip);
        downloadCallback.downloadCallback(rowItem);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        downloadCallback.progressCallback(values[0]);
    }
    /**
     * Set only after the last entry is written and the archive is closed; doInBackground and
     * onPostExecute both read it.
     */
    boolean isUnzip = false;
    public void unzip(String zipFile,String location) {
        int size;
        int BUFFER_SIZE = 1024;
        ZipInputStream zin = null;
        BufferedOutputStream bufout = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zipFile));
            BufferedInputStream bufin = new BufferedInputStream(zin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());
                if (ze.isDirectory()) {
                    _dirChecker(ze.getName(), location);
                } else {
                    File outFile = _entryFile(ze.getName(), location);
                    if (outFile == null) {
                        Log.w("Decompress", "Skipping " + ze.getName());
                        continue;
                    }
                    // Names that resolve outside location are skipped above. Parent folders are
                    // not made here, so a file whose folder neither exists nor came as an earlier
                    // directory entry makes this throw, which ends the unpacking with isUnzip
                    // false.
                    FileOutputStream fout = new FileOutputStream(outFile);
                    bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((size = bufin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bufout.write(buffer, 0, size);
                    }
                    bufout.close();
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
            isUnzip = true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            try {
                if (bufout != null)
                    bufout.close();
                if (zin != null)
                    zin.close();
            } catch (IOException closeError) {
                Log.e("Decompress", "close", closeError);
            }
        }
    }

    /**
     * Resolves name against location and returns it only if the canonical result is location
     * itself or lies under it; otherwise it returns null. location must end with a separator, as
     * unzip's caller gives it. For example, with location /s/.pip/, a/mask.png resolves to
     * /s/.pip/a/mask.png and is kept, while ../x resolves to /s/x and is refused. An I/O failure
     * while resolving also gives null.
     */
    private File _entryFile(String name, String location) {
        try {
            String base = new File(location).getCanonicalPath();
            File f = new File(location + name).getCanonicalFile();
            String path = f.getPath();
            // The separator is appended before the prefix test, so a sibling such as .pip2 does
            // not pass as lying under .pip.
            if (path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            Log.e("Decompress", "path", e);
        }
        return null;
    }

    private void _dirChecker(String name, String location) {
        File f = _entryFile(name, location);
        if (f == null) {
            Log.w("Decompress", "Skipping " + name);
            return;
        }
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}

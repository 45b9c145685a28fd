/*
 * Downloads a batch of playlist media items to an external-storage folder in the background and
 * reports the outcome on the UI thread. doInBackground walks the items in order. It fetches each
 * video or image that has no stored path record or whose file is missing, writes it under its
 * GUID, and records new paths in the local database. Progress is packed into one int per publish
 * and unpacked in onProgressUpdate for the updateUI callback. The uiUpdate and myresult fields
 * must be set before execute, because progress and completion are delivered only through them.
 */
package com.telvanix.signage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadingTask extends AsyncTask<MediaDetails, Integer, String> {

    private Context context;
    private TextView loadingLabel;
    File mediaFolder = null;
    /**
     * Shared between doInBackground and onPostExecute: it holds the last item's target file. The
     * catch block resets it to null, so the completion check can tell an exception apart from a
     * normal end.
     */
    File outputFile = null;
    updateUI uiUpdate;
    onResult myresult;
    private static final String TAG = "Download Task";

    DownloadingTask(Context context, TextView loadingLabel) {
        this.context = context;
        this.loadingLabel = loadingLabel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d("Label Debug:", "Downlaod Progress Update");

        // packed value: bits 24-31 total files, bits 16-23 current file, bits 0-15 percent
        int progress = values[0] & 65535;
        // Worked example: the packed value (3 << 24) | (2 << 16) | 50 decodes to 50 percent, file
        // 2 of 3.
        int total_files  = (values[0] & 0xFF000000) >> 24;
        int current_file = (values[0] & 0x00FF0000) >> 16;

        // onProgressUpdate runs on the UI thread, so the receiver can update views directly.
        uiUpdate.update(progress,current_file,total_files);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        try {


            // Failure is reported only when outputFile is null and the result is not Success. An
            // exception in doInBackground meets both conditions. A batch with no video or image
            // items keeps outputFile null but returns Success, so it counts as a success.
            if ((outputFile == null) && (!result.equalsIgnoreCase("Success"))) {
               myresult.onFailed();
            } else {
                myresult.onSuccess();
            }
        } catch (Exception e) {
           e.printStackTrace();
            myresult.onFailed();
            Handler mainHandler = new Handler();
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                }
            };
            mainHandler.postDelayed(myRunnable, 3000);
        }
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(MediaDetails... params) {

        try {
            if (params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    MediaDetails item = params[i];

                    // Only video and image items are handled; any other media type is passed over
                    // with no file or database change.
                    if ((item.getMediaType().equalsIgnoreCase("video")) || (item.getMediaType().equalsIgnoreCase("image"))) {
                        // The stored record, looked up by GUID, decides below whether the file is
                        // fetched again.
                        MediaDetails dbitem = DatabaseServiceLocal.getInstance(context).retrivePathInfo(item.getGUID());
                        if (new CheckForSDCard().isSDCardPresent()) {

                            mediaFolder = new File(
                                    Environment.getExternalStorageDirectory() + "/"
                                            + "Signage");
                        } else
                            Toast.makeText(context, "Oops!! There is no SD Card.", Toast.LENGTH_SHORT).show();

                        // mkdir creates only the Signage folder itself, so the storage root above
                        // it must already exist.
                        if (!mediaFolder.exists()) {
                            mediaFolder.mkdir();
                            Log.e(TAG, "Directory Created.");
                        }

                        // The GUID becomes the file name, so the same item always maps to the same
                        // file; a video with GUID abc is written to Signage/abc.mp4.
                        if (item.getMediaType().equalsIgnoreCase("video"))
                            outputFile = new File(mediaFolder, item.getGUID() + ".mp4");
                        else if (item.getMediaType().equalsIgnoreCase("image"))
                            outputFile = new File(mediaFolder, item.getGUID() + ".png");
                        else
                            outputFile = new File(mediaFolder, item.getGUID());

                        // An item is fetched only when it has no stored record or its file is
                        // gone, and the device is online. An item with both a record and a file is
                        // skipped without a network call. When offline, items are skipped and the
                        // batch can still end in Success.
                        if ((dbitem == null || (!outputFile.exists())) && Utils.hasInternetConnection(context)){
                            if (!outputFile.exists()) {
                                outputFile.createNewFile();
                                Log.e(TAG, "File Created");
                            }

                            String path =  outputFile.getAbsolutePath();
                            Log.e(TAG, path);
                            URL url = new URL(item.getContent());
                            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                            uc.setRequestMethod("GET");
                            uc.connect();

                            // Any status other than 200 ends the whole batch: the throw reaches
                            // the outer catch, so later items are not processed in this run.
                            if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                Log.e(TAG, "Server returned HTTP " + uc.getResponseCode() + " "
                                        + uc.getResponseMessage());
                                // No file is kept for an error answer, so the item is fetched again.
                                outputFile.delete();
                                throw new IOException("Server returned HTTP " + uc.getResponseCode());
                            }

                            // download the file
                            FileOutputStream fos = new FileOutputStream(outputFile);
                            InputStream is = uc.getInputStream();
                            // getContentLength gives -1 when the server sends no length, and the
                            // percent calculation below checks for that.
                            int filelength = uc.getContentLength();

                            byte data[] = new byte[1024];
                            int len = 0;
                            long totel = 0;
                            int counter = 0;
                            while ((len = is.read(data)) != -1) {
                                fos.write(data, 0, len);
                                totel += len;
                                // Example: 512000 of 1024000 bytes gives 50. With 3 items and i =
                                // 1, the packed value is (3 << 24) | (2 << 16) | 50.
                                // Without a content length (-1) the percent stays 0.
                                int progress = filelength > 0 ? (int) ((totel * 100) / filelength) & 65535 : 0;
                                progress |= params.length << 24;
                                progress |= (i + 1) << 16;
                                // Progress is published on every 1000th read. Each read returns at
                                // most 1024 bytes, so a file that finishes within 1000 reads sends
                                // no update at all.
                                counter++;
                                if (counter % 1000 == 0)
                                    publishProgress(progress);
                            }

                            // When a record already existed and only the file was missing, the
                            // file is rewritten at the same path and the record is left as it was.
                            if(dbitem == null) {
                                MediaDetails pathInfo = new MediaDetails();
                                pathInfo.setContent(outputFile.getAbsolutePath());
                                pathInfo.setMediaType(item.getMediaType());
                                pathInfo.setPlaylistContentDetailID(item.getPlaylistContentDetailID());
                                pathInfo.setGUID(item.getGUID());
                                DatabaseServiceLocal.getInstance(context).insertVideoPathInfo(pathInfo);
                            }
                            fos.close();

                            is.close();
                            uc.disconnect();
                        }
                    }

                }
                // Success means each item was either handled or skipped; it does not mean any file
                // was downloaded.
                return "Success";
            } else {
                return "Error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing outputFile here is what makes onPostExecute report failure.
            outputFile = null;
            Log.e(TAG, "Download Error Exception " + e.getMessage());
        }

        return "Error";

    }
}

/*
 * Fetches this device's playlist from the server, stores the accepted media entries in the local
 * database, then starts a DownloadingTask to fetch their files. doInBackground runs the HTTP call
 * and the JSON parsing, then passes a status word to onPostExecute, which calls showData on the UI
 * thread. Download progress comes back through update, which broadcasts it and forwards it to the
 * Onresult callback. Onresult is assigned by the caller and must be set before execute, because
 * the empty-list path and every progress update call it.
 */
package com.telvanix.signage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayDataTask extends AsyncTask<Void, Void, String> implements updateUI {
    private final String mDeviceId;
    private Handler uihandle;
    onResult Onresult;

    private TextView loadingText;
    private DatabaseServiceLocal database;
    private Context context;

    PlayDataTask(String deviceId, Context context,
                 TextView loadingText,
                 Handler handler) {
        mDeviceId = deviceId;
        this.context = context;
        this.loadingText = loadingText;
        this.database =  DatabaseServiceLocal.getInstance(context);
        this.uihandle = handler;
    }

    /**
     * Receives values already unpacked by DownloadingTask.onProgressUpdate, so it runs on the UI
     * thread. The same three numbers go out as the progress, current and total extras of a
     * some.action broadcast before being forwarded to Onresult.
     */
    @Override
    public void update(int progress, int current_file, int total_files) {
        Log.d("Label Debug:", "In Update funciton-PlayData Task");

        Intent prog = new Intent("some.action");
        prog.putExtra("progress",progress);
        prog.putExtra("current",current_file);
        prog.putExtra("total",total_files);
        context.sendBroadcast(prog);
        Onresult.updateUI(progress,current_file,total_files);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The response is either the first line of the server body or a status word; checkStatus
        // turns it into the result handed to onPostExecute.
        String dataStringResponse = CheckDataExistFromServer();

        return checkStatus(dataStringResponse);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final String success) {

        // The status string returned by showData is not used here.
        showData(success);


    }

    public String showData(String dataStringResponse) {
        try {
            // Success starts the downloads and NoInternetConn does nothing. Empty, Failure or any
            // other value calls onEmptyList.
            if (dataStringResponse.equalsIgnoreCase("Success")) {
                // The list is read back from the database rather than taken from the parsed
                // entries, so the downloads follow the stored rows.
                ArrayList<MediaDetails> list = database.retriveDocInfo();
                if(list.size()>0) {
                    DownloadingTask task = new DownloadingTask(context, null);
                    task.uiUpdate = this;
                    MediaDetails[] VideoArray = list.toArray(new MediaDetails[list.size()]);
                    // The completion callback is set only when the context is a TempActivity,
                    // which must implement onResult for the cast to pass.
                    if(context instanceof  TempActivity)
                        task.myresult = (onResult) context;
                    synchronized (task) {
                        task.execute(VideoArray);
                    }
                }else {
                    Onresult.onEmptyList();
                }
            } else if (dataStringResponse.equalsIgnoreCase("NoInternetConn")) {

            } else {
                Onresult.onEmptyList();
                dataStringResponse="Fail";
            }
        } catch (Exception e) {
            dataStringResponse="Fail";
            e.printStackTrace();
        }

        return dataStringResponse;
    }



    /**
     * Maps the raw response to a status word. NoInternetConn passes through unchanged. Any other
     * text must parse as a JSON array, so an error string such as myFail:500 fails to parse and
     * gives Failure.
     */
    public  String checkStatus(String storeResponse){

       if (!storeResponse.equalsIgnoreCase("NoInternetConn")) {
           try {
               ArrayList<MediaDetails> VideoList = new ArrayList<MediaDetails>();
               JSONArray jArray = new JSONArray(storeResponse);


               if (jArray != null && jArray.length() > 0) {
                   for (int i = 0; i < jArray.length(); i++) {
                       MediaDetails item = new MediaDetails();

                       String extension = getStringFromJsonObject(jArray, "extension", i);
                       // Entries are kept only for these eight extensions, compared ignoring case.
                       // An entry with extension gif, or with no extension (read as an empty
                       // string), is dropped.
                       if (extension.equalsIgnoreCase("mp4") ||
                               extension.equalsIgnoreCase("avi") ||
                               extension.equalsIgnoreCase("jpg") ||
                               extension.equalsIgnoreCase("png") ||
                               extension.equalsIgnoreCase("jpeg") ||
                               extension.equalsIgnoreCase("wmv") ||
                               extension.equalsIgnoreCase("m4v") ||
                               extension.equalsIgnoreCase("mpeg")) {

                           item.setPlaylistContentDetailID(getStringFromJsonObject(jArray, "id", i));
                           item.setContent(getStringFromJsonObject(jArray, "location", i));
                           item.setMediaType(getStringFromJsonObject(jArray, "type", i));
                           item.setName(getStringFromJsonObject(jArray, "name", i));
                           item.setCreatedAt(getStringFromJsonObject(jArray, "created_at", i));
                           item.setUpdatedAt(getStringFromJsonObject(jArray, "updated_at", i));
                           item.setDateFrom(getStringFromJsonObject(jArray, "start_time", i));
                           item.setDateTo(getStringFromJsonObject(jArray, "end_time", i));
                           item.setLength(getStringFromJsonObject(jArray, "length", i));
                           item.setSlideOrder(getStringFromJsonObject(jArray, "position", i));
                           item.setExtension(getStringFromJsonObject(jArray, "extension", i));
                           item.setDuration(getStringFromJsonObject(jArray, "duration_seconds", i));
                           // The GUID is derived from the location, the same URL stored as
                           // Content, so a given file location always yields the same GUID.
                           item.setGUID(Utils.urlToFileName(getStringFromJsonObject(jArray, "location", i)));
                           VideoList.add(item);
                       }
                   }

                   if (database == null) {
                       database =  DatabaseServiceLocal.getInstance(context);
                   }
                   // The list is stored and Success returned even when the filter dropped every
                   // entry; only an array with no elements gives Empty.
                   database.insertDocInfo(VideoList);
                   return "Success";
               }else {
                   return "Empty";

               }
           } catch (Exception e) {
               e.printStackTrace();
               return "Failure";
           }
       }
       return storeResponse;
    }

    /**
     * Returns an empty string when the index is out of range, the key is missing or the lookup
     * throws, so callers never receive null.
     */
    public String getStringFromJsonObject(JSONArray jo, String cellName, int index) {
        String string = "";
        try {
            string = jo.getJSONObject(index).getString(cellName);
            if (string == null) {
                string = "";
            }
        } catch (Exception err) {
            string = "";
        }
        return string;
    }
    /**
     * Returns 0 when the key is missing or its text is not a whole number; "12" gives 12 and
     * "12.5" gives 0.
     */
    public int getIntFromJsonObject(JSONObject jo, String cellName) {
        int retVal = 0;
        try {
            String value = jo.getString(cellName);
            retVal= Integer.parseInt(value);
        } catch (Exception err) {
        }
        return retVal;
    }

    public String CheckDataExistFromServer() {

        String myResult = "";
        // Offline devices skip the request and return NoInternetConn, which checkStatus and
        // showData pass over without touching the database.
        if (Utils.hasInternetConnection(context)) {


            try {

                String dataurl="";

                // A saved TenantUrl base replaces the built-in one. Either way the device id is
                // appended, so a base B and id 42 give B/api/device/playlist/42.
                String base = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("TenantUrl", "");

                if(!"".equals(base))
                {
                    dataurl= base+ "/api/device/playlist/";

                }else{

                    dataurl= "http://signage.example/api/device/playlist/";
                }


                URL url = new URL(dataurl + mDeviceId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // A connection waits up to 2 seconds and each read up to 5 seconds; a timeout
                // lands in the catch and becomes an Exception: status.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(2000);
                conn.setRequestMethod("GET");

                conn.setDoInput(true);

                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.connect();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // only the first line of the response is read
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line="";
                    // Because the loop stops after one line, a body split over several lines is
                    // cut off. checkStatus then reports Failure unless the first line alone is a
                    // valid array.
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    myResult = sb.toString();



                } else {
                    // A non-200 code becomes myFail: plus the code, for example myFail:404, which
                    // checkStatus then maps to Failure.
                    myResult = new String("myFail:" + responseCode);
                }
            } catch (Exception e) {
                myResult = new String("Exception:" + e.getMessage());
            }

        } else {
            myResult = new String("NoInternetConn");
        }


        return myResult;
    }
}

/*
 * Loading screen shown while the playlist is fetched: it applies the saved orientation, shows the
 * player code, and starts PlayDataTask with the stored DeviceId, taking results through the
 * onResult callbacks. Success opens PlayerActivityFragment. Failure replays the media list cached
 * in DatabaseServiceLocal through DownloadingTask. An empty playlist shows a notice and schedules
 * a fresh PlayDataTask 20 seconds later on the shared handler. Download progress reaches the label
 * through MyReceiver, a receiver for "some.action" registered in onCreate and unregistered in
 * onDestroy, where any pending retry is also dropped.
 */
package com.telvanix.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TempActivity extends AppCompatActivity implements onResult {

    TextView loadingLabel;
    DatabaseServiceLocal database;
    /**
     * Shared main-thread Handler passed to PlayDataTask and used for the empty-list retry;
     * onDestroy removes the retry from it.
     */
    Handler handler;
    private MyReceiver receiver;
    PlayDataTask task;
    Runnable UIupdate;
    /**
     * Built once on the first empty result and reused, so onDestroy can cancel the pending post
     * with removeCallbacks, which matches by identity.
     */
    Runnable taskWhenEmptyList;
    Handler viewHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The value is matched case-insensitively: "RPortrait" gives reverse portrait, "Portrait"
        // gives portrait, and any other value, including the "Landscape" default, gives landscape.
        String orient = sharedPreferences.getString("Orientation", "Landscape");
        if (orient.equalsIgnoreCase("RPortrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (orient.equalsIgnoreCase("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_temp);
        loadingLabel = findViewById(R.id.loadingLabel);
        Button setup = findViewById(R.id.button);
        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setup button opens the system Settings screen.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        database =  DatabaseServiceLocal.getInstance(this);
        handler = new Handler();

        // The player code shows "0000" when none is stored; the device id falls back to "00" here
        // but to "" in the empty-list retry.
        String playercode = PreferenceManager.getDefaultSharedPreferences(this).getString("PlayerCode", "0000");
        TextView code = findViewById(R.id.playercode);
        code.setText(playercode);
        String deviceid = PreferenceManager.getDefaultSharedPreferences(this).getString("DeviceId", "00");
        loadingLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("Label Debug:","Text Chnaged event!!!!!");
            }
        });
        // The receiver gets a Handler made here on the main thread and posts its label updates
        // through it.
        receiver = new MyReceiver(new Handler(),findViewById(R.id.templayout),
                findViewById(R.id.loadingLabel));
        registerReceiver(receiver, new IntentFilter("some.action"));
        // PlayDataTask gets the shared handler and reports back through Onresult to this
        // activity's onResult methods.
        task= new PlayDataTask(deviceid,this,null,handler);
        task.Onresult = this;
        task.execute();


    }

    private void downloadStoredList(TextView loadingLebel) {
        ArrayList<MediaDetails> listData = database.retriveDocInfo();
        TextView loadingLabel = findViewById(R.id.loadingLabel);
        // Nothing starts when the cached list is null or empty, so a failure with no cache leaves
        // only the toast.
        if (listData != null && listData.size() > 0) {
            DownloadingTask task = new DownloadingTask(this, loadingLabel);
            // DownloadingTask reports through this activity too, so its outcome also lands in
            // onSuccess or onFailed.
            task.myresult = this;
            // The list becomes an array for execute's varargs parameter; three cached items give a
            // three-element array.
            MediaDetails[] VideoArray = listData.toArray(new MediaDetails[listData.size()]);
            synchronized (task) {
                task.execute(VideoArray);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }






    @Override
    public void updateUI(final int progress, final int current_file, final int total_files) {
        TextView view = findViewById(R.id.loadingLabel);
        // Only logs; the visible progress text is set by MyReceiver from broadcasts.
        Log.d("Label Debug:","In Update Ui funcitons");

    }

    @Override
    public void onFailed() {

        // Looks the label up if the field is still unset before handing it on.
        if(loadingLabel==null){
            loadingLabel = findViewById(R.id.loadingLabel);
        }
        downloadStoredList(loadingLabel);
        Toast.makeText(this, "Download Task Failed ", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSuccess() {
        // A successful fetch or download opens the player and closes this screen.
        Intent intent = new Intent(this,PlayerActivityFragment.class);
        startActivity(intent);
        finish();

    }

    @Override
    public void onEmptyList() {
        Toast.makeText(this, "Playlist Empty", Toast.LENGTH_SHORT).show();
        if(loadingLabel==null){
            loadingLabel = findViewById(R.id.loadingLabel);
            }
        loadingLabel.setText("No Data Available");
        if(taskWhenEmptyList==null) {
            taskWhenEmptyList = new Runnable() {
                @Override
                public void run() {
                    // Each retry builds a new PlayDataTask, reading DeviceId from preferences with
                    // "" as the fallback.
                    task = new PlayDataTask(PreferenceManager.getDefaultSharedPreferences(TempActivity.this)
                            .getString("DeviceId", ""),TempActivity.this ,null, handler);
                    task.Onresult = TempActivity.this;
                    task.execute();
                }
            };
        }
        if(handler==null)
        {

            handler = new Handler();
        }
        // After 20000 ms (20 s) the retry runs; each further empty result posts the same runnable
        // again, so retries repeat every 20 seconds while the list stays empty.
        handler.postDelayed(taskWhenEmptyList,20000);
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, then drops any retry still waiting on
        // the handler.
        unregisterReceiver(receiver);
        handler.removeCallbacks(taskWhenEmptyList);
        super.onDestroy();
    }


    /**
     * Static, so it holds no implicit reference to the activity; it reaches the screen only
     * through the handler, layout and label passed in.
     */
    public static class MyReceiver extends BroadcastReceiver {
        private final Handler handler;
        private TextView label;
        private View layout;

        public MyReceiver(Handler handler,View layout,TextView label) {
            this.handler = handler;
            this.layout = layout;
            this.label = label;
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Missing extras read as 0; current 2, total 5 and progress 40 give
                    // "Downloading Files  2/5 (40 %)".
                    label.setText("Downloading Files  " + intent.getIntExtra("current", 0) + "/" + intent.getIntExtra("total", 0) + " (" + intent.getIntExtra("progress", 0) + " %)");
                    label.invalidate();
                }
            });

        }
    }




}

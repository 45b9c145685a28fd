/*
 * Startup screen that makes the window full screen, landscape and always on, then asks 1.5 seconds
 * later for storage, phone state and boot permissions through RequestPermissionHandler. Once
 * permission is settled, afterPermission fixes a DeviceId in default preferences and runs
 * CheckPlayerExist, whose ShowSlideData callbacks pick the next screen. If isDeviceRegisterd
 * reports false and cached media exist, PlayerActivityFragment opens; if it reports true, or data
 * exists, TempActivity opens; otherwise SecondActivity opens, after AddNewPlayerTask starts when
 * no PlayerCode is stored. A denied request loops back into asking, and a false registration with
 * no cache retries every 10 seconds.
 */
package com.telvanix.signage;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class Splash extends AppCompatActivity implements ShowSlideData {
    /**
     * Request code for the direct request in mayRequestPhoneState; askForPermissions passes 123 to
     * the handler instead.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Created in onCreate before anything is posted, and used again in onRequestPermissionsResult,
     * so the request and its result go through this one instance.
     */
    private RequestPermissionHandler mRequestPermissionHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView, so the layout is set only
        // afterwards, inside the try below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mRequestPermissionHandler = new RequestPermissionHandler();
                try {
            setContentView(R.layout.activity_splash);
                    // The Handler is created on the main thread, so the runnable runs there; the
                    // 1500 ms delay keeps the splash layout on screen before any permission dialog
                    // appears.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            askForPermissions();
                        }
                    }, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean mayRequestPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only
            // when all three are granted; one denial makes it -1 and triggers the request.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            requestPermissions(new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED,
                    Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_READ_PHONE_STATE);
                // false means the answer arrives later through onRequestPermissionsResult under
                // request code 1.
                return false;
            }
        }
        return true;
    }
    public static String getUIDofDevice() {
        // nextInt(31) yields 0 to 30, so randomNum runs from 10 to 40.
        int randomNum = new Random().nextInt(31) + 10;
        String m_szDevIDShort = "3" + randomNum +(Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10);

         String m_szDevIDShortBase64 = new String( Base64.encode( m_szDevIDShort.getBytes(), Base64.DEFAULT) );
        // the returned id is a random UUID; the pseudo id above is not used
        String   m_szUniqueID  = UUID.randomUUID().toString();
        return m_szUniqueID;
    }
    public  void askForPermissions() {
                // The listener only shows toasts; the flow moves on either from the returned
                // status below or from onRequestPermissionsResult.
                final boolean status = mRequestPermissionHandler.requestPermission(this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.READ_PHONE_STATE, }, 123, new RequestPermissionHandler.RequestPermissionListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(Splash.this, "Permissions Granted", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed() {
                        Toast.makeText(Splash.this, "Permissions Request Failed", Toast.LENGTH_SHORT).show();
                    }
                });
                // When the handler returns false, start-up continues at once as though permission
                // were granted, without waiting for a dialog result.
                if(!status){
                    afterPermission(true);
                }


    }

    /**
     * Called with true to continue start-up and with false to warn and ask again, which repeats
     * until the handler reports success.
     */
    public void afterPermission(boolean status){
        if(status){
            // A new UUID is made on every call; when a DeviceId is already stored, the else branch
            // replaces it with the stored value.
            String DeviceId = getUIDofDevice();
             SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String did = pref.getString("DeviceId","");
            if(did=="") {
               // commit writes synchronously, so the id is in preferences before later callbacks
               // such as unauthorizedAccess read DeviceId back.
               pref.edit().putString("DeviceId", DeviceId).commit();
            }
            else {
                DeviceId = did;
            }
            // CheckPlayerExist reports back through this activity's ShowSlideData methods, which
            // decide the next screen.
            CheckPlayerExist task= new CheckPlayerExist(DeviceId,this);
            task.mShowSlideData= this;
            task.execute();
        }
        else{
            Toast.makeText(this, "Please Grant Permissions", Toast.LENGTH_SHORT).show();
            askForPermissions();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler turns the raw grant results into one boolean, which decides whether start-up
        // continues or permissions are requested again.
        final boolean status = mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        afterPermission(status);

    }

    /**
     * Part of ShowSlideData; the splash screen takes no slide data, so this is left empty.
     */
    @Override
    public void SlideData(ArrayList<MediaDetails> mediaDetails) {

    }

    @Override
    public void isDeviceRegisterd(boolean is) {
        // On false, the player is launched only if the local database already holds media, so
        // playback runs from cache.
        if(!is){
            Toast.makeText(this, "Device is not Connected to Internet", Toast.LENGTH_SHORT).show();
            DatabaseServiceLocal database = DatabaseServiceLocal.getInstance(this);
            ArrayList<MediaDetails> listData  = database.retriveDocInfo();
            if(listData.size() > 0){
                Intent intent = new Intent(this,PlayerActivityFragment.class);
                startActivity(intent);
                finish();
            }
            else{
                // With no cache, the registration check reruns after 10000 ms (10 s); each retry
                // makes another device id call and another CheckPlayerExist task.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        afterPermission(true);
                    }
                },10000);
            }
        }else{
            // A registered device goes to TempActivity, which fetches the playlist.
            Intent intent = new Intent(this,TempActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void unauthorizedAccess(boolean is) {
        // The flag is ignored; the handling matches the false branch of isDataExist.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String playerc = pref.getString("PlayerCode","");
        String deviceid = pref.getString("DeviceId","");
        if(playerc=="" ) {
            // A new player is added only when no PlayerCode is stored, passing DeviceId and the
            // SDK level as a string, such as "28".
            AddNewPlayerTask task = new AddNewPlayerTask(deviceid, String.valueOf(Build.VERSION.SDK_INT),this,null);
            task.showSlideData = this;
            task.execute();
        }
        // SecondActivity starts right away, without waiting for AddNewPlayerTask to finish, and
        // this activity finishes.
        Intent intent = new Intent(this, SecondActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void isDataExist(boolean d) {
        if(d){
            Intent intent = new Intent(this, TempActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP reuses a TempActivity already on top of the task instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
        else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String playerc = pref.getString("PlayerCode","");
            String deviceid = pref.getString("DeviceId","");
            if(playerc=="" ) {
                AddNewPlayerTask task = new AddNewPlayerTask(deviceid, String.valueOf(Build.VERSION.SDK_INT),this,null);
                task.showSlideData = this;
                task.execute();
            }
            Intent intent = new Intent(this, SecondActivity.class);
            startActivity(intent);
            finish();

        }

    }

    @Override
    public void firstRegisteration(boolean is) {
        // The flag is ignored; every first registration result leads to SecondActivity.
        Intent intent = new Intent(this, SecondActivity.class);
        startActivity(intent);
        finish();
    }



}

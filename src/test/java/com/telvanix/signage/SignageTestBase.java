/*
 * Before each test it resets the database singleton, starts a SignageService serving the stubs
 * folder, routes HTTP to it, mounts storage and connects the network; afterwards it stops the
 * service. The static helpers move main-thread time, wait on background work, follow started
 * activities, and build entries and local-copy records the way the app stores them.
 */
package com.telvanix.signage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.Device;
import stubs.SignageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh signage service stand-in, a mounted device and an empty database. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignageTestBase {

    SignageService service;
    SharedPreferences prefs;

    @Before
    public void startDevice() throws IOException {
        // Clearing both static fields makes getInstance build a new database for this test's
        // application, instead of handing back one from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseServiceLocal.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseServiceLocal.class, "dbhelper", null);
        service = SignageService.start(0, new File("stubs"));
        // The proxy is set before anything can send a request.
        Device.useService(service);
        Device.mountStorage();
        // Connected by default; offline tests call connect(false) themselves.
        Device.connect(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main thread for up to 10 s of real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms make up the 10 s. Each round first runs the main-thread tasks
        // already due, then sleeps so background threads can move on.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock and runs whatever falls due, with no real waiting, so
        // background work is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the next activity that the app starts and checks its type. */
    static Intent nextActivity(Class<? extends Activity> type) {
        // An array, so the lambda can hand back the intent.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the permission dialog's intent names no component of the app
            while (next[0] != null && next[0].getComponent() == null)
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        // The intent is returned so the caller can build the activity from it.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Binds the device id to the service's free player, as the operator's registration does. */
    static void bind(String deviceId) throws IOException {
        // The request goes through the proxy set by useService, so it reaches the local service
        // whatever the URL's host.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "http://api.signage-service.example/device/assign").openConnection();
        conn.setDoOutput(true);
        // A plain form body: device_id= followed by the id as given.
        conn.getOutputStream().write(("device_id=" + deviceId).getBytes());
        assertEquals(200, conn.getResponseCode());
    }

    /** Records copy as the entry's local file, as a finished download does. */
    static void recordLocalCopy(MediaDetails item, File copy) {
        MediaDetails path = new MediaDetails();
        path.setContent(copy.getAbsolutePath());
        path.setMediaType(item.getMediaType());
        // The copy's file name serves as its PlaylistContentDetailID. The GUID is the key
        // retrivePathInfo finds the record by.
        path.setPlaylistContentDetailID(copy.getName());
        path.setGUID(item.getGUID());
        DatabaseServiceLocal.getInstance(RuntimeEnvironment.getApplication()).insertVideoPathInfo(path);
    }

    static MediaDetails entry(String type, String file, String duration) {
        MediaDetails item = new MediaDetails();
        item.setMediaType(type);
        item.setContent("http://tenant-a.signage.example/media/" + file);
        item.setDuration(duration);
        // The GUID is derived from the URL, so entry("image", "welcome.png", "5") gets welcome.
        item.setGUID(Utils.urlToFileName(item.getContent()));
        return item;
    }
}

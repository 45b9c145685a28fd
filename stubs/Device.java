/*
 * Stand-in for the Android device and its user, with Robolectric as the app's host. It does only
 * what they would: the network connected, external storage mounted, the permission dialog
 * answered, a video that is set reported prepared, the app closed and started again, and the
 * device's clock left to run.
 *
 * Its start() runs the app from Splash, the launcher activity, against the signage service
 * stand-in, and prints each screen as it comes up: the activity, the texts it shows, its toasts,
 * and each image or video that is played. With -Drelaunch the user starts the app again after
 * that many seconds.
 *   mvn -q test -Dtest=Device -Dseconds=40 -Drelaunch=10
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telvanix.signage.R;
import com.telvanix.signage.Splash;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** Points the JVM's HTTP proxy at the signage service stand-in. */
    public static void useService(SignageService service) {
        // Every plain-HTTP request from the JVM then goes to this port whatever its host, whereas
        // a device reaches each host itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    public static void connect(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Answers the activity's open permission request, if it has one; false when it has none. */
    public static boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered)
            return false;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        // All requested permissions get one and the same answer, while on a device the user can
        // allow some and deny others.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The answer comes back the system's way, which also ends the request.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        return true;
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** What the media player reports once a set video is ready: prepared. */
    public static void reportPrepared(VideoView videoView) {
        // A new MediaPlayer reaches the listener here, whereas VideoView on a device passes the
        // player that holds the video.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /**
     * Lets the device's clock run for the given time, in step with the real one, calling observer
     * after each task of the main thread.
     */
    private static void run(long millis, Runnable observer) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            while (!looper.isIdle()) {
                looper.runOneTask();
                observer.run();
            }
            observer.run();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private String shownScreen = "", shownMedia = "";
    private Fragment shownFragment;
    private int toasts;
    private long started;

    @Test
    public void start() throws Exception {
        SignageService service = SignageService.start(0, new File("stubs"));
        try {
            useService(service);
            connect(true);
            mountStorage();
            long seconds = Long.getLong("seconds", 40);
            long relaunch = Math.min(Long.getLong("relaunch", 0), seconds);
            System.out.println("Device on; signage service stand-in on port " + service.port()
                    + "; running " + seconds + " s of device time");
            started = SystemClock.uptimeMillis();
            screens.add(Robolectric.buildActivity(Splash.class).setup());
            if (relaunch > 0) {
                run(relaunch * 1000, this::step);
                relaunch();
            }
            run((seconds - relaunch) * 1000, this::step);
        } finally {
            service.stop();
        }
    }

    /** The user closes the app and starts it again from the launcher. */
    private void relaunch() {
        screens.get(screens.size() - 1).pause().stop();
        for (ActivityController<? extends Activity> screen : screens)
            screen.destroy();
        screens.clear();
        print("app closed and started again");
        screens.add(Robolectric.buildActivity(Splash.class).setup());
    }

    private void step() {
        Application app = RuntimeEnvironment.getApplication();
        Activity current = screens.get(screens.size() - 1).get();
        if (answerPermissions(current, true))
            print("permission dialog answered Allow");
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null)
                continue; // the permission dialog, answered above
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> last = screens.get(screens.size() - 1);
                last.pause().stop();
                if (last.get().isFinishing())
                    screens.remove(last.destroy());
                screens.add(Robolectric.buildActivity(type, next).setup());
                current = screens.get(screens.size() - 1).get();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            print("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        String screen = current.getClass().getSimpleName() + texts(current.getWindow().getDecorView());
        if (!screen.equals(shownScreen))
            print(shownScreen = screen);
        showMedia(current);
    }

    private void showMedia(Activity current) {
        Fragment fragment = current.getFragmentManager().findFragmentById(R.id.container);
        if (fragment == null || fragment.getView() == null)
            return;
        if (fragment != shownFragment) {
            shownFragment = fragment;
            shownMedia = "";
        }
        String media = "";
        ImageView image = fragment.getView().findViewById(R.id.imagview);
        VideoView video = fragment.getView().findViewById(R.id.videoview);
        if (image != null && image.getDrawable() != null) {
            Drawable d = image.getDrawable();
            Object uri = ReflectionHelpers.getField(image, "mUri");
            media = "image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + " shown from "
                    + (uri != null ? uri : fragment.getArguments().getString("url") + " (fetched)");
        } else if (video != null) {
            ShadowVideoView shadow = shadowOf(video);
            if (shadow.getVideoURIString() == null)
                return;
            if (shadow.getCurrentVideoState() != ShadowVideoView.START)
                reportPrepared(video);
            media = "video " + shadow.getVideoURIString() + " prepared and playing";
        }
        if (!media.isEmpty() && !media.equals(shownMedia))
            print(shownMedia = media);
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "(" + text.getHint() + ")";
            return " | " + shown;
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private void print(String line) {
        System.out.printf("[%5.1f s] %s%n", (SystemClock.uptimeMillis() - started) / 1000.0, line);
    }
}

/*
 * Tests TempActivity's playlist loading against the SignageService. The cases are: storing and
 * downloading a playlist before playback starts, an error answer while fetching a file, refetching
 * an empty playlist, and the settings button with the orientation. The last test exercises
 * DatabaseServiceLocal.updateDocInfo directly.
 */
package com.telvanix.signage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends SignageTestBase {

    private static String text(TempActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistIsStoredDownloadedAndPlayed() throws Exception {
        // Binding device-a to a free player is what gives this device a playlist to load.
        bind("device-a");
        // commit writes synchronously, so the values are in place before the activity reads them.
        prefs.edit().putString("DeviceId", "device-a").putString("PlayerCode", "4821")
                .putString("TenantUrl", "http://tenant-a.signage.example").commit();
        TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
        assertEquals("4821", text(activity, R.id.playercode));

        // The checks below expect both files to be downloaded by the time the player starts.
        nextActivity(PlayerActivityFragment.class);
        // The clip is over 1 MB, so its download reports progress on the way.
        assertTrue(text(activity, R.id.loadingLabel).startsWith("Downloading Files  2/2 ("));
        ArrayList<MediaDetails> stored = DatabaseServiceLocal.getInstance(activity).retriveDocInfo();
        assertEquals(2, stored.size());
        // Entries keep the playlist's order and take their GUID from the URL's file name, so
        // welcome.png gives welcome.
        assertEquals("welcome", stored.get(0).getGUID());
        assertEquals("promo", stored.get(1).getGUID());
        // Each copy under Signage on external storage must match its source in size. The path
        // record looked up by its GUID must point at that copy.
        File folder = new File(Environment.getExternalStorageDirectory(), "Signage");
        for (String file : new String[] {"welcome.png", "promo.mp4"}) {
            File copy = new File(folder, file);
            assertEquals(new File("stubs/media", file).length(), copy.length());
            assertEquals(copy.getAbsolutePath(), DatabaseServiceLocal.getInstance(activity)
                    .retrivePathInfo(Utils.urlToFileName(file)).getContent());
        }
    }

    @Test
    public void refetchAnsweredWithAnErrorLeavesNoFile() {
        // The activity starts offline; the device is connected again only for DownloadingTask
        // below.
        Device.connect(false);
        TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
        Device.connect(true);
        // recorded on an earlier run, its file since gone, and the service now answers 404
        MediaDetails gone = entry("image", "gone.png", "5");
        File copy = new File(new File(Environment.getExternalStorageDirectory(), "Signage"), "gone.png");
        // The record names a file that does not exist, so DownloadingTask has to fetch it again.
        recordLocalCopy(gone, copy);

        DownloadingTask task = new DownloadingTask(activity, null);
        task.myresult = activity;
        task.execute(gone);
        // The toast text must match exactly, trailing space included.
        waitFor(() -> "Download Task Failed ".equals(ShadowToast.getTextOfLatestToast()));
        // An error answer must not leave a file behind under that name.
        assertFalse(copy.exists());
    }

    @Test
    public void emptyPlaylistIsFetchedAgainAfter20s() {
        // A device id the service knows, but whose playlist comes back empty, as the label and the
        // toast show.
        prefs.edit().putString("DeviceId", "lobby-screen-7305").commit();
        TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.loadingLabel).equals("No Data Available"));
        assertEquals("Playlist Empty", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // 19 s of main-thread time bring no second fetch. At 20 s one starts, and waitFor covers
        // its network answer off the main thread.
        idleFor(19000);
        assertEquals(1, ShadowToast.shownToastCount());
        idleFor(1000);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void settingsButtonAndOrientation() {
        Device.connect(false);
        // The stored orientation is applied when the activity starts.
        prefs.edit().putString("Orientation", "Portrait").commit();
        TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.findViewById(R.id.button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The button opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
    }

    @Test
    public void updateDocInfoAddsAndRemovesByGuid() {
        DatabaseServiceLocal database = DatabaseServiceLocal.getInstance(RuntimeEnvironment.getApplication());
        MediaDetails image = entry("image", "welcome.png", "5");
        MediaDetails video = entry("video", "promo.mp4", "4");
        MediaDetails other = entry("image", "other.jpg", "5");
        database.insertDocInfo(new ArrayList<>(Arrays.asList(image, video)));

        // The first list is added and the second is removed by GUID. welcome goes, promo stays
        // first, and other is appended after it.
        database.updateDocInfo(new ArrayList<>(Arrays.asList(other)), new ArrayList<>(Arrays.asList(image)));
        ArrayList<MediaDetails> stored = database.retriveDocInfo();
        assertEquals(2, stored.size());
        assertEquals("promo", stored.get(0).getGUID());
        assertEquals("other", stored.get(1).getGUID());
    }
}

/*
 * Tests the start-up screens. Splash asks for permissions and registers a fresh device, and an
 * already assigned device goes to playlist loading. While offline, the retry starts playback once
 * a playlist is stored. SecondActivity adopts an existing player code or rejects an unknown one.
 */
package com.telvanix.signage;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SignageTestBase {

    private static void grantPermissions() {
        // Granted up front so Splash has no permission left to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE);
    }

    private static Splash startSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Lets the work Splash posts for its first 1.5 s run.
        idleFor(1500);
        return splash;
    }

    @Test
    public void freshDeviceRegistersShowsItsCodeAndKeepsItsId() {
        Splash splash = startSplash();
        // true shows that a permission request was open, since nothing had been granted.
        assertTrue(Device.answerPermissions(splash, true));
        String deviceId = prefs.getString("DeviceId", "");
        assertFalse(deviceId.isEmpty());

        // SecondActivity is expected to start once before the player code is stored and once
        // after. The second intent builds the screen checked here.
        nextActivity(SecondActivity.class);
        waitFor(() -> prefs.getString("PlayerCode", "").equals("4821"));
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class,
                nextActivity(SecondActivity.class)).setup().get();
        assertEquals("4821", ((TextView) second.findViewById(R.id.playercode)).getText().toString());
        assertEquals(deviceId, prefs.getString("DeviceId", ""));

        // A registration that succeeded is not reported as failed, nor checked again.
        assertFalse(ShadowToast.showedToast("Device not Registered"));
        idleFor(10000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsAreAskedForAgain() {
        Splash splash = startSplash();
        // Denying shows the toast and leads to a new request, which the second answer grants.
        assertTrue(Device.answerPermissions(splash, false));
        assertEquals("Please Grant Permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.answerPermissions(splash, true));
        assertFalse(prefs.getString("DeviceId", "").isEmpty());
    }

    @Test
    public void assignedDeviceGoesToPlaylistLoading() {
        grantPermissions();
        // With the permissions granted and an id already stored, no dialog comes up. The service
        // knows this id under player code 7305.
        prefs.edit().putString("DeviceId", "lobby-screen-7305").commit();
        startSplash();
        nextActivity(TempActivity.class);
        assertEquals("7305", prefs.getString("PlayerCode", ""));
        assertEquals("lobby-screen-7305", prefs.getString("DeviceId", ""));
    }

    @Test
    public void offlineChecksAgainEvery10sAndPlaysOnceAPlaylistIsCached() {
        grantPermissions();
        Device.connect(false);
        Splash splash = startSplash();
        waitFor(() -> "Device is not Connected to Internet".equals(ShadowToast.getTextOfLatestToast()));
        // peek does not consume the intent, so this proves nothing was started while offline.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        DatabaseServiceLocal.getInstance(splash).insertDocInfo(
                new ArrayList<>(Arrays.asList(entry("image", "welcome.png", "5"))));
        // With a playlist now stored, the check 10 s later starts the player without any network.
        idleFor(10000);
        nextActivity(PlayerActivityFragment.class);
    }

    @Test
    public void existingPlayerCodeIsAdopted() {
        // A TenantUrl is stored beforehand so the test can see it reset to an empty string. The
        // null default tells a missing value apart from an empty one.
        prefs.edit().putString("DeviceId", "new-device").putString("TenantUrl", "http://old.example").commit();
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
        ((EditText) second.findViewById(R.id.existingcode)).setText("7305");
        second.findViewById(R.id.addexisting).performClick();

        nextActivity(TempActivity.class);
        assertEquals("7305", prefs.getString("PlayerCode", ""));
        // Adopting code 7305 replaces this device's id with the one that player is bound to.
        assertEquals("lobby-screen-7305", prefs.getString("DeviceId", ""));
        assertEquals("", prefs.getString("TenantUrl", null));
    }

    @Test
    public void unknownPlayerCodeStaysOnTheScreen() {
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
        ((EditText) second.findViewById(R.id.existingcode)).setText("0000");
        second.findViewById(R.id.addexisting).performClick();

        waitFor(() -> "Device not Registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(second).peekNextStartedActivity());
        // The screen stays open for another try.
        assertFalse(second.isFinishing());
    }
}

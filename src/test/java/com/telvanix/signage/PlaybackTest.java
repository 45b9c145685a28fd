/*
 * Checks the playback loop under Robolectric. Entries with recorded local copies play offline from
 * those files, in order, and wrap around. Entries with empty durations still advance. An image
 * with no local copy is fetched from the service. idleFor moves main-thread time, while waitFor
 * covers work that finishes on background threads.
 */
package com.telvanix.signage;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends SignageTestBase {

    private static Fragment shown(PlayerActivityFragment player) {
        return player.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Stores the entries, each with a local copy, and starts playback. */
    private static PlayerActivityFragment playWithLocalCopies(MediaDetails... entries) {
        DatabaseServiceLocal database = DatabaseServiceLocal.getInstance(RuntimeEnvironment.getApplication());
        database.insertDocInfo(new ArrayList<>(Arrays.asList(entries)));
        // Each copy is the URL's last path segment under stubs/media, so the welcome.png entry
        // points at stubs/media/welcome.png.
        for (MediaDetails item : entries)
            recordLocalCopy(item, new File("stubs/media",
                    item.getContent().substring(item.getContent().lastIndexOf('/') + 1)));
        return Robolectric.buildActivity(PlayerActivityFragment.class).setup().get();
    }

    @Test
    public void storedEntriesPlayInALoopFromTheirLocalCopies() {
        // Offline, so anything shown has to come from the recorded copies.
        Device.connect(false);
        PlayerActivityFragment player = playWithLocalCopies(entry("image", "welcome.png", "5"),
                entry("video", "promo.mp4", "4"));
        Fragment first = shown(player);
        assertTrue(first instanceof ImageViewFragment);
        assertNotNull(((ImageViewFragment) first).imageView.getDrawable());

        // After the image's 5 s, the second entry, the video, is shown.
        idleFor(5000);
        VideoView videoView = ((VideoViewFragment) shown(player)).mVideoView;
        assertEquals(new File("stubs/media/promo.mp4").getAbsolutePath(),
                shadowOf(videoView).getVideoURIString());
        // Reported prepared at the same clock time, the video is still shown at 3900 ms. At 4000
        // ms, its 4 s duration, it gives way to the first entry again.
        Device.reportPrepared(videoView);
        idleFor(3900);
        assertTrue(shown(player) instanceof VideoViewFragment);
        idleFor(100);
        Fragment again = shown(player);
        assertTrue(again instanceof ImageViewFragment);
        assertNotSame(first, again);
        assertNotNull(((ImageViewFragment) again).imageView.getDrawable());
    }

    @Test
    public void entriesWithoutADurationStillMoveOn() {
        Device.connect(false);
        PlayerActivityFragment player = playWithLocalCopies(entry("video", "promo.mp4", ""),
                entry("image", "welcome.png", ""));
        // The empty-duration video comes first, so its completion decides the first move.
        VideoView videoView = ((VideoViewFragment) shown(player)).mVideoView;
        Device.reportPrepared(videoView);
        // the video plays to its end
        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        // The image must follow within 300 ms of completion. With no duration of its own, it must
        // give way to the video again within a further 1000 ms.
        idleFor(300);
        assertTrue(shown(player) instanceof ImageViewFragment);
        idleFor(1000);
        assertTrue(shown(player) instanceof VideoViewFragment);
    }

    @Test
    public void imageWithoutLocalCopyIsFetchedAndShown() {
        // No local copy is recorded and the base class leaves the device connected, so the
        // fragment has to fetch the image.
        DatabaseServiceLocal.getInstance(RuntimeEnvironment.getApplication())
                .insertDocInfo(new ArrayList<>(Arrays.asList(entry("image", "welcome.png", "5"))));

        PlayerActivityFragment player = Robolectric.buildActivity(PlayerActivityFragment.class).setup().get();
        Fragment fetching = shown(player);
        ImageView imageView = ((ImageViewFragment) fetching).imageView;
        // Polled in real time because the fetch finishes off the main thread.
        waitFor(() -> imageView.getDrawable() != null);
        assertEquals(320, imageView.getDrawable().getIntrinsicWidth());
        // shown for its duration, then the next entry (here the same one again)
        idleFor(4900);
        assertSame(fetching, shown(player));
        idleFor(100);
        assertNotSame(fetching, shown(player));
    }
}

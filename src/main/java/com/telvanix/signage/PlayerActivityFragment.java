/*
 * Plays the stored playlist as an endless loop. Each run of runnable re-reads the entries from the
 * local database and swaps a video or image fragment for the entry at position into the container.
 * position is the only state kept between steps. The loop moves on only when runnable is posted,
 * the first time from onCreate.
 */
package com.telvanix.signage;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Playback screen: shows the stored playlist entries one after another in a loop. Each fragment
 * posts runnable on hanlder once its entry is done.
 */
public class PlayerActivityFragment extends AppCompatActivity {

    Handler hanlder = new Handler();
    Runnable runnable;
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must come before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);
        runnable = new Runnable() {
            @Override
            public void run() {
                // A video may post both on completion and after its duration: one move is kept.
                hanlder.removeCallbacks(runnable);
                showNext();
            }
        };
        // Posted rather than called, so the first entry is shown from the main looper after
        // onCreate returns.
        hanlder.post(runnable);
    }

    private void showNext() {
        // The list is read again on every step, so entries stored or removed meanwhile take effect
        // at the next move. With no entries, nothing is shown and nothing is scheduled.
        ArrayList<MediaDetails> list = DatabaseServiceLocal.getInstance(this).retriveDocInfo();
        if (list.isEmpty())
            return;
        // Also wraps when the list has shrunk below position: with 3 entries, position 3 gives
        // entry 0 and becomes 1.
        if (position >= list.size())
            position = 0;
        MediaDetails item = list.get(position++);
        // Any media type other than video, in any letter case and including null, is shown as an
        // image.
        Fragment fragment = "video".equalsIgnoreCase(item.getMediaType())
                ? new VideoViewFragment() : new ImageViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", item.getContent());
        bundle.putString("duration", item.getDuration());
        bundle.putString("tillEnd", "0");
        // The fragments look the local copy up by this value, which is stored as its mediaGUID.
        bundle.putString("playlistContentDetailId", item.getGUID());
        fragment.setArguments(bundle);
        // Allowing state loss keeps a step that comes after the activity saved its state from
        // throwing.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending step so that none runs after destroy.
        hanlder.removeCallbacks(runnable);
        super.onDestroy();
    }
}

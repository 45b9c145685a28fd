/*
 * Plays one playlist video named by its arguments and tells the host PlayerActivityFragment when
 * to advance, by posting the host's runnable on its hanlder. A file path cached in
 * DatabaseServiceLocal under playlistContentDetailId is preferred. Without it the url is streamed
 * when online, and offline the item is skipped. The advance comes from completion, from an error,
 * or, when tillEnd is 0, from a timer of duration seconds started once the video is prepared.
 * Pause, stop and detach each halt a playing video and hide the view.
 */
package com.telvanix.signage;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoViewFragment extends Fragment {
    VideoView mVideoView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the framework attaches the returned view to the container.
        View view = inflater.inflate(R.layout.videoview_fragment,null);
        if(mVideoView!=null){
            mVideoView=null;
        }
        // Each call rebinds the field to the newly inflated VideoView, so the listeners below and
        // the lifecycle stops act on this view.
        mVideoView = view.findViewById(R.id.videoview);
        try{
            // "tillEnd" is parsed as an integer. A missing or non-numeric value throws, is caught
            // below, and leaves an empty view with nothing posted. "duration" is parsed once the
            // video is prepared.
            Bundle bundle = this.getArguments();
            final String url = bundle.getString("url");
            final String duration = bundle.getString("duration");
            final int tillEnd= Integer.parseInt(bundle.getString("tillEnd"));
            final String playlistContentDetaillsId= bundle.getString("playlistContentDetailId");
            // A non-null result means the media is stored locally, and its content field holds the
            // path or URI to play.
            MediaDetails videofile =  DatabaseServiceLocal.getInstance(getActivity()).retrivePathInfo(playlistContentDetaillsId);
            if(videofile!=null) {
                String path = videofile.getContent();

                try {
                    mVideoView.setVideoURI(Uri.parse(path));
                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mVideoView.start();
                            // When tillEnd is 0 the advance is timed from duration in seconds.
                            // "15" posts the runnable after 15000 ms. A missing or non-numeric
                            // duration posts nothing, and the video's completion moves on.
                            try {
                                if (tillEnd == 0 && getActivity() instanceof PlayerActivityFragment) {
                                    ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, Integer.parseInt(duration) * 1000L);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // The local player is stopped, then the host's runnable is posted 300
                            // ms later.
                            mp.stop();
                            if (getActivity() instanceof PlayerActivityFragment) {
                                ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 300);
                            }
                        }
                    });
                    // When an error occours while playing video.
                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                            ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 300);
                            // Returning true marks the error handled, so MediaPlayer sends no
                            // completion callback after it and the item advances only from here.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                // With no cached file, the url is streamed only when a connection exists; a null
                // url leaves the view idle with nothing posted.
                if (Utils.hasInternetConnection(getActivity())) {
                    if(url!=null){
                        mVideoView.setVideoURI(Uri.parse(url));
                        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mVideoView.start();
                                try {
                                    if (tillEnd == 0 && getActivity() instanceof PlayerActivityFragment) {
                                        ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, Integer.parseInt(duration) * 1000L);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // Streamed playback advances 500 ms after completion, without the stop
                        // call used for local files.
                        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                if (getActivity() instanceof PlayerActivityFragment) {
                                    ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 500);
                                }
                            }
                        });
                        // When an error occours while playing video.
                        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                                ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 300);
                                return true;
                            }
                        });
                    }

                } else {
                    // Offline with no cached file, the item is skipped after 300 ms so the
                    // playlist keeps moving.
                    Toast.makeText(getActivity(), "Cache Empty", Toast.LENGTH_SHORT).show();
                    ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 300);
                }
            }
        } catch (Exception ex) {
            // A null argument bundle also ends up here, returning the inflated view with nothing
            // playing and nothing posted.
            ex.printStackTrace();

        }
        return view;
    }

    @Override
    public void onPause() {
        // Playback is stopped and hidden only while still playing; a video already finished or not
        // yet started is left as is.
        if(mVideoView!=null)
        {   if(mVideoView.isPlaying()){
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
        }

        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Repeats the onPause check; a video stopped there is no longer playing, so this step then
        // does nothing.
        super.onStop();
        if(mVideoView!=null) {
            if(mVideoView.isPlaying()){
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);

            }
        }

    }

    @Override
    public void onDetach() {
        // The same guard runs before detaching, so a video still playing does not go on once the
        // fragment leaves its activity.
        if(mVideoView!=null) {
            if(mVideoView.isPlaying()){
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);

            }
        }
        super.onDetach();
    }
}

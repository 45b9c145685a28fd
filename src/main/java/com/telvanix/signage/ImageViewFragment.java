/*
 * Shows one image slide for a host player, then asks the host to advance after the slide's
 * duration. If a stored file path is found by the playlist content detail id, that file is shown
 * at once. Otherwise a DownlaodImage task fetches the image and calls back showImage, or, when
 * offline, the slide is skipped after one second. The next step is scheduled only when the host
 * activity is a PlayerActivityFragment, by posting its runnable on its hanlder.
 */
package com.telvanix.signage;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ImageViewFragment extends Fragment implements ShowDownloadImage {

    ImageView imageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imageview_fragment, null);


        try {
            imageView = view.findViewById(R.id.imagview);
            ProgressBar mProgress = view.findViewById(R.id.mProgressBar);
            Bundle bundle = getArguments();

            String path = "";
            // The arguments bundle must be set; without it getString throws, and the catch below
            // moves on after one second.
            final String url = bundle.getString("url");
            final String duration = bundle.getString("duration");
            // duration must be an integer string. Otherwise parseInt throws, and the outer catch
            // moves on after one second.
            final int time = Integer.parseInt(duration);
            final String playlistContentDetaillsId = bundle.getString("playlistContentDetailId");

            MediaDetails item = DatabaseServiceLocal.getInstance(getActivity()).retrivePathInfo(playlistContentDetaillsId);
            if(item != null){
                path = item.getContent();
                try {
                    imageView.setImageURI(Uri.parse(path));
                    // The delay is the duration in seconds times 1000, computed as a long; a
                    // duration of "10" posts the runnable after 10000 ms.
                    if (getActivity() instanceof PlayerActivityFragment)
                        ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, time * 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if (Utils.hasInternetConnection(getActivity())) {
                    DownlaodImage image = new DownlaodImage(getActivity(), mProgress, url, duration);
                    // Setting downloadInfterface before execute lets the task reach showImage once
                    // the image arrives.
                    image.downloadInfterface = this;
                    image.execute(url);
              }
                else
                {
                    // With no stored file and no connection, the slide stays empty for one second
                    // before the host advances.
                    if (getActivity() instanceof PlayerActivityFragment)
                        ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 1000);
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (getActivity() instanceof PlayerActivityFragment)
                ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, 1000);
        }

        return view;
    }

    @Override
    public void showImage(Bitmap bitmap, int time) {
        try {
            // Called back by the download task; time is in seconds and is turned into milliseconds
            // in the same way as for a stored file.
            imageView.setImageBitmap(bitmap);
            if (getActivity() instanceof PlayerActivityFragment)
                ((PlayerActivityFragment) getActivity()).hanlder.postDelayed(((PlayerActivityFragment) getActivity()).runnable, time * 1000L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

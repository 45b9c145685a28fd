/*
 * Downloads one image on a background thread and hands the bitmap, with the duration parsed to an
 * int, to downloadInfterface, which must be set before execute.
 */
package com.telvanix.signage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

public class DownlaodImage extends AsyncTask<String, Void, Bitmap> {

	ProgressBar mProgressBar ;
	Context context;
	ShowDownloadImage downloadInfterface = null;
	String Url,Duration;
	
	
	DownlaodImage(Context context, ProgressBar progress, String imageUrl,String duration) {
		this.context = context;
		 mProgressBar = progress;
		 Duration = duration;
		 Url = imageUrl;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

			if(mProgressBar!=null)
			mProgressBar.setVisibility(View.VISIBLE);
		
	}

	
	@Override
	protected Bitmap doInBackground(String... urls) {

		
		// The URL comes from the execute argument; the Url field set in the constructor is not
		// read here.
		String imageURL = urls[0];

		Bitmap bitmap = null;
		try {
			// Download Image from URL
			InputStream input = new URL(imageURL).openStream();
			// Decode Bitmap
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any download or decode error the bitmap stays null and is still passed on.
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		try{
		// If showImage or parseInt throws, the exception is swallowed and the progress bar stays
		// visible, because hiding it comes after this call.
		downloadInfterface.showImage(result,Integer.parseInt(Duration));
		
		if(mProgressBar!=null) {
			if(mProgressBar.isShown())
			mProgressBar.setVisibility(View.GONE);
		}
			
		}catch(Exception e){
			
		}
		
	}
}

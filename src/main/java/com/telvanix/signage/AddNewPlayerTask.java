/*
 * Asks the server to assign a player to this device by POSTing its device id, then sorts the reply
 * into first registration, registration or failure. doInBackground returns either the first body
 * line or a marker ("Fail:<code>", "Exception:<message>", "NoInternetConn"). onPostExecute hands
 * it to checkStatus, which stores the returned code as PlayerCode in the default shared
 * preferences. The showSlideData field must be set before execute, because every outcome except
 * being offline is reported through it.
 */
package com.telvanix.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AddNewPlayerTask extends AsyncTask<String, String[], String> {
	private final String mDeviceId;
	private final String mVersion;
	
	ShowSlideData showSlideData;
	Context context;
	private ProgressBar mProgressBar;

	AddNewPlayerTask(String deviceID, String version, Context context,
			ProgressBar progressBar) {
		this.mDeviceId = deviceID;
		this.mVersion = version;
		this.context = context;
		this.mProgressBar = progressBar;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mProgressBar != null && !mProgressBar.isShown()) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	protected String doInBackground(String... params) {
		String result = new String("");
		if (Utils.hasInternetConnection(context)) {
			HttpURLConnection conn = null;
			try {
				// The device id travels in the POST body built from postDataParams, not in the
				// query string of this URL.
				URL url = new URL("http://api.signage-service.example/device/assign?device_id=");
				JSONObject postDataParams = new JSONObject();
				postDataParams.put("device_id", mDeviceId);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				// The body has to be written and the stream closed before getResponseCode, which
				// waits for the server's reply.
				writer.write(Utils.getPostDataString(postDataParams));
				writer.flush();
				writer.close();
				os.close();

				int response_code = conn.getResponseCode();
				if (response_code == 200) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer("");
					String line = in.readLine();
					if (line != null) {
						sb.append(line);
					}
					in.close();
					result = sb.toString();
				} else {
					result = new String("Fail:" + response_code);
				}
			} catch (Exception e) {
				result = new String("Exception:" + e.getMessage());
			}
		} else {
			result = new String("NoInternetConn");
		}
		return result;
	}

	@Override
	protected void onPostExecute(String response) {
		if (mProgressBar != null && mProgressBar.isShown()) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (response != null) {
			String res = checkStatus(response);
			// firstRegisteration is tested first because it also stands for a parsed reply with a
			// code; a device that already had a PlayerCode gets isDeviceRegisterd(true) instead.
			if(res.equalsIgnoreCase("firstRegisteration")){
				showSlideData.firstRegisteration(true);
			}
			else if (res.equalsIgnoreCase("SUCCESS")) {
				showSlideData.isDeviceRegisterd(true);
			} else {
				// The offline marker only raises a toast; any other failure, such as "Fail:500" or
				// a body that is not JSON, also reports isDeviceRegisterd(false).
				if(response.equalsIgnoreCase("NoInternetConn")){
					Toast.makeText(context, "Device is not Connected to Internet",
							Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "Device not Registered",
							Toast.LENGTH_LONG).show();
					showSlideData.isDeviceRegisterd(false);
				}
			}
		} else {
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
		}

	}

	public String checkStatus(String StoreResponse) {
		String result = "";
		try {
			JSONObject jObject = new JSONObject(StoreResponse);
			String code = jObject.getString("code");
			if (!code.isEmpty()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				// The previous PlayerCode must be read before the new one is committed, otherwise
				// the check below could never tell that no code was stored before.
				String playerc = prefs.getString("PlayerCode", "");
				if (code != null) {
					editor.putString("PlayerCode", code);
					editor.commit();
				}
				
				// playerc holds the value read before the write; compared with the empty default,
				// it selects firstRegisteration for a device with no earlier PlayerCode and
				// Success otherwise.
				result = playerc=="" ? "firstRegisteration" : "Success";
			} else {
				result = "Failure";
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = "Failure";
		}
		return result;
	}

	

}

/*
 * Checks whether this device id is already assigned on the server and reports the outcome to
 * mShowSlideData, which must be set before execute. doInBackground runs both the GET in
 * CheckDeviceExistFromServer and checkStatus off the UI thread, so the shared preference writes
 * happen there too. The reply is reduced to Success, "401", Failure or NoInternetConn, and
 * onPostExecute maps each of these to one callback.
 */
package com.telvanix.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CheckPlayerExist extends AsyncTask<Void, Void, String> {

	private final String mDeviceId;
	ShowSlideData mShowSlideData;
	Context context;

	CheckPlayerExist(String deviceID, Context context) {
		this.mDeviceId = deviceID;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String result = "";
		if (Utils.hasInternetConnection(context)) {
			String response = CheckDeviceExistFromServer();
			result = checkStatus(response);
		} else {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = "NoInternetConn";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String Success) {
		if (Success != null) {
			if (Success.equalsIgnoreCase("SUCCESS")) {
				mShowSlideData.isDataExist(true);
			} else {
				// Being offline and every other failure both end as isDeviceRegisterd(false); only
				// the "401" marker, produced for HTTP 401 and 500, goes to unauthorizedAccess.
				if(Success.equalsIgnoreCase("NoInternetConn")){
					mShowSlideData.isDeviceRegisterd(false);
				}
				else if(Success=="401"){
					mShowSlideData.unauthorizedAccess(true);
				}
				else
				{
					mShowSlideData.isDeviceRegisterd(false);
				}
			}
		} else {
			Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * This method will take Server Response as string and return whether to
	 * Proceed ,"401" or Failure
	 */
	public String checkStatus(String StoreResponse) {
		String result = "";
		// The "401" marker is passed straight through, since it is not JSON and would otherwise
		// become Failure.
		if (StoreResponse.equalsIgnoreCase("401")) {
			result = "401";

		} else {
			try {
				Log.i("CheckPlayerResponse : ", StoreResponse);
				JSONObject jObject = new JSONObject(StoreResponse);
				String deviceId = jObject.getString("device_id");
				// Success requires the reply's device_id to equal this device's id, ignoring case;
				// a reply for another id saves nothing and returns Failure.
				if (deviceId.equalsIgnoreCase(mDeviceId)) {
					// Save the player data to local preferences
					String playerCode = jObject.getString("code");
					String tenant_url = jObject.getString("tenant_url");
					// Orientation is always stored as Landscape, whatever the server sends.
					String Orientation = "Landscape";
					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					if (playerCode != null) {
						prefs.edit().putString("PlayerCode", playerCode)
								.commit();
					}
					if (tenant_url != null) {
	
						prefs.edit().putString("TenantUrl", tenant_url)
								.commit();
					}
					if (Orientation != null) {
	
						prefs.edit().putString("Orientation",
								Orientation).commit();
					}
					result = "Success";
				} else {
					result = "Failure";
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = "Failure";
			}
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	public String CheckDeviceExistFromServer() {
		String result = "";
		try {
			URL url = new URL("http://api.signage-service.example/device/check_assignment/"
					+ mDeviceId);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			// Connecting may take at most 4 seconds and reading the reply at most 10 seconds; a
			// timeout becomes an "Exception:" marker and so Failure.
			conn.setConnectTimeout(4000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			conn.connect();
			int response_code = conn.getResponseCode();
			if (response_code == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				// Only the first line of the body is kept.
				String line = in.readLine();
				if (line != null) {
					sb.append(line);
				}
				in.close();
				result = sb.toString();
			} else {
				// HTTP 500 is folded into the same "401" marker as 401, so both lead to
				// unauthorizedAccess.
				if (response_code == 401 || response_code == 500) {
					result = "401";

				} else {
					result = new String("Fail:" + response_code);
				}
			}
		} catch (Exception e) {
			result = new String("Exception:" + e.getMessage());
		}
		return result;
	}

}

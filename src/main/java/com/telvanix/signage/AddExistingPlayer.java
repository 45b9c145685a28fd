/*
 * Looks up an already registered player by its device code on a background thread, showing the
 * progress bar while the GET request runs. doInBackground returns either the raw body or a marker
 * string ("401", "Fail:<code>", "Exception:<message>", "NoInternetConn") to onPostExecute.
 * onPostExecute passes it to checkStatus, which parses the JSON and saves PlayerCode, DeviceId and
 * TenantUrl in the default shared preferences. Its verdict selects onSuccess, onFailed or a toast,
 * so the existinPlayerResult field must be assigned before execute.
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
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AddExistingPlayer extends AsyncTask<String, String[], String> {
	private final String mDeviceCode;
	ExistinPlayerResult existinPlayerResult;
	Context context;
	private ProgressBar mProgressBar;
	AddExistingPlayer(String deviceCode, Context context,
			ProgressBar progressBar) {
		this.mDeviceCode = deviceCode;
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
		// Without a connection no request is made, and the marker makes onPostExecute show the
		// offline toast and skip both callbacks.
		if (Utils.hasInternetConnection(context)) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL("http://api.signage-service.example/device/"+mDeviceCode);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				conn.connect();
				int response_code = conn.getResponseCode();
				if (response_code == 200) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					StringBuffer sb = new StringBuffer("");
					// Only the first line of the body is kept, so the JSON reply has to arrive on
					// a single line.
					String line = in.readLine();
					if (line != null) {
						sb.append(line);
					}
					in.close();
					result = sb.toString();
				} else {
					if (response_code == 401) {
						result = "401";
					} else {
						result = new String("Fail:" + response_code);
					}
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
			// Every marker string fails JSON parsing in checkStatus, so only a parsed body reaches
			// onSuccess; for example "Fail:404" gives Failure, the not-registered toast and
			// onFailed.
			if (res.equalsIgnoreCase("SUCCESS")) {
				existinPlayerResult.onSuccess();
			} else {
				if(response.equalsIgnoreCase("NoInternetConn")){
					Toast.makeText(context, "Device is not Connected to Internet",
							Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "Device not Registered",
							Toast.LENGTH_LONG).show();
					existinPlayerResult.onFailed();
				}
			}
		} else {
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
		}
	}

	public String checkStatus(String StoreResponse) {
		String result = "";
		try {
			// getString throws when code, device_id or tenant_url is missing, which lands in the
			// catch and returns Failure, so all three keys are required before anything is saved.
			JSONObject jObject = new JSONObject(StoreResponse);
			String playerCode = jObject.getString("code");
			String deviceid = jObject.getString("device_id");
			String tenant_url =jObject.getString("tenant_url");
			
			if (!playerCode.isEmpty()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				String playerc = prefs.getString("PlayerCode", "");
				if (playerCode != null) {
					editor.putString("PlayerCode", playerCode);
					editor.putString("DeviceId", deviceid);
					editor.putString("TenantUrl", tenant_url).commit();
					editor.commit();
				}
				
				result = "Success";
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

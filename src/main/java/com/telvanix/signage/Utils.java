/*
 * Static helpers: a connectivity check, a form-encoded body built from a JSONObject, and a media
 * URL reduced to its GUID.
 */
package com.telvanix.signage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class Utils {

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Form body of the given pairs: key=value, URL-encoded as UTF-8 and joined by "&".
     */
    public static String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The separator goes before every pair except the first, so an empty object gives an
            // empty string.
            if (result.length() > 0)
                result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // URLEncoder writes spaces as +, so {"a":"x y"} gives a=x+y. A JSON null value becomes
            // the text null.
            result.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The media GUID of a URL: the file name of its last path segment without the extension.
     * "http://host/media/ab12.png" gives "ab12".
     */
    public static String urlToFileName(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not count as an extension, so .png stays .png. A name with no dot
        // is kept whole, and a URL that ends in / gives an empty string.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}

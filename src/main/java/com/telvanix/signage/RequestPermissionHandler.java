/*
 * Requests only the permissions an activity still lacks. When the matching result comes back, it
 * tells the stored listener whether all were granted. requestPermission must run first, since it
 * sets the request code and listener that onRequestPermissionsResult checks.
 */
package com.telvanix.signage;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the permissions that are not granted yet and reports the answer to its listener.
 */
public class RequestPermissionHandler {

    private int mRequestCode;
    private RequestPermissionListener mListener;

    /**
     * Returns false when every permission is granted already, else asks for the missing ones and
     * returns true; the answer then comes to onRequestPermissionsResult.
     */
    public boolean requestPermission(Activity activity, String[] permissions, int requestCode,
                                     RequestPermissionListener listener) {
        ArrayList<String> missing = new ArrayList<String>();
        // A permission listed twice is asked for once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // These are set only when a request goes out; before any request, mListener is null and
        // every result is ignored.
        mRequestCode = requestCode;
        mListener = listener;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * True only for this handler's own request with every permission granted.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode || mListener == null) {
            return false;
        }
        // An empty grantResults, as for an interrupted request, counts as denied and calls
        // onFailed. A single denial among granted results also fails the whole answer.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            mListener.onSuccess();
        } else {
            mListener.onFailed();
        }
        return granted;
    }

    public interface RequestPermissionListener {
        void onSuccess();

        void onFailed();
    }
}

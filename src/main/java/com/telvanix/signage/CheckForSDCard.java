/*
 * Reports whether external storage is in the MEDIA_MOUNTED state; any other state, including
 * mounted read-only or removed, returns false.
 */
package com.telvanix.signage;

import android.os.Environment;

/*
 * Returns true if SD card is mounted and we have read write permissions for it.
 * returns false if SD card is not mounted or we dont nhave permissions for it.
 */
public class CheckForSDCard {
    public boolean isSDCardPresent() {
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}

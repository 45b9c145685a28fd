/*
 * A single callback; the receiver alone decides how to use the bitmap and the time.
 */
package com.telvanix.signage;

import android.graphics.Bitmap;

/**
 * DownlaodImage hands the fetched bitmap and the entry's duration in seconds to this callback.
 */
public interface ShowDownloadImage {
    void showImage(Bitmap bitmap, int time);
}

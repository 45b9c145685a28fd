/*
 * Task result callbacks: progress, failure, success or an empty playlist; TempActivity implements
 * them.
 */
package com.telvanix.signage;

public interface onResult {
     void updateUI(int progress,int current_file,int total_files);
     void onFailed();
     void onSuccess();
     void onEmptyList();
 }

/*
 * Single progress callback taking a progress value with current and total file counts.
 */
package com.telvanix.signage;

public interface updateUI {
    void update(int progress ,int current_file,int total_files);

}

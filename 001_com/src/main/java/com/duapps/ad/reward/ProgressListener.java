/*
 * Callback receiving two integers: a progress value and a current-second count.
 */
package com.duapps.ad.reward;

public interface ProgressListener {
    void onProgress(int progress, int currentSec);
}

/*
 * No-argument callback; CacheManager's instance triggers channel checks and reports.
 */
package com.duapps.ad.video2;

public interface CancelCallback {
    void execute();
}

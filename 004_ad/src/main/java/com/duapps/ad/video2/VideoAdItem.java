/*
 * Contract for one cached video ad: showing, validity, readiness, channel and release.
 */
package com.duapps.ad.video2;

import android.content.Context;

public interface VideoAdItem {
    void show(Context context, int sid);

    boolean isValid();

    boolean isReady();

    String getChannel();

    boolean release();
}

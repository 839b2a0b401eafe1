/*
 * Callback set for ad loading: results, failure, completion and clicks.
 */
package com.syretor.android.ad;

import java.util.List;

public interface OnAdListener {

    void onAdLoaded(List<Ad> ads);

    void onAdLoadFail();

    void onAdLoadEnd();

    void onAdClick(Ad ad);
}

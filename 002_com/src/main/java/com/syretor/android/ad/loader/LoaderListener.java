/*
 * Callbacks a single-zone loader uses to report results and clicks.
 */
package com.syretor.android.ad.loader;

import com.syretor.android.ad.Ad;

interface LoaderListener {

    void onAdLoadSuccess(Ad ad);

    void onAdLoadFail();

    void onAdClick(Ad ad);

}

// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not served as a jar): the members the
// project calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    /** An ad opened an overlay: the user clicked it. */
    public void onAdOpened() {
    }
}

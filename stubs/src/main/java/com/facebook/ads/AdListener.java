// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener (not served as a jar): the members the project calls.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}

/*
 * Stand-in for AppLovin's AppLovinAdClickListener (not served as a jar): the callback the project
 * implements.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}

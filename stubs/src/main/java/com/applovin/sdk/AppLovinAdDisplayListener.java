/*
 * Stand-in for AppLovin's AppLovinAdDisplayListener (not served as a jar): the callbacks the project
 * implements.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}

/*
 * Stand-in for AppLovin's AppLovinAd (not served as a jar): the ad the project's listeners receive.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}

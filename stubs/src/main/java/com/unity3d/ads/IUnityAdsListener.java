/*
 * Stand-in for Unity Ads' IUnityAdsListener (pre-4.0 API, not served as a jar): the callbacks the
 * project implements.
 */
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}

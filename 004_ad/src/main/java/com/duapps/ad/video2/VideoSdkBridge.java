/*
 * Adds the SharedPreferences that VideoAdSdk.init creates once and hands to PrefsStore.
 */
package com.duapps.ad.video2;

import android.content.SharedPreferences;

public abstract class VideoSdkBridge implements AdSdkBridge {
    SharedPreferences prefs;
}

package com.duapps.ad.reward;

import android.content.SharedPreferences;

/**
 * bridge to interact with other core class inside this package
 * 
 *
 */
public abstract class VideoSdkBridgeBase implements AdDataSource {
    
    /**
     * shared prefs used to store sdk data
     */
    SharedPreferences prefs;
    
    /**
     * prefs stays null until VideoSdk.init assigns it on the first call.
     */
    public VideoSdkBridgeBase() {
        
    }
    
}

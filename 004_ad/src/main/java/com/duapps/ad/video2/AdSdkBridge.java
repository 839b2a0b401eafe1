/*
 * Describes the host services the video ad code relies on: request parameters, loading an ad list
 * for a slot, three event-reporting routes, and a per-slot channel priority list with a JSON
 * default.
 */
package com.duapps.ad.video2;

import android.content.Context;

import com.duapps.ad.manager.AdLoadListener;

import java.util.List;

import org.apache.http.NameValuePair;

public interface AdSdkBridge {
    List<NameValuePair> getParams();

    void loadAdList(Context context, int slotId, AdLoadListener listener);

    void reportEvent(Context context, String event);

    void reportPlacementEvent(Context context, String key, String event);

    void reportShowEvent(Context context, String key, String event);

    List<String> getChannelPriority(int slotId, String defaultJson);
}

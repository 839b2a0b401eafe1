/*
 * Contract for host-side services: priority ids per slot, several kinds of report upload, request
 * headers, and fetching a slot's ad list asynchronously.
 */
package com.duapps.ad.reward;

import android.content.Context;

import com.duapps.ad.manager.AdLoadListener;

import java.util.List;

import org.apache.http.NameValuePair;

public interface AdDataSource {

    List<String> getPriorityIds(int sid);

    void reportBehavior(Context context, String data);

    void reportEvent(Context context, String event, String data);

    void reportShowEvent(Context context, String event, String data);

    List<NameValuePair> getHeaders();

    /**
     * The result arrives through the listener, not as a return value.
     */
    void fetchAdList(Context context, int slotId, AdLoadListener listener);
}

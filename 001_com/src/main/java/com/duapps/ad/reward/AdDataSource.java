package com.duapps.ad.reward;

import android.content.Context;

import com.duapps.ad.manager.AdLoadListener;

import java.util.List;

import org.apache.http.NameValuePair;

public interface AdDataSource {

    List<String> getPriorityIds(int sid);

    void reportLoaded(Context context, String url);

    void reportEvent(Context context, String sid, String data);

    void reportFailure(Context context, String sid, String data);

    List<NameValuePair> getHeaders();

    void fetchAdList(Context context, int slotId, AdLoadListener listener);
}

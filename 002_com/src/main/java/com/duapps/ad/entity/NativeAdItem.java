/*
 * Wraps an AdData from the DU server as NativeAdData. It stays valid for one hour after it is
 * created, and while views are registered it handles their clicks itself. Registering views
 * reports a show. A click reports a click, notifies the callback and opens the ad URL in another
 * app.
 */
package com.duapps.ad.entity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.stats.StatsReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * DU 服务器下发的原生广告
 */
public class NativeAdItem implements NativeAdData, View.OnClickListener {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, measured from when this object was constructed.
     */
    private static final long CACHE_VALID_MILLIS = 60 * 60 * 1000L;

    private final Context context;
    private final AdData data;
    private final long loadTime = System.currentTimeMillis();
    private DuAdDataCallBack callBack;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAdItem(Context context, AdData data, DuAdDataCallBack callBack) {
        // The application context is kept, which is why the click intent below needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.data = data;
        this.callBack = callBack;
    }

    @Override
    public void setCallBack(DuAdDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public String getId() {
        return String.valueOf(data.id);
    }

    @Override
    public String getTitle() {
        return data.title;
    }

    @Override
    public String getBody() {
        return data.shortDesc;
    }

    @Override
    public String getSocialContext() {
        return data.appName;
    }

    @Override
    public String getIconUrl() {
        return data.iconUrl;
    }

    @Override
    public String getCoverImageUrl() {
        return data.imageUrl;
    }

    @Override
    public String getCallToAction() {
        return data.callToAction;
    }

    @Override
    public float getStarRating() {
        return data.rating;
    }

    @Override
    public String getSourceTag() {
        return "dl";
    }

    @Override
    public int getAdType() {
        return CHANNEL_TYPE_DU;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public Object getNativeAd() {
        return data;
    }

    @Override
    public VideoController getVideoController() {
        // Builds a new controller on each call. It returns null when the ad has no video, since a
        // missing key parses to an empty string.
        return TextUtils.isEmpty(data.videoUrl) ? null : new VideoController(data.logId, data.videoUrl, data.keyMillis);
    }

    @Override
    public boolean isCacheValid() {
        return System.currentTimeMillis() - loadTime < CACHE_VALID_MILLIS;
    }

    @Override
    public void registerView(View view) {
        registerView(view, null);
    }

    @Override
    public void registerView(View view, List<View> clickableViews) {
        // Drops the previous registration first. The clickable views are used when the list is
        // non-empty; otherwise the root view alone is used.
        unregisterView();
        if (clickableViews == null || clickableViews.isEmpty()) {
            registeredViews.add(view);
        } else {
            registeredViews.addAll(clickableViews);
        }
        for (View v : registeredViews) {
            v.setOnClickListener(this);
        }
        // Reported on every registerView call, so registering the same ad twice reports two shows.
        StatsReporter.reportShow(context, data);
    }

    @Override
    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    @Override
    public void destroy() {
        // Only detaches click listeners; the ad data remains readable.
        unregisterView();
    }

    @Override
    public void onClick(View v) {
        // The click is reported before the callback runs and before the browser intent is sent.
        StatsReporter.reportClick(context, data);
        if (callBack != null) {
            callBack.onAdClick();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.adUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ToolboxLog.logErrorWithThrowable("NativeAdItem", "cannot open " + data.adUrl, e);
        }
    }
}

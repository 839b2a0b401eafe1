/*
 * Adapts a Facebook native ad to the app's NativeAdData interface, and also acts as that ad's SDK
 * listener. The constructor builds the SDK ad and registers this object for its callbacks. loadAd
 * starts a request, and the SDK's error, load and click events are then passed on to the current
 * AdLoadListener. A successful load records a timestamp, which isCacheValid uses to expire the ad.
 * Registering a view reports an impression, and each click is reported to the listener, the stats
 * reporter and the optional callback.
 */
package com.duapps.ad.entity;

import android.content.Context;
import android.view.View;

import com.duapps.ad.AdStateListener;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.NativeAdLoadListener;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.stats.FacebookStatsReporter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import java.util.List;

public class FacebookNativeAd implements NativeAdData, com.facebook.ads.AdListener {
    /**
     * Starts as the no-op listener, so callbacks can call it without checking for null.
     */
    private AdLoadListener listener = EMPTY_LISTENER;
    private NativeAd nativeAd;
    /**
     * True while a request is in flight, so repeated loadAd calls do not start a second request;
     * onError and onAdLoaded clear it.
     */
    private volatile boolean loading = false;
    private String placementId;
    private Context context;
    private int placement;
    private DuAdDataCallBack callBack;
    private static final AdLoadListener EMPTY_LISTENER = new AdLoadListener() {
        @Override
        public void onAdLoaded(FacebookNativeAd ad, boolean fromCache) {
        }

        @Override
        public void onAdClicked(FacebookNativeAd ad) {
        }

        @Override
        public void onAdError(int code, String message) {
        }
    };

    public FacebookNativeAd(Context context, String placementId, int placement) {
        this.context = context;
        this.placementId = placementId;
        this.placement = placement;
        nativeAd = new NativeAd(context, placementId);
        // From here on, the SDK's load, error and click events arrive in the callback methods
        // below.
        nativeAd.setAdListener(this);
    }

    public void loadAd() {
        if (nativeAd.isAdLoaded()) {
            // An ad that is already loaded is reported at once with fromCache true, and no new
            // request is made.
            listener.onAdLoaded(this, true);
        } else if (!loading) {
            loading = true;
            nativeAd.loadAd();
        }
    }


    public void setListener(AdLoadListener adLoadListener) {
        if (adLoadListener == null) {
            // Passing null restores the no-op listener instead of storing null.
            listener = EMPTY_LISTENER;
        } else {
            listener = adLoadListener;
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        loading = false;
        listener.onAdError(adError.getErrorCode(), adError.getErrorMessage());
    }



    /**
     * Stays zero until the first successful load, and isCacheValid treats zero as expired.
     */
    private long loadTime = 0;

    @Override
    public void onAdLoaded(Ad ad) {
        loadTime = System.currentTimeMillis();
        loading = false;
        listener.onAdLoaded(this, false);
    }

    @Override
    public void onAdClicked(Ad ad) {
        listener.onAdClicked(this);
        // A click goes first to the listener, then to stats, and then to the callback if one was
        // set.
        FacebookStatsReporter.reportClick(context, placement);
        if (callBack != null) {
            callBack.onAdClick();
        }
    }



    @Override
    public void destroy() {
        // The no-op listener is swapped in before destroying, so any late callback does not reach
        // the old listener.
        listener = EMPTY_LISTENER;
        nativeAd.destroy();
    }


    @Override
    public boolean isCacheValid() {
        // Twelve hours is 12*60*60*1000 = 43,200,000 ms. If loadTime is still 0, past equals the
        // current epoch time, which is far above this, so the check fails. Requiring past > 0 also
        // rejects a zero or negative difference.
        long expire = 12 * 60 * 60 * 1000;
        long past = System.currentTimeMillis() - loadTime;
        return past < expire && past > 0;
    }


    public String getPlacementId() {
        return placementId;
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public String getSourceTag() {
        return null;
    }

    @Override
    public float getStarRating() {
        NativeAd.Rating rating = nativeAd.getAdStarRating();
        if (rating != null) {
            return (float) rating.getValue();
        }

        // This default is returned when the SDK gives no rating.
        return 4.5f;
    }

    @Override
    public String getId() {
        return nativeAd.getId();
    }

    @Override
    public String getCoverImageUrl() {
        return nativeAd.getAdCoverImage().getUrl();
    }

    @Override
    public String getIconUrl() {
        return nativeAd.getAdIcon().getUrl();
    }

    @Override
    public String getSocialContext() {
        return nativeAd.getAdSocialContext();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public int getAdType() {
        return CHANNEL_TYPE_FACEBOOK;
    }

    public void setLifecycleListener(AdStateListener stateListener) {
        ;
    }

    public String getNetworkName() {
        return "facebook";
    }

    public String getShortName() {
        return "fb";
    }

    public void setLoadListener(NativeAdLoadListener loadListener) {
    }

    @Override
    public Object getNativeAd() {
        return nativeAd;
    }

    @Override
    public VideoController getVideoController() {
        return null;
    }

    @Override
    public void setCallBack(DuAdDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
    }

    @Override
    public void registerView(View container) {
        try {
            // Any exception from registration is swallowed, so the impression below is still
            // reported.
            nativeAd.registerViewForInteraction(container);
        } catch (Exception e) {
        }
        FacebookStatsReporter.reportImpression(context, placement);
    }

    @Override
    public void registerView(View container, List<View> views) {
        try {
            // Same as the single-view form, except that only the listed views are registered as
            // clickable.
            nativeAd.registerViewForInteraction(container, views);
        } catch (Exception e) {
        }
        FacebookStatsReporter.reportImpression(context, placement);
    }
}

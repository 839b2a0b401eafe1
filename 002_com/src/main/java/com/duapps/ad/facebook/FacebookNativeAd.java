/*
 * Wraps a Facebook SDK native ad as the project's NativeAdData, exposing its text, image URLs and
 * rating, and forwarding SDK error and click events to a NativeAdLoadListener. Impressions are
 * reported when a view is registered for interaction, and clicks when the SDK signals one, both
 * tagged with the slot position given at construction. The load timestamp passed in decides
 * whether the cached ad is still usable. Events that arrive before setListener is called reach no
 * callback, because every forward checks for null.
 */
package com.duapps.ad.facebook;

import android.content.Context;
import android.view.View;

import com.duapps.ad.AdStateListener;
import com.duapps.ad.NativeAdLoadListener;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.stats.FacebookStatsReporter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

public class FacebookNativeAd implements NativeAdData {

	private NativeAd nativeAd;

	private Context context;

	private NativeAdLoadListener callback;

	private int position;

	private long loadTime;

	/**
	 * loadT is the wall-clock time in milliseconds that isCacheValid measures against. The SDK
	 * listener is attached here, so callbacks reach this wrapper only after construction.
	 */
	public FacebookNativeAd(NativeAd fbNativeAd, Context context, int pos, long loadT) {
		loadTime = loadT;
		this.nativeAd = fbNativeAd;
		this.context = context;
		this.position = pos;
		fbNativeAd.setAdListener(adListener);
	}

	@Override
	public void setListener(NativeAdLoadListener callback) {
		this.callback = callback;
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it. SDK errors become project AdError values, and DEFAULT_ERROR is
	 * used when the SDK passes null.
	 */
	private AdListener adListener = new AdListener() {

		@Override
		public void onError(Ad ad, AdError error) {
			if(error == null){
				if (callback != null) {
					callback.onAdError(com.duapps.ad.AdError.DEFAULT_ERROR);
				}
			}else{
				if (callback != null) {
					callback.onAdError(new com.duapps.ad.AdError(error.getErrorCode(), error.getErrorMessage()));
				}
			}
			
		}

		@Override
		public void onAdLoaded(Ad ad) {

		}

		@Override
		public void onAdClicked(Ad ad) {
			if (callback != null) {
				callback.onAdClicked();
			}
			// The click is reported to stats even when no callback has been set.
			FacebookStatsReporter.reportClick(context, position);
		}
	};

	@Override
	public void registerView(View view) {
		try {
			nativeAd.registerViewForInteraction(view);
			// An impression is counted only when registration returns without throwing.
			FacebookStatsReporter.reportImpression(context, position);
		} catch (Exception e) {

		}
	}

	@Override
	public void registerViewWithClickables(View view, List<View> clickableViews) {
		try {
			nativeAd.registerViewForInteraction(view, clickableViews);
			// Same as registerView, but limits the clickable area to the given views.
			FacebookStatsReporter.reportImpression(context, position);
		} catch (Exception e) {

		}
	}

	@Override
	public void setLifecycleListener(AdStateListener listener) {

	}

	@Override
	public void unregisterView() {
		nativeAd.unregisterView();
	}

	@Override
	public void destroy() {
		nativeAd.destroy();
	}

	@Override
	public String getId() {
		return nativeAd.getId();
	}

	@Override
	public String getCoverImageUrl() {
		if (null != nativeAd && null != nativeAd.getAdCoverImage()) {
			return nativeAd.getAdCoverImage().getUrl();
		}
		return null;
	}

	@Override
	public String getIconUrl() {
		if (null != nativeAd && null != nativeAd.getAdIcon()) {
			return nativeAd.getAdIcon().getUrl();
		}
		return null;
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
	public float getStarRating() {
		NativeAd.Rating rating = nativeAd.getAdStarRating();
		if (rating != null) {
			return (float) rating.getValue();
		}
		// A missing rating falls back to 4.5 rather than zero.
		return 4.5f;
	}

	@Override
	public boolean isCacheValid() {
		long current = System.currentTimeMillis();
		long distance = current - loadTime;
		// 12*60*60*1000 is 43,200,000 ms. An ad loaded 13 hours ago is invalid, and so is one
		// whose load time is at or after the current clock, because distance must be strictly
		// positive.
		if (distance < 12 * 60 * 60 * 1000 && distance > 0) {
			return true;
		}
		return false;
	}

	@Override
	public int getAdType() {
		return CHANNEL_TYPE_FACEBOOK;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FacebookNativeAd other = (FacebookNativeAd) obj;
		// Equality rests on the ad title alone and needs both titles non-null. This matches
		// hashCode, which also hashes only the title.
		if (other.getTitle() != null && nativeAd.getAdTitle() != null) {
			if (nativeAd.getAdTitle().equals(other.getTitle()))
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nativeAd.getAdTitle() == null) ? 0 : nativeAd.getAdTitle().hashCode());
		return result;
	}

	@Override
	public Object getNativeAd() {
		return nativeAd;
	}

	@Override
	public String getSourceName() {
		return "facebook";
	}

	@Override
	public String getSourceTag() {
		return "fb";
	}

	@Override
	public int getPriority() {
		return -1;
	}

	@Override
	public String getPrivacyUrl() {
		return null;
	}

}

/*
 * Adapts a placement-based ad SDK (DuAdNetwork, DuVideoAdSDK, DuNativeAd) to the Mediator contract
 * so the mediation layer can load and show rewarded videos, interstitials and native card banners.
 * Interstitials reuse the rewarded-video path, and one shared DuVideoAdListener turns SDK video
 * events into callbacks on whichever mediation listener is set, rewarded first, then interstitial.
 * Native ads inflate an ad_card layout on the UI thread, cache its views into fields, and fill a
 * small or a big variant depending on whether the ad carries an image URL. init() registers
 * partner placements with the SDK and sets a static flag that makes later initSdk calls return
 * early.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.DuVideoAdsManager;
import com.duapps.ad.video.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMediator extends Mediator {
    /**
     * Numeric placement parsed from the partner's ad placement string; it is sent as the pid for
     * both native and video slots.
     */
    private int placementId;
    private DuVideoAd videoAd;
    private DuNativeAd nativeAd;
    private ImageLoader imageLoader;
    private TextView bigAdTitle;
    private TextView smallAdTitle;
    private ImageView bigAdIcon;
    private ImageView smallAdIcon;
    private RatingBar bigAdRating;
    private RatingBar smallAdRating;
    private TextView bigAdDescription;
    private TextView smallAdDescription;
    private ImageView bigAdImage;
    private TextView bigAdButton;
    private TextView smallAdButton;
    private ProgressBar loadView;
    private RelativeLayout bigAdLayout;
    private RelativeLayout smallAdLayout;
    private View whiteBackground;
    private View cardView;
    /**
     * Static, so it is shared by every instance in the process; only init() sets it, at its end,
     * and once it is true initSdk returns without touching the SDK.
     */
    private static boolean initialized = false;

    public BaiduMediator(Partner partner, Context context) {
        super(partner, context);

        try {
            // A missing or non-numeric placement throws here, and the catch substitutes a fixed
            // default placement, so construction does not fail on bad partner data.
            placementId = Integer.parseInt(mPartner.getAdPlacement());
            ElmeliaLogger.d("BaiduMediator", "BaiduMediator() placementId: " + placementId);
        } catch (Exception e) {
            ElmeliaLogger.e("BaiduMediator", "BaiduMediator(partner,context) error: " + e);
            placementId = 148762;
        }
    }

    /**
     * Shared by rewarded and interstitial loads; each event goes to the rewarded listener when one
     * is set, otherwise to the interstitial listener, otherwise nowhere.
     */
    private DuVideoAdListener videoAdListener = new DuVideoAdListener() {
        @Override
        public void onAdStart() {
            ElmeliaLogger.d("BaiduMediator", "onAdStart()");
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoShown(BaiduMediator.this, videoAd);
            } else if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown(BaiduMediator.this, videoAd);
            }
        }

        @Override
        public void onAdEnd(AdResult adResult) {
            ElmeliaLogger.d("BaiduMediator", "mMediationRewardVideoListener: " + mMediationRewardVideoListener + " mInterstitialListener: " + mInterstitialListener + " adResult clicked: " + "" + adResult.isCallToActionClicked()
                    + " adResult is successful view: " + adResult.isSuccessfulView());
            if (mMediationRewardVideoListener != null) {
                // Completion is reported only for a successful view, and always before dismissal;
                // a view that did not succeed reports dismissal alone.
                if (adResult.isSuccessfulView()) {
                    ElmeliaLogger.d("BaiduMediator", "onAdEnd(successfulView) rewarded completed and dismissed");
                    mMediationRewardVideoListener.onRewardedVideoCompleted(BaiduMediator.this, videoAd);
                    mMediationRewardVideoListener.onRewardedVideoDismissed(BaiduMediator.this, videoAd);
                } else {
                    ElmeliaLogger.d("BaiduMediator", "onAdEnd(not successfulView) rewarded dismissed");
                    mMediationRewardVideoListener.onRewardedVideoDismissed(BaiduMediator.this, videoAd);
                }
            } else if (mInterstitialListener != null) {
                // Interstitials have no reward, so the end of the video is reported as an optional
                // click followed by a dismissal.
                if (adResult.isCallToActionClicked()) {
                    ElmeliaLogger.d("BaiduMediator", "onAdEnd() interstitial clicked");
                    mInterstitialListener.onInterstitialClicked(BaiduMediator.this, videoAd);
                }
                ElmeliaLogger.d("BaiduMediator", "onAdEnd() interstitial dismissed");
                mInterstitialListener.onInterstitialDismissed(BaiduMediator.this, videoAd);
            }
        }

        @Override
        public void onAdError(AdError error) {
            ElmeliaLogger.d("BaiduMediator", "onAdError(): " + error);
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoShownError(BaiduMediator.this, videoAd, convertErrorCode(error));
            } else if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(BaiduMediator.this, videoAd, convertErrorCode(error));
            }
        }

        @Override
        public void onAdPlayable() {
            ElmeliaLogger.d("BaiduMediator", "onAdPlayable() ");
            if (mMediationRewardVideoListener != null) {
                mMediationRewardVideoListener.onRewardedVideoLoaded(BaiduMediator.this, videoAd);
            } else if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialLoaded(BaiduMediator.this, videoAd);
            }
        }
    };

    /**
     * Maps SDK error codes onto mediation codes: the network and no-fill codes map directly, and
     * every other code becomes INTERNAL_ERROR.
     */
    private LVDOConstants.LVDOErrorCode convertErrorCode(AdError adError) {
        switch (adError.getErrorCode()) {
            case AdError.NETWORK_ERROR_CODE:
                return LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
            case AdError.NO_FILL_ERROR_CODE:
                return LVDOConstants.LVDOErrorCode.NO_FILL;
            default:
                return LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
        }
    }

    @Override
    protected void clear() {
        ElmeliaLogger.d("BaiduMediator", "clear()");
        // Only the native ad is released here; the video ad is left as it is.
        if (nativeAd != null) {
            nativeAd.destory();
        }
    }

    @Override
    protected void resume() {
        // Both lifecycle hooks only log, and only when a video ad exists; no SDK call is made on
        // resume or pause.
        if (videoAd != null) {
            ElmeliaLogger.d("BaiduMediator", "resume()");
        }
    }

    @Override
    protected void pause() {
        if (videoAd != null) {
            ElmeliaLogger.d("BaiduMediator", "pause()");
        }
    }

    @Override
    protected void showBannerAd() {
    }

    @Override
    protected void showNativeAd() {
        // Both card variants use this loader to fetch their icon and image URLs.
        imageLoader = ImageLoaderHelper.getInstance(mContext);

        // Initializes the SDK with only the native slot; this is a no-op once init() has set the
        // static flag.
        initSdk(true);
        nativeAd = new DuNativeAd(mContext, placementId);
        nativeAd.setMobulaAdListener(new DuAdListener() {

            @Override
            public void onError(DuNativeAd result, AdError error) {
                ElmeliaLogger.d("BaiduMediator", "onError()");
                if (mBannerListener != null) {
                    // No card has been inflated on this path, so null is passed as the failed
                    // view.
                    mBannerListener.onBannerAdFailed(BaiduMediator.this, null, convertErrorCode(error));
                }
            }

            @Override
            public void onAdLoaded(final DuNativeAd ad) {
                ElmeliaLogger.d("BaiduMediator", "onAdLoaded() view: " + nativeAd);
                // Without a banner listener the loaded ad is never inflated or shown.
                if (mBannerListener != null) {
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Requires mContext to be an Activity; any other Context throws
                                // ClassCastException, which the catch below reports as
                                // INTERNAL_ERROR.
                                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                                cardView = inflater.inflate(R.layout.ad_card, null);
                                bindViews(cardView);
                                // An ad whose image URL is null or empty gets the compact small
                                // layout; any other ad gets the big layout with its main image.
                                if (TextUtils.isEmpty(ad.getImageUrl())) {
                                    showSmallAdView(ad);
                                } else {
                                    showBigAdView(ad);
                                }
                            } catch (Exception e) {
                                ElmeliaLogger.e("BaiduMediator", "", e);
                                if (mBannerListener != null) {
                                    mBannerListener.onBannerAdFailed(BaiduMediator.this, cardView, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onClick(DuNativeAd ad) {
                ElmeliaLogger.d("BaiduMediator", "onClick()");
                if (mBannerListener != null) {
                    // Click events are reported with no view reference.
                    mBannerListener.onBannerAdClicked(BaiduMediator.this, null);
                }
            }
        });

        ElmeliaLogger.d("BaiduMediator", "showNativeAd()");
        nativeAd.load();
    }

    @Override
    protected void loadInterstitialAd() {
        // Interstitials are served as video ads through the rewarded path; the shared video
        // listener tells them apart by which mediation listener is set.
        loadRewardedAd();
    }

    @Override
    protected void showInterstitialAd() {
        showRewardedAd();
    }

    @Override
    protected void showPushdownAd() {

    }

    /**
     * Builds an app config string and hands it to the SDK; for example, placementId 123 gives
     * {"native":[{"pid":"123"}]} for native, which goes only to DuAdNetwork.init, or
     * {"video":[{"pid":"123"}]} for video, which goes to both DuAdNetwork.init and
     * DuVideoAdSDK.init. The static flag is not set here, so each call repeats initialization
     * until init() has run.
     */
    private void initSdk(boolean isNative) {
        if (initialized) {
            ElmeliaLogger.w("BaiduMediator", "already initialized. ");
            return;
        }

        try {
            JSONObject appInfo = new JSONObject();
            JSONObject nativeSlotObject = new JSONObject();
            // The pid is stored as a JSON string, hence the concatenation with an empty string.
            nativeSlotObject.put("pid", "" + placementId);

            JSONObject videoSlotObject = new JSONObject();
            videoSlotObject.put("pid", "" + placementId);

            JSONArray nativeArray = new JSONArray();
            nativeArray.put(nativeSlotObject);
            if (isNative) {
                appInfo.put("native", nativeArray);
                DuAdNetwork.init(mContext, appInfo.toString());
            } else {
                appInfo.put("video", new JSONArray().put(videoSlotObject));
                DuAdNetwork.init(mContext, appInfo.toString());
                DuVideoAdSDK.init(mContext, appInfo.toString());
            }
        } catch (JSONException e) {
            ElmeliaLogger.e("BaiduMediator", "init() failed: " + e);
        }
    }

    @Override
    protected void loadRewardedAd() {
        // Registers the video slot before the ad is requested; this is skipped when init() has
        // already run.
        initSdk(false);
        // Replaces any earlier video ad; the listener is attached before load() so that
        // onAdPlayable or onAdError reach the mediation listeners.
        videoAd = DuVideoAdsManager.getVideoAd(mContext, placementId);
        videoAd.setListener(videoAdListener);
        videoAd.load();
        ElmeliaLogger.d("BaiduMediator", "videoAd.load() placementId: " + placementId);
    }

    @Override
    protected void showRewardedAd() {
        ElmeliaLogger.d("BaiduMediator", "showRewardedAd() videoAd.isAdPlayable: " + videoAd.isAdPlayable());
        // Plays only when the SDK reports the ad ready; otherwise the call does nothing and no
        // mediation callback fires.
        if (videoAd.isAdPlayable()) {
            videoAd.playAd(mContext);
        }
    }

    /**
     * Caches both variants' views from the freshly inflated card into fields, overwriting those
     * from any earlier load; it must run before showSmallAdView or showBigAdView, which read them.
     */
    private void bindViews(View view) {
        bigAdLayout = (RelativeLayout) view.findViewById(R.id.big_ad);
        smallAdLayout = (RelativeLayout) view.findViewById(R.id.small_ad);
        bigAdTitle = (TextView) view.findViewById(R.id.card_name);
        bigAdIcon = (ImageView) view.findViewById(R.id.card_icon);
        bigAdRating = (RatingBar) view.findViewById(R.id.card_rating);
        bigAdDescription = (TextView) view.findViewById(R.id.card__des);
        bigAdImage = (ImageView) view.findViewById(R.id.card_image);
        bigAdButton = (TextView) view.findViewById(R.id.card_btn);

        smallAdTitle = (TextView) view.findViewById(R.id.small_card_name);
        smallAdIcon = (ImageView) view.findViewById(R.id.small_card_icon);
        smallAdRating = (RatingBar) view.findViewById(R.id.small_card_rating);
        smallAdDescription = (TextView) view.findViewById(R.id.small_card__des);
        smallAdButton = (TextView) view.findViewById(R.id.small_card_btn);
        loadView = (ProgressBar) view.findViewById(R.id.load_view);

        whiteBackground = view.findViewById(R.id.white_bg);
    }

    /**
     * Fills the compact variant, hides the big layout, spinner and white background, then reports
     * the card as loaded at once, without waiting for the icon to download.
     */
    private void showSmallAdView(DuNativeAd ad) {
        ElmeliaLogger.d("BaiduMediator", "baidu native: showSmallAdView()");
        smallAdTitle.setText(ad.getTitle());
        smallAdRating.setRating(ad.getRatings());
        imageLoader.displayImage(ad.getIconUrl(), smallAdIcon);
        smallAdDescription.setText(ad.getShortDesc());
        smallAdButton.setText(ad.getCallToAction());

        // Only the call-to-action button is registered with the SDK for interaction.
        nativeAd.registerViewForInteraction(smallAdButton);

        bigAdLayout.setVisibility(View.GONE);
        smallAdLayout.setVisibility(View.VISIBLE);
        loadView.setVisibility(View.GONE);
        whiteBackground.setVisibility(View.GONE);

        mBannerListener.onBannerAdLoaded(this, cardView);
    }

    /**
     * Shows the big variant with its main image and leaves the description empty; the loading
     * spinner stays visible until the main image finishes, but the card is reported as loaded at
     * the end of this method without waiting for that.
     */
    private void showBigAdView(DuNativeAd ad) {
        ElmeliaLogger.d("BaiduMediator", "baidu native: showBigAdView()");

        smallAdLayout.setVisibility(View.GONE);
        bigAdLayout.setVisibility(View.VISIBLE);
        bigAdTitle.setText(ad.getTitle());
        bigAdRating.setRating(ad.getRatings());
        imageLoader.displayImage(ad.getIconUrl(), bigAdIcon);
        bigAdDescription.setText("");
        bigAdButton.setText(ad.getCallToAction());
        whiteBackground.setVisibility(View.GONE);

        nativeAd.registerViewForInteraction(bigAdButton);

        imageLoader.displayImage(ad.getImageUrl(), bigAdImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Hides the spinner once the main image arrives; failure or cancellation leaves it
                // visible, and any exception from the view is ignored.
                try {
                    loadView.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        mBannerListener.onBannerAdLoaded(this, cardView);
    }

    @Override
    protected void init(Context context, List<Partner> partnerList) {
        // Devices below the minimum API level skip registration and leave the static flag false,
        // so initSdk will still initialize on a later load.
        if (android.os.Build.VERSION.SDK_INT < minSDKIntVersion()) {
            ElmeliaLogger.e("BaiduMediator", "Skipping init on partner: " + mPartner.getPartnerName() + " min sdk not met: " + minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
            return;
        }

        // An empty or null list also returns before the flag is set.
        if (partnerList == null || partnerList.isEmpty()) {
            return;
        }

        // Collects the pids of all partners not typed inview into one video config; each inview
        // partner gets its own native DuAdNetwork.init call instead.
        JSONArray rewardInfoArray = new JSONArray();
        for (int i = 0; i < partnerList.size(); i++) {
            Partner p = partnerList.get(i);
            if (p.getType().equals("inview")) {
                try {
                    JSONObject nativeSlotObject = new JSONObject();
                    // Parsing to int and back rejects non-numeric placements, and a bad one is
                    // logged and skipped; "0042" becomes pid "42".
                    nativeSlotObject.put("pid", "" + Integer.parseInt(p.getAdPlacement()));
                    JSONArray nativeArray = new JSONArray();
                    nativeArray.put(nativeSlotObject);
                    final JSONObject nativeObject = new JSONObject();
                    nativeObject.put("native", nativeArray);
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DuAdNetwork.init(mContext, nativeObject.toString());
                            } catch (Exception e) {
                                ElmeliaLogger.e("BaiduMediator", "DuAdNetwork.init failed", e);
                            }
                        }
                    });
                    ElmeliaLogger.d("BaiduMediator", "init() " + p.getType() + " native: " + nativeObject.toString());
                } catch (Exception e) {
                    ElmeliaLogger.e("BaiduMediator", "init(1) failed", e);
                }
                // Keeps inview partners out of the video list.
                continue;
            }

            try {
                JSONObject rewardInfo = new JSONObject();
                // A partner whose placement fails to parse is logged and left out, and the others
                // are still collected.
                rewardInfo.put("pid", "" + Integer.parseInt(p.getAdPlacement()));
                rewardInfoArray.put(rewardInfo);
            } catch (Exception e) {
                ElmeliaLogger.e("BaiduMediator", "init(2) failed", e);
            }
        }

        // Two video partners with placements 7 and 9 give {"video":[{"pid":"7"},{"pid":"9"}]},
        // which is passed to both DuAdNetwork.init and DuVideoAdSDK.init on the UI thread.
        if (rewardInfoArray.length() > 0) {
            try {
                final JSONObject appInfo = new JSONObject();
                appInfo.put("video", rewardInfoArray);
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DuAdNetwork.init(mContext, appInfo.toString());
                            DuVideoAdSDK.init(mContext, appInfo.toString());
                        } catch (Exception e) {
                            ElmeliaLogger.e("BaiduMediator", "DuVideoAdSDK.init failed", e);
                        }
                    }
                });
                ElmeliaLogger.d("BaiduMediator", "init() video: " + appInfo.toString());
            } catch (Exception e) {
                ElmeliaLogger.e("BaiduMediator", "init(3) failed", e);
            }
        }
        // Set once the SDK calls have been posted to the UI thread, not after they run; it is also
        // set when every partner failed to parse.
        initialized = true;
    }

    @Override
    protected int minSDKIntVersion() {
        // Compared against the device API level at the start of init().
        return 21;
    }
}

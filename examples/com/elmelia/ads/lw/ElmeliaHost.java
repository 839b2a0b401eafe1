/*
 * Builds three BaiduMediator objects, one per Partner placement (native card, rewarded video,
 * interstitial), and gives each the listener type its kind of ad reports through. Every callback
 * goes through say, which prints the message and appends it to received. A caller can therefore
 * drive the public methods and then poll received for the message it expects. The rewarded and
 * interstitial mediators each have a load and a show method, while the native card has only a
 * show. clear releases all three mediators.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.duapps.ad.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of MediatorExample. It sits in the host's package, where Mediator's protected calls are
 * reached: one BaiduMediator per Partner (a native card, a rewarded video, an interstitial), each with a
 * listener that prints what arrives.
 */
public class ElmeliaHost {
    /**
     * Holds the messages in the order the callbacks ran. Nothing here clears it, so it keeps every
     * message since construction.
     */
    public final List<String> received = new ArrayList<>();
    private final Activity activity;
    /**
     * The three partners differ only in placement kind and id, and each one is the identity of one
     * mediator below.
     */
    private final Partner nativePartner = new Partner("Baidu", "inview", "1101");
    private final Partner rewardedPartner = new Partner("Baidu", "rewarded", "1102");
    private final Partner interstitialPartner = new Partner("Baidu", "interstitial", "1103");
    private final BaiduMediator card;
    private final BaiduMediator rewarded;
    private final BaiduMediator interstitial;

    public ElmeliaHost(Activity activity) {
        this.activity = activity;
        card = new BaiduMediator(nativePartner, activity);
        card.mBannerListener = new MediationBannerListener() {
            public void onBannerAdLoaded(Mediator m, View adView) {
                // The delivered view is expected to contain a TextView with id card_name, and that
                // text is what the message reports.
                say("native card loaded: " + ((TextView) adView.findViewById(R.id.card_name)).getText());
            }
            public void onBannerAdFailed(Mediator m, View adView, LVDOConstants.LVDOErrorCode code) {
                say("native card failed: " + code);
            }
            public void onBannerAdClicked(Mediator m, View adView) { say("native card clicked"); }
        };
        rewarded = new BaiduMediator(rewardedPartner, activity);
        rewarded.mMediationRewardVideoListener = new MediationRewardVideoListener() {
            public void onRewardedVideoLoaded(Mediator m, Object ad) { say("rewarded video loaded"); }
            public void onRewardedVideoShown(Mediator m, Object ad) { say("rewarded video shown"); }
            public void onRewardedVideoCompleted(Mediator m, Object ad) { say("rewarded video completed"); }
            public void onRewardedVideoDismissed(Mediator m, Object ad) { say("rewarded video dismissed"); }
            public void onRewardedVideoShownError(Mediator m, Object ad, LVDOConstants.LVDOErrorCode code) {
                say("rewarded video error: " + code);
            }
        };
        interstitial = new BaiduMediator(interstitialPartner, activity);
        interstitial.mInterstitialListener = new MediationInterstitialListener() {
            public void onInterstitialLoaded(Mediator m, Object ad) { say("interstitial loaded"); }
            public void onInterstitialShown(Mediator m, Object ad) { say("interstitial shown"); }
            public void onInterstitialClicked(Mediator m, Object ad) { say("interstitial clicked"); }
            public void onInterstitialDismissed(Mediator m, Object ad) { say("interstitial dismissed"); }
            public void onInterstitialFailed(Mediator m, Object ad, LVDOConstants.LVDOErrorCode code) {
                say("interstitial failed: " + code);
            }
        };
    }

    /**
     * Printing and recording happen in one call, so the console and received list the same
     * messages in the same order.
     */
    private void say(String what) {
        System.out.println(what);
        received.add(what);
    }

    public void init() {
        // All three partners go to the card mediator's init. The rewarded and interstitial
        // mediators get no init call here.
        card.init(activity, Arrays.asList(nativePartner, rewardedPartner, interstitialPartner));
    }

    public void showNativeAd() {
        card.showNativeAd();
    }

    public void loadRewardedAd() {
        rewarded.loadRewardedAd();
    }

    public void showRewardedAd() {
        rewarded.showRewardedAd();
    }

    public void loadInterstitialAd() {
        interstitial.loadInterstitialAd();
    }

    public void showInterstitialAd() {
        interstitial.showInterstitialAd();
    }

    public void clear() {
        card.clear();
        rewarded.clear();
        interstitial.clear();
    }
}

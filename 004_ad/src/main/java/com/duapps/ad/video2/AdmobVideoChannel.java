/*
 * Presents the shared AdMob rewarded ad as a video item for the "admobv" channel. Validity and
 * readiness both mirror AdMobManager.isLoaded, and release always reports success. show plays the
 * ad, then sends a show event chosen by the mediation adapter that served it.
 */
package com.duapps.ad.video2;

import android.content.Context;

public final class AdmobVideoChannel implements VideoAdItem {
    @Override
    public final String getChannel() {
        return "admobv";
    }

    @Override
    public final boolean isValid() {
        return AdMobManager.isLoaded();
    }

    @Override
    public final boolean isReady() {
        return AdMobManager.isLoaded();
    }

    @Override
    public final boolean release() {
        return true;
    }

    @Override
    public final void show(final Context context, final int sid) {
        AdMobManager.show(sid);
        // This reflects the adapter behind the last loaded ad. "AdMobAdapter" and any unrecognized
        // name are both reported as an AdMob event.
        String mediationName = AdMobManager.mediationName;
        AdLogger.printDebug("AdMob mediationName: " + mediationName + ", showReport");
        if (mediationName.equals("AdMobAdapter")) {
            AdEventReporter.reportAdMobEvent(context, sid, 0);
        } else if (mediationName.equals("ApplovinAdapter")) {
            AdEventReporter.reportAppLovinEvent(context, sid, 0);
        } else if (mediationName.equals("FacebookAdapter")) {
            AdEventReporter.reportFacebookEvent(context, sid, 0);
        } else if (mediationName.equals("IronSourceRewardedAdapter")) {
            AdEventReporter.reportIronSourceEvent(context, sid, 0);
        } else if (mediationName.equals("UnityAdapter")) {
            AdEventReporter.reportUnityEvent(context, sid, 0);
        } else {
            AdEventReporter.reportAdMobEvent(context, sid, 0);
        }
    }
}

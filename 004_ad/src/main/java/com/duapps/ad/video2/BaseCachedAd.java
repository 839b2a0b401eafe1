/*
 * Cached ad whose validity is simply its readiness, delegated to isReady.
 */
package com.duapps.ad.video2;

public abstract class BaseCachedAd implements VideoAdItem {
    @Override
    public final boolean isValid() {
        return isReady();
    }
}

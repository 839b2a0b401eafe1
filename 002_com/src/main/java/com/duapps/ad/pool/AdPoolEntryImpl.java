/*
 * Ad cache for one slot. load() first tries an Audience Network ad when the slot has an fbid, then
 * always asks the DU server and merges both into one list. Results are posted to the main thread,
 * and they are dropped when show(), release() or unregister() has been called since the load
 * began. Which listener callback fires, and what it gets, depends on the DU status, whether the
 * Audience Network ad loaded and whether any DU ad survives filtering.
 */
package com.duapps.ad.pool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.base.AdLoadCallback;
import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.base.PackageChangeHandler;
import com.duapps.ad.base.PidConfig;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.FacebookNativeAd;
import com.duapps.ad.entity.NativeAdItem;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * @Description:一个广告位的广告缓存: 向 DU 服务器请求广告, 在主线程回调监听器.
 * 广告位配置了 fbid 时先加载一条 Audience Network 广告, 加载成功则排在 DU 广告之前; 它失败不影响 DU 广告
 */
public class AdPoolEntryImpl implements AdPoolEntry {

    private final Context context;
    private final int adId;
    private final int count;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdLoadListener listener;
    // show/release/unregister 之后, 未返回的请求结果被丢弃
    private int generation;

    public AdPoolEntryImpl(Context context, int adId, int count) {
        this.context = context;
        this.adId = adId;
        this.count = count;
    }

    @Override
    public void load() {
        final int requestGeneration = generation;
        String fbId = PidConfig.getInstance(context).getFbId(adId);
        if (fbId == null) {
            requestAds(requestGeneration, null);
            return;
        }
        FacebookNativeAd fbAd = new FacebookNativeAd(context, fbId, adId);
        // Fully qualified because the imported AdLoadListener is the manager one, which is this
        // entry's own listener type.
        fbAd.setListener(new com.duapps.ad.entity.AdLoadListener() {
            @Override
            public void onAdLoaded(FacebookNativeAd ad, boolean fromCache) {
                requestAds(requestGeneration, ad);
            }

            @Override
            public void onAdClicked(FacebookNativeAd ad) {
            }

            @Override
            public void onAdError(int code, String message) {
                // An Audience Network failure still goes on to the DU request, just without that
                // ad.
                requestAds(requestGeneration, null);
            }
        });
        fbAd.loadAd();
    }

    private void requestAds(final int requestGeneration, final NativeAdData fbAd) {
        // Always requests page 1, with the count given to the constructor.
        AdRequestManager.getInstance(context).requestAds(adId, 1, new AdLoadCallback<AdModel>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, AdModel data) {
                // code is the server's responseHeader status, not the HTTP status.
                if (code != 200 || data == null) {
                    deliverError(requestGeneration, fbAd, AdError.SERVER_ERROR);
                    return;
                }
                List<NativeAdData> ads = new ArrayList<>();
                // The Audience Network ad goes first, so it is shown before DU ads.
                if (fbAd != null) {
                    ads.add(fbAd);
                }
                for (AdData ad : data.ads) {
                    // Drops invalid ads and those whose package is already installed. Each kept ad
                    // is recorded so a later install of its package can be reported.
                    if (ad.isValid() && !CommonUtils.isPackageInstalled(context, ad.pkgName)) {
                        PackageChangeHandler.onAdLoaded(context, ad);
                        ads.add(new NativeAdItem(context, ad, null));
                    }
                }
                // NO_FILL only when neither an Audience Network ad nor any DU ad remains.
                deliver(requestGeneration, ads, ads.isEmpty() ? AdError.NO_FILL : null);
            }

            @Override
            public void onFailed(int code, String msg) {
                // A negative code means the request threw, which is reported as NETWORK_ERROR; an
                // HTTP status becomes SERVER_ERROR.
                deliverError(requestGeneration, fbAd, code < 0 ? AdError.NETWORK_ERROR : AdError.SERVER_ERROR);
            }
        }, count);
    }

    // DU 请求失败时, 已加载的 Audience Network 广告照常交给监听器
    private void deliverError(int requestGeneration, NativeAdData fbAd, AdError error) {
        if (fbAd != null) {
            deliver(requestGeneration, Collections.singletonList(fbAd), null);
        } else {
            deliver(requestGeneration, null, error);
        }
    }

    private void deliver(final int requestGeneration, final List<NativeAdData> ads, final AdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, where show(), release() and unregister() are
                // expected to run, so a stale or unobserved result is dropped.
                if (requestGeneration != generation || listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onAdsLoaded(ads);
                }
            }
        });
    }

    @Override
    public void show() {
        generation++;
    }

    @Override
    public void release() {
        // Also drops the listener; a later setListener() only receives results from loads started
        // afterwards.
        generation++;
        listener = null;
    }

    @Override
    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregister() {
        generation++;
    }
}

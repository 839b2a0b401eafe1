package com.duapps.ad.pool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.base.AdLoadCallback;
import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.base.PackageChangeHandler;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.NativeAdItem;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * @Description:一个广告位的广告缓存: 向 DU 服务器请求广告, 在主线程回调监听器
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
        AdRequestManager.getInstance(context).requestAds(adId, 1, new AdLoadCallback<AdModel>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, AdModel data) {
                if (code != 200 || data == null) {
                    deliver(requestGeneration, null, AdError.SERVER_ERROR);
                    return;
                }
                List<NativeAdData> ads = new ArrayList<>();
                for (AdData ad : data.ads) {
                    if (ad.isValid() && !CommonUtils.isPackageInstalled(context, ad.pkgName)) {
                        PackageChangeHandler.onAdLoaded(context, ad);
                        ads.add(new NativeAdItem(context, ad, null));
                    }
                }
                deliver(requestGeneration, ads, ads.isEmpty() ? AdError.NO_FILL : null);
            }

            @Override
            public void onFailed(int code, String msg) {
                deliver(requestGeneration, null, code < 0 ? AdError.NETWORK_ERROR : AdError.SERVER_ERROR);
            }
        }, count);
    }

    private void deliver(final int requestGeneration, final List<NativeAdData> ads, final AdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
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

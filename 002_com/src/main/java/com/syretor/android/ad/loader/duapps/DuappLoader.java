package com.syretor.android.ad.loader.duapps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.LoadParams;
import com.duapps.ad.c_2;
import com.duapps.ad.f;

public class DuappLoader extends BaseAdLoader<DuappConfigImpl> {

    public DuappLoader(Context context, DuappConfigImpl config, LoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void loadAd2(DuappConfigImpl config, LoadParams params) {
        if (TextUtils.isEmpty(params.adSourceId)) {
            log("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        int placementId;
        try {
            placementId  = Integer.parseInt(params.adSourceId);
        } catch (NumberFormatException e) {
            log("zone id format to integer fail(%s), exception: %s", params.adSourceId, e.getMessage());
            onAdLoadFail();
            return;
        }
        f fan = new f(getContext(), placementId, 1);
        DuappLoadListener adLoadListener = new DuappLoadListener(this);
        fan.a(adLoadListener);
        f nativeAd = fan.c();
        if (nativeAd == null) {
            fan.f();
        } else {
            adLoadListener.a(nativeAd);
        }
    }

    private class DuappLoadListener implements c_2 {

        private BaseAdLoader adLoader;
        private DuappAd adItem;

        DuappLoadListener(BaseAdLoader adLoader) {
            this.adLoader = adLoader;
            this.adItem = null;
        }

        @Override
        public void a(final f ad) {
            if (ad == null) {
                a(null, null);
            } else {
                buildAd(ad);
            }
        }

        private void buildAd(final f nativeAd) {
            Runnable build = new Runnable() {
                @Override
                public void run() {
                    DuappConfigImpl config = getConfig();
                    adItem = new DuappAd(adLoader, nativeAd, isWeigh());
                    if (config.needLoadIcon()) {
                        String path = download(nativeAd.k(), "icon");
                        if (TextUtils.isEmpty(path)) {
                            log("icon download fail(title: %s), skip", nativeAd.i());
                            nativeAd.g();
                            onAdLoadFail();
                            return;
                        }
                        adItem.setIconPath(path);
                    }
                    if (config.needLoadImage()) {
                        String path = download(nativeAd.l(), "image");
                        if (TextUtils.isEmpty(path)) {
                            log("image download fail(title: %s), skip", nativeAd.i());
                            if (!isRemoveRepeated()) {
                                nativeAd.g();
                                onAdLoadFail();
                                return;
                            }
                        } else {
                            adItem.setImgPath(path);
                        }
                    }
                    onAdLoaded2(adItem);
                }
            };
            if (Looper.getMainLooper() == Looper.myLooper()) {
                //线程池运行，防止拖慢UI线程
                AsyncTask.execute(build);
            } else {
                build.run();
            }
        }

        @Override
        public void a(f ad, com.duapps.ad.a_2 error) {
            if (ad != null) {
                ad.g();
            }
            log("onError: %s", error == null ? "empty" : error.b());
            onAdLoadFail();
        }

        @Override
        public void b(f ad) {
            if (adItem != null) {
                adItem.onClick();
            }
        }
    }

}

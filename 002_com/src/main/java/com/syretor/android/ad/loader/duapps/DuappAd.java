package com.syretor.android.ad.loader.duapps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.duapps.ad.DuAdChoicesView;
import com.duapps.ad.f;

import java.util.List;

public class DuappAd extends Ad {

    private f nativeAd;

    DuappAd(BaseAdLoader adLoader, f nativeAd, boolean isWeigh) {
        super(adLoader, isWeigh);
        this.nativeAd = nativeAd;
    }

    @Override
    public String getTitle() {
        return nativeAd.i();
    }

    @Override
    public String getDescription() {
        return nativeAd.j();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.n();
    }

    @Override
    public boolean displayAdChoicesIcon(Context context, FrameLayout adChoicesLayout) {
        adChoicesLayout.removeAllViews();
        DuAdChoicesView adChoicesView = new DuAdChoicesView(context, nativeAd, true);
        adChoicesLayout.addView(adChoicesView);
        return true;
    }

    @Override
    public void registerView(View view) {
        try {
            nativeAd.a(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerView(View view, List<View> clickableViews) {
        try {
            if (clickableViews != null && !clickableViews.isEmpty()) {
                nativeAd.a(view, clickableViews);
            } else {
                nativeAd.a(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unregisterViews() {
        try {
            nativeAd.e();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            try {
                nativeAd.g();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAd = null;
        }
    }
}

/*
 * Picks the loader class for one ad request by testing the concrete type of the AdConfig, and
 * builds it with the given context and per-zone LoadParams. The six string constants name the same
 * six ad sources that the type chain covers.
 */
package com.syretor.android.ad.loader;

import android.content.Context;

import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.loader.admob.AdMobLoader;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiAdLoader;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.api.pubnative.PubnativeAdLoader;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.smaato.SmaatoAdLoader;
import com.syretor.android.ad.loader.api.smaato.SmaatoConfigImpl;
import com.syretor.android.ad.loader.duapps.DuappConfigImpl;
import com.syretor.android.ad.loader.duapps.DuappLoader;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookLoader;

public class AdLoaderFactory {

    public static final String FACEBOOK = "facebook";
    public static final String ADMOB = "admob";
    public static final String PUBNATIVE = "pubnative";
    public static final String SMAATO = "smaato";
    public static final String IOMOBI = "iomobi";
    public static final String DUAPPS = "duapps";

    /**
     * Called once per zone id, so each call returns a new loader. The first matching instanceof
     * branch decides the subclass, and the config is cast to that branch's type before it is
     * passed on.
     */
    static BaseAdLoader createLoader(Context context, AdConfig config, LoadParams params) {
        BaseAdLoader loader = null;
        if (config instanceof AdmobConfigImpl) {
            loader = new AdMobLoader(context, (AdmobConfigImpl) config, params);
        } else if (config instanceof FacebookConfigImpl) {
            loader = new FacebookLoader(context, (FacebookConfigImpl) config, params);
        } else if (config instanceof PubnativeConfigImpl) {
            loader = new PubnativeAdLoader(context, (PubnativeConfigImpl) config, params);
        } else if (config instanceof SmaatoConfigImpl) {
            loader = new SmaatoAdLoader(context, (SmaatoConfigImpl) config, params);
        } else if (config instanceof IOmobiConfigImpl) {
            loader = new IOmobiAdLoader(context, (IOmobiConfigImpl) config, params);
        } else if (config instanceof DuappConfigImpl) {
            loader = new DuappLoader(context, (DuappConfigImpl) config, params);
        }
        // Null when the config matches none of the six types, including a null config, since
        // instanceof is false for null.
        return loader;
    }

}

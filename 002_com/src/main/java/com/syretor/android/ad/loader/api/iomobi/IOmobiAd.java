/*
 * Ad subclass built by the loader in this package; it adds no behaviour.
 */
package com.syretor.android.ad.loader.api.iomobi;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;

public class IOmobiAd extends Ad {

    IOmobiAd(BaseAdLoader adLoader, boolean weigh) {
        super(adLoader, weigh);
    }
}

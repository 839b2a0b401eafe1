/*
 * Plain ad item for the Smaato loader; SmaatoAdLoader's response parsing fills its fields.
 */
package com.syretor.android.ad.loader.api.smaato;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.BaseAdLoader;

public class SmaatoAd extends Ad {

    SmaatoAd(BaseAdLoader adLoader, boolean isWeigh) {
        super(adLoader, isWeigh);
    }

}

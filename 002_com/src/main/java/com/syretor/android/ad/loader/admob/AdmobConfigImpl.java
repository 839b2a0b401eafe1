/*
 * Configuration for the AdMob source, passing "admob" as its source id.
 */
package com.syretor.android.ad.loader.admob;

import com.syretor.android.ad.AdConfig;

public class AdmobConfigImpl extends AdConfig {

    public AdmobConfigImpl() {
        super("admob");
    }

}

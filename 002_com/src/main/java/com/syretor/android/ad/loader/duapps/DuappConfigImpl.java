/*
 * Config for the DU ads SDK source, passing the source name "duapps" to the base config.
 */
package com.syretor.android.ad.loader.duapps;

import com.syretor.android.ad.AdConfig;

public class DuappConfigImpl extends AdConfig {

    public DuappConfigImpl() {
        super("duapps");
    }

}

/*
 * Config with no fields of its own; it only passes a fixed source name to APIAdSourceConfig.
 */
package com.syretor.android.ad.loader.api.pubnative;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

public class PubnativeConfigImpl extends APIAdSourceConfig {

    public PubnativeConfigImpl() {
        super("pubnative");
    }
}

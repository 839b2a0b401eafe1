/*
 * Config for the Smaato API source, passing the source name "smaato" to the base config.
 */
package com.syretor.android.ad.loader.api.smaato;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

public class SmaatoConfigImpl extends APIAdSourceConfig {

    public SmaatoConfigImpl() {
        super("smaato");
    }

}

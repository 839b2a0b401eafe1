/*
 * Config for the Facebook native ad source, passing the source name "facebook" to the base config.
 */
package com.syretor.android.ad.loader.facebook;

import com.syretor.android.ad.AdConfig;

public class FacebookConfigImpl extends AdConfig {

    public FacebookConfigImpl() {
        super("facebook");
    }

}

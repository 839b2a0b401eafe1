/*
 * Per-source config that holds the endpoint override and the debug endpoint switch. It also holds
 * the titles the loader collects in debug mode.
 */
package com.syretor.android.ad.loader.api.iomobi;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

import java.util.ArrayList;

public class IOmobiConfigImpl extends APIAdSourceConfig {

    public boolean isDebug = false;
    public String mTestUrl;
    public ArrayList<String> mTitle = new ArrayList<>();

    public IOmobiConfigImpl() {
        super("iomobi");
    }
}

// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAdOptions (not served as a jar): the
// members the project calls.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}

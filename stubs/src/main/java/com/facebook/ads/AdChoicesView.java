// Stand-in for Facebook Audience Network's com.facebook.ads.AdChoicesView (not served as a jar): the members the
// project calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
